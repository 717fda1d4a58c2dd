/*
 * Shows the settings screen as one ListView of typed rows and sends row taps to the host activity.
 * On every resume, setupItems rebuilds the whole row list from CrunchConfiguration and the
 * Facebook, Flickr and Twitter login states, and the inner adapter inflates and binds one layout
 * per row type. Taps on id-carrying rows go to the host through OnItemClickedListener. The crunch
 * media switch is handled here instead: it writes the config, notifies OptimizationService when
 * crunch turns off, and rebuilds the list. The row classes form a chain in which ClickableText
 * adds an id, SwitcherText an on flag and StateText a state label.
 */
package com.bratero.crunch.crunch.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.bratero.crunch.R;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.crunchshare.facebook.FBShareHelper;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrSession;
import com.bratero.crunch.crunchuploadclients.twitter.TwitterSession;

import java.util.ArrayList;
import java.util.List;

public class GallerySettignsFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * These ids are shared with the host's onItemClicked switch and double as stable adapter ids
	 * for clickable rows, so they must stay distinct.
	 */
	static final int CRUNCH_MEDIA = 1;
	static final int CRUNCH_MODE = 2;
	static final int MANAGE_SD_CARD = 3;

	static final int AUTOBACKUP_WITH_FLCIKR = 4;
	 
	// services
	static final int FLICKR = 5;
	static final int FACEBOOK = 6;
	static final int TWITTER = 7;
	
	// share and rate
	static final int SHARE_THE_APP = 8;
	static final int RATE_THE_APP = 9;

	static final int HELP = 10;
	static final int CONTACT_US = 11;

	static final int VERSION = 12;
	static final int TERM_OF_USE = 13;
	static final int PRIVACY_POLICY = 14;
	 
	private ListView mListView;
	private ItemsAdapter mAdapter;
	private List<SettingsItem> mItems = new ArrayList<SettingsItem>();

	private OnItemClickedListener mClickedListener;
	private CrunchConfiguration mConfiguration;

	/**
	 * The host activity must implement this; onAttach casts to it, and an activity that does not
	 * implement it fails there with ClassCastException.
	 */
	interface OnItemClickedListener {
		void onItemClicked(int itemId);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mClickedListener = (OnItemClickedListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConfiguration = CrunchConfiguration.from(getActivity());
		// Both sessions are initialised here, before setupItems asks them isAuthorized in
		// onResume.
		TwitterSession.getActiveSession().init(getActivity());
		FlickrSession.getActiveSession().init(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = (ListView) inflater.inflate(R.layout.crunch_settings_all_list, container, false);
		mAdapter = new ItemsAdapter(LayoutInflater.from(getActivity()));
		mListView.setAdapter(mAdapter);
		return mListView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The rows are rebuilt on every resume, so changes made on screens opened from this list
		// (mode, backup, service logins) show up on return.
		setupItems();
		mAdapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
	}	
	
	private void setupItems() {
		boolean isFacebook; 
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Facebook counts as connected only with a current token whose permissions pass
		// FBShareHelper's read-permission check; a null token means disconnected.
		if (accessToken != null && FBShareHelper.checkReadPermissions(accessToken.getPermissions())) {
			isFacebook = true;
		} else {
			isFacebook = false;
		}
		
		boolean isFlickr = FlickrSession.getActiveSession().isAuthorized();
		boolean isTwitter  = TwitterSession.getActiveSession().isAuthorized();
	
		// A new list replaces the old one; the adapter reads mItems on every call, so the new rows
		// appear after notifyDataSetChanged.
		mItems	= new ArrayList<SettingsItem>(20);
		
		mItems.add(new HeaderItem(getString(R.string.pref_manage_media)));
		{
			boolean mIsCrunchOn = mConfiguration.getCrunchState();
			mItems.add(new SwitcherText(getString(R.string.pref_crunch_media), mIsCrunchOn, CRUNCH_MEDIA));
			// The mode, SD card, autobackup and hint rows exist only while crunch is on, so
			// toggling the switch makes them appear or vanish on rebuild.
			if (mIsCrunchOn) {
				String crunchModeText = mConfiguration.isAutomaticMode() ? 
						getString(R.string.pref_crunch_mode_automzatic) : getString(R.string.pref_crunch_mode_manual);
				mItems.add(new StateText(getString(R.string.pref_crunch_mode), crunchModeText, CRUNCH_MODE, true));

				// The SD card row needs both the SAF API flag and at least one volume without
				// write access.
				if (SafManager.SAF_API) {
					StorageManager manager = StorageManager.from(getActivity());
					if (manager.hasVolumesWitoutWriteAccess()) {
						mItems.add(new ClickableText(
								getString(R.string.pref_setup_sd_card_access), MANAGE_SD_CARD));
					}
				}
				
					
				// Autobackup shows as enabled only when Flickr is authorised and the config flag
				// is on. Example: flag on but Flickr logged out gives the disabled text and a
				// dimmed state.
				boolean mIsAoutobackupOn =(isFlickr && mConfiguration.getAutobackupState()) ? true : false;
					
				String text = mIsAoutobackupOn ? getString(R.string.pref_autobackup_enabled)
						: getString(R.string.pref_autobackup_disabled) ;

				mItems.add(new StateText(
						getString(R.string.pref_autobackup_flickr), text, 
						AUTOBACKUP_WITH_FLCIKR, mIsAoutobackupOn));
										
				mItems.add(new HintItem(getString(R.string.pref_backup_info)));
			}
		}
		
		mItems.add(new HeaderItem(getString(R.string.pref_crunch_share)));
		{
			String on = getString(R.string.pref_sevices_con);
			String off = getString(R.string.pref_sevices_disc);		
			mItems.add(setupShareItem(getString(R.string.pref_sevices_flickr), isFlickr, on, off, FLICKR));
			mItems.add(setupShareItem(getString(R.string.pref_sevices_fb), isFacebook, on, off, FACEBOOK));
			mItems.add(setupShareItem(getString(R.string.pref_sevices_tw), isTwitter, on, off, TWITTER));
		}
		
		mItems.add(new HeaderItem(getString(R.string.pref_crunch_share_app)));
		{
			mItems.add(new ClickableText(getString(R.string.pref_share_app), SHARE_THE_APP));
			mItems.add(new ClickableText(getString(R.string.pref_rate_app), RATE_THE_APP));
		}
		
		mItems.add(new HeaderItem(getString(R.string.pref_crunch_support)));
		{
			mItems.add(new ClickableText(getString(R.string.pref_help), HELP));
			mItems.add(new ClickableText(getString(R.string.pref_feedback), CONTACT_US));
		}
		
		mItems.add(new HeaderItem(getString(R.string.pref_crunch_about)));
		{
			mItems.add(new ClickableText(getString(R.string.pref_version), VERSION));
			mItems.add(new ClickableText(getString(R.string.pref_term_of_service), TERM_OF_USE));
			mItems.add(new ClickableText(getString(R.string.pref_privacy_policy), PRIVACY_POLICY));
		}
	}
	
	/**
	 * The state flag picks both the label text and, in setupState, full or dimmed opacity.
	 */
	public StateText setupShareItem(String title, final boolean state, String on, String off, int id) {
		String text = state ? on : off;
		return new StateText(title, text, id, state);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SettingsItem item = (SettingsItem) parent.getItemAtPosition(position);
		// Headers and hints are disabled by the adapter and are not ClickableText. SwitcherText
		// and StateText extend ClickableText, so switch and state rows also forward their id.
		if (item instanceof ClickableText) {
			mClickedListener.onItemClicked(((ClickableText)item).getId());
		} 
	}

	/**
	 * Only CRUNCH_MEDIA is handled; any other id returns without rebuilding. Turning crunch on
	 * sends no intent here; the host activity sends one when the screen is left.
	 */
	private void onCheckChanged(SwitcherText item, boolean isChecked) {
		switch (item.getId()) {
		case CRUNCH_MEDIA:
			mConfiguration.setCrunchState(isChecked);
			// The value is read back from the config rather than taken from isChecked before
			// deciding whether to notify the service.
			if (!mConfiguration.getCrunchState()) {
				sendConfigChangeIntent();
			}
			break; 
		default:
			return;
		}
		// The rebuild runs so that rows that depend on the crunch state follow the new value.
		setupItems();
		mAdapter.notifyDataSetChanged();
	}

	private void sendConfigChangeIntent() {
		Intent i = new Intent("com.bratero.crunch.crunch.SettingsConfigurationChange");
		i.setClass(getActivity(), OptimizationService.class);
		getActivity().startService(i);
	}

	private class ItemsAdapter extends BaseAdapter {
		private LayoutInflater mInflatar;

		public ItemsAdapter(LayoutInflater inflatar) {
			mInflatar = inflatar;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		/**
		 * Returning false makes the ListView ask isEnabled for each position, which keeps headers
		 * and hints from taking taps.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			SettingsItem item = getItem(position);
			switch(item.getType()) {
			case HEADER:
			case HINT:
				return false;
			case STATE:
			case TEXT:
			case SWITCHER:
			default:
				return true;
			}
		}

		@Override
		public SettingsItem getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * Clickable rows return their constant id. Headers and hints fall back to their object
		 * hash code, which changes on each rebuild because new objects are created.
		 */
		@Override
		public long getItemId(int position) {
			SettingsItem item = getItem(position);
			return item.generateId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingsItem item = getItem(position);
			// The adapter declares no view types, so a recycled view may belong to another row
			// kind. The tag holds the row type, and a mismatch forces a fresh inflate of the right
			// layout.
			if( convertView == null || !item.mType.equals(convertView.getTag())) {
				convertView = createItem(item, parent);
				convertView.setTag(item.mType);
			}
			bindItem(convertView, item);
			return convertView;
		}

		public View createItem(SettingsItem item, ViewGroup parrent) {
			View view;
			switch (item.mType) {
			case HEADER: 
				view = mInflatar.inflate(R.layout.crunch_settings_header_item, parrent, false);
				break;
			case HINT:
				view = mInflatar.inflate(R.layout.crunch_settings_hint_item, parrent, false);
				break;
			case TEXT:
				view = mInflatar.inflate(R.layout.crunch_settings_text_item, parrent, false);
				break;
			case SWITCHER:
				view = mInflatar.inflate(R.layout.crunch_settings_switch, parrent, false);
				break;
			case STATE:
				view = mInflatar.inflate(R.layout.crunch_settings_state_item, parrent, false);
				break;
			default:
				throw new IllegalStateException("Unknown item type " + item.mType );
			}
			return view;
		}

		/**
		 * The casts rely on each layout's root view: a TextView for header, hint and text rows,
		 * and a SwitchCompat for switch rows.
		 */
		public void bindItem(View convertView, SettingsItem item) {
			switch (item.getType()) {
			case HEADER: 
			case HINT:
			case TEXT:
				setupText((TextView) convertView, item);
				break;			
			case SWITCHER:
				setupSwitcher((SwitchCompat) convertView, (SwitcherText)item);
				break;	
			case STATE:
				setupState(convertView, (StateText) item);
				break;
			default:
				break;
			}
		}

		private void setupText(TextView view, SettingsItem item){
			view.setText(item.getText());
		}

		/**
		 * The listener is replaced on every bind so that a recycled switch reports changes for the
		 * item it now shows.
		 */
		private void setupSwitcher(SwitchCompat switcher, final SwitcherText item) {
			switcher.setText(item.getText());
			switcher.setChecked(item.isIsOn());
			switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onCheckChanged(item, isChecked);				
				}
			});
		}

		private void setupState(View convertView, StateText stateText) {
			TextView text = (TextView) convertView.findViewById(R.id.text);
			TextView state = (TextView) convertView.findViewById(R.id.state);

			text.setText(stateText.getText());
			state.setText(stateText.getTextState());
			// Rows that are on show their state at full opacity; rows that are off show it at
			// 0.54.
			if (stateText.isIsOn()) {
				state.setAlpha(1.0f);
			} else {
				state.setAlpha(0.54f);
			}
		}
	}

	
	public static enum Type {
		HEADER,
		HINT,
		TEXT, 
		SWITCHER,
		STATE
	};

	/**
	 * The type decides both the layout inflated and whether the row can be tapped; the text is the
	 * row's main label.
	 */
	public static class SettingsItem {
		private Type mType;
		private String mText;

		public SettingsItem(Type type, String text) {
			mType = type;
			mText = text;
		}
		

		public Type getType() {
			return mType;
		}

		public String getText() {
			return mText;
		}


		/**
		 * By default the id is the object hash code; ClickableText overrides it with its constant
		 * id.
		 */
		public int generateId() {
			return hashCode();
		}
	}

	public static class HeaderItem extends SettingsItem {

		public HeaderItem(Type type, String text) {
			super(type, text);
		}

		public HeaderItem(String text) {
			this(Type.HEADER, text);
		}
	}

	public static class HintItem extends SettingsItem {

		public HintItem(Type type, String text) {
			super(type, text);
		}

		public HintItem(String text) {
			this(Type.HINT, text);
		}
	} 

	public static class ClickableText extends SettingsItem {
		public int mId;

		public ClickableText(Type type, String text, int id) {
			super(type, text);	
			mId = id;
		}

		public ClickableText(String text, int id) {
			this(Type.TEXT, text, id);
		}
		
		public int getId() {
			return mId;
		}

		@Override
		public int generateId() {
			return mId;
		}
	}

	/**
	 * Adds the on flag; it is used directly for the crunch media switch and, through StateText, to
	 * dim or highlight state labels.
	 */
	public static class SwitcherText extends ClickableText {
		private boolean mIsOn;

		public SwitcherText(Type type, String text, boolean isOn, int id) {
			super(type, text, id);
			mIsOn = isOn;
		}

		public SwitcherText(String text, boolean isOn, int id) {
			this(Type.SWITCHER, text, isOn, id);
		}

		public boolean isIsOn() {
			return mIsOn;
		}
	}

	/**
	 * The type is always STATE. The inherited on flag only controls how bright the state label is,
	 * and the added text is the right-hand state label.
	 */
	public static class StateText extends SwitcherText {
		private String mTextState;

		public StateText(String text, String textState, int id, boolean isOn) {
			super(Type.STATE, text, isOn, id);
			mTextState = textState;
		}

		public String getTextState() {
			return mTextState;
		}
	}

}

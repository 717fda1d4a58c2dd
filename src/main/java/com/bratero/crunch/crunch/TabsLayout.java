/*
 * A bottom toolbar that inflates three tab image buttons plus a "more" button and reports gestures
 * on them to an OnTabClickListener as numeric ids. Each tab's single tap, double tap and long
 * press go through its own GestureDetector. The more button opens a popup list of two entries,
 * which report their own ids. Selecting a tab swaps the tab icons and moves a thin white indicator
 * under that tab, or defers the move until onMeasure if the bar has no width yet. The more
 * button's touch handler and the popup's dismiss listener share flags and a dismiss timestamp, so
 * a touch that closes the popup does not reopen it.
 */
package com.bratero.crunch.crunch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;

import java.lang.reflect.Field;

public class TabsLayout extends FrameLayout {

  /**
   * Tabs report ids from BUTTONS_IDS and popup rows report ids from MORE_INFO_BUTTONS_IDS; popup
   * rows only ever call onSingleClick, and its result is ignored there.
   */
  public static interface OnTabClickListener {
    boolean onSingleClick(int buttonId);
    void onLongPress(int buttonId);
    boolean onDoubltClick(int buttonId);
  }

  /**
   * Indexed by tab position, in the same order as children 0 to 2 of the inflated linear layout.
   */
  private final int[] ACTIVE_ICONS = new int[] {
    R.drawable.tabicon_photos_active,
    R.drawable.tabicon_videos_active,
    R.drawable.tabicon_stats_active
  };
  private final int[] INACTIVE_ICONS = new int[] {
    R.drawable.tabicon_photos_inactive,
    R.drawable.tabicon_videos_inactive,
    R.drawable.tabicon_stats_inactive
  };

  /**
   * Ids reported for tab positions 0, 1 and 2; setSelected maps an id back to its position by
   * searching this array.
   */
  private static final int[] BUTTONS_IDS = new int[] {
    1,
    2,
    3
  };

  /**
   * Indexed by popup row: row 0 (gallery) reports 5 and row 1 (settings) reports 4, so the order
   * must match mMoreInfo.
   */
  private static final int[] MORE_INFO_BUTTONS_IDS = new int[] {
    5,
    4
  };

  private static Logger logger = Logger.getLogger(TabsLayout.class);

  private final int TABS_COUNT = 3;
  private LinearLayout mLinearLayout;

  private OnTabClickListener mOnTabClickListener;
  private View mSelectionIndicator;
  private boolean mIsEnabled = true;
  /**
   * Tab position waiting for a measure pass that gives the bar a width; -1 means nothing is
   * pending.
   */
  private int mNeedToSelectIdAfterMeasure = -1;

  private ImageView moreButton;
  private ListPopupWindow mListPopupWindow;
  private MoreInfo[] mMoreInfo;
  /**
   * True while the more button is swallowing a gesture that began while the popup was open or just
   * after it closed.
   */
  private boolean mCustomDispatchDuringShowingPopup = false;
  private boolean mIsShowingPopup = false;
  /**
   * Milliseconds of the last popup dismiss, compared against a 100 ms window in the more button's
   * touch listener.
   */
  private long mDismisedTime = 0;

  private static class MoreInfo {
    String text;
    int imageId;
    public MoreInfo(String title, int icon) {
      this.imageId = icon;
      this.text = title;
    }
  }

  public TabsLayout(Context context) {
    this(context, null);
  }

  public TabsLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TabsLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    mMoreInfo = new MoreInfo[] {
      new MoreInfo(context.getString(R.string.crunch_title_gallery), R.drawable.tabicon_gallery),
      new MoreInfo(context.getString(R.string.crunch_title_settints), R.drawable.tabicon_settings),
    };


    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot is true, so the toolbar becomes child 0 of this frame and the indicator added
    // below becomes child 1.
    inflater.inflate(R.layout.crunch_home_toolbar, this, true);
    mLinearLayout = (LinearLayout)getChildAt(0);
    for (int i = 0 ; i < TABS_COUNT ; i++) {
      final View button = mLinearLayout.getChildAt(i);
      // One detector per tab, so each listener carries its own id; the touch listener returns the
      // detector's result and does not call the button's own click handling.
      final GestureDetector detector = new GestureDetector(context, new MyGestureListener(BUTTONS_IDS[i]));
      button.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return detector.onTouchEvent(event);
        }
      });
    }

    // Child 3 of the inflated layout is taken as the more button, so the layout needs at least
    // four children.
    moreButton = (ImageView)mLinearLayout.getChildAt(3);
    moreButton.setOnClickListener(mOnClickListener);
    // Returning true consumes the event and keeps mOnClickListener from firing.
    moreButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // A fresh ACTION_DOWN clears a flag left over from an earlier gesture.
        if (mCustomDispatchDuringShowingPopup && event.getAction() == MotionEvent.ACTION_DOWN) {
          mCustomDispatchDuringShowingPopup = false;
        }
        if (mIsShowingPopup) {
          mCustomDispatchDuringShowingPopup = true;
        }

        if (!mCustomDispatchDuringShowingPopup) {
          // A touch that lands outside the popup dismisses it just before this runs; treating
          // anything within 100 ms of a dismiss as swallowed keeps that same tap from reopening
          // the popup.
          if (System.currentTimeMillis() - mDismisedTime < 100) {
            mCustomDispatchDuringShowingPopup = true;
          }
        }
        // Read before the reset below, so the final UP or CANCEL of a swallowed gesture is still
        // consumed.
        boolean result = mCustomDispatchDuringShowingPopup;
        if (mCustomDispatchDuringShowingPopup) {
          if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
                  || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            mCustomDispatchDuringShowingPopup = false;
          }
        }
        return result;
      }
    });

    // Init selection indicator
    mSelectionIndicator = new View(context);
    mSelectionIndicator.setBackgroundColor(Color.WHITE);
    // Starts at zero size; onMeasure sets its width and height, and Gravity.BOTTOM keeps it on the
    // bottom edge.
    LayoutParams lp
            = new LayoutParams(0, 0, Gravity.BOTTOM);
    addView(mSelectionIndicator, lp);
  }

  /**
   * Blocks tab gestures and the more-button click; popup rows and dismissal are not affected.
   */
  public void disabled(boolean disable) {
    mIsEnabled = !disable;
  }

  public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
    mOnTabClickListener = onTabClickListener;
  }

  /**
   * An id not found in BUTTONS_IDS selects position 0.
   */
  public void setSelected(int id) {
    int postion = 0;
    for (int i = 0 ; i < TABS_COUNT ; i++) {
      if (BUTTONS_IDS[i] == id) {
        postion = i;
        break;
      }
    }
    setSelectedByPos(postion);
  }

  /**
   * Icons change at once; the indicator moves to the child's left edge only once the bar has a
   * width, otherwise the position is stored for onMeasure.
   */
  private void setSelectedByPos(int postion) {
    View view = mLinearLayout.getChildAt(postion);
    int targetX = view.getLeft();

    final int width = getWidth();
    updateVisibility(postion);
    if (width != 0) {
      mSelectionIndicator.setX(targetX);
    } else {
      mNeedToSelectIdAfterMeasure = postion;
    }
  }

  private void setupPopupUnsafe(ListPopupWindow listPopupWindow) {
    try {
      Field mPopup = listPopupWindow.getClass().getField("mPopup");
      PopupWindow popupWindow = (PopupWindow)mPopup.get(listPopupWindow);
      popupWindow.setTouchable(true);
    } catch (Exception e) {
      logger.debug(e.getMessage());
    }
  }

  /**
   * Built on first use and then reused; the row width is measured once, here.
   */
  private ListPopupWindow getListPopupWindow() {
    if (mListPopupWindow == null) {
      mListPopupWindow = new ListPopupWindow(getContext());

      AdapterView.OnItemClickListener customListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Dismissing first runs the dismiss listener, which restores the more button before the
          // callback sees the click.
          mListPopupWindow.dismiss();

          final int moreItemId = MORE_INFO_BUTTONS_IDS[position];
          if (mOnTabClickListener != null) {
            mOnTabClickListener.onSingleClick(moreItemId);
          }
        }
      };

      // Row clicks come through click listeners the adapter sets on each row view, which call
      // customListener with the row position.
      MoreInfoListAdapter mAdapter = new MoreInfoListAdapter(
              customListener, mMoreInfo, LayoutInflater.from(getContext()));
      mListPopupWindow.setAdapter(mAdapter);
      mListPopupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
      mListPopupWindow.setAnchorView(moreButton);
      int popupOfset = getResources().getDimensionPixelSize(R.dimen.popup_ofsets);
      mListPopupWindow.setVerticalOffset(popupOfset);
      mListPopupWindow.setModal(false);
      mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
      });
      // Clears the showing flag, restores the inactive icon, reattaches the click listener that
      // show() removed, and stamps the time used by the 100 ms check.
      mListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          mDismisedTime = System.currentTimeMillis();

          mIsShowingPopup = false;
          moreButton.setImageResource(R.drawable.tabicon_more_inactive);
          moreButton.setOnClickListener(mOnClickListener);
        }
      });
      // The popup is sized to its widest row.
      int contentWidth = mAdapter.measureContentWidth();
      mListPopupWindow.setContentWidth(contentWidth);
    }
    return mListPopupWindow;
  }



  /**
   * Toggles the popup; opening it this way leaves mIsShowingPopup unchanged and keeps the more
   * button's click listener attached.
   */
  public void onCustomMenuClicked() {
    if (isShowingPopup()) {
      mListPopupWindow.dismiss();
    } else {
      getListPopupWindow().show();
    }
  }

  public boolean isShowingPopup() {
    return mListPopupWindow != null && mListPopupWindow.isShowing();
  }

  public void dismiss() {
    if (isShowingPopup()) {
      mListPopupWindow.dismiss();
    }
  }

  /**
   * Marks the popup as showing and detaches the click listener, so while it is open the more
   * button's touches go only to the touch listener.
   */
  public void show() {
    if (!isShowingPopup()) {
      mIsShowingPopup = true;
      getListPopupWindow().show();
      moreButton.setOnClickListener(null);
    }
  }

  private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final int id;

    public MyGestureListener(int id) {
      this.id = id;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // The tap is consumed only when a listener is set, the bar is enabled and the listener
      // returns true.
      return mOnTabClickListener != null && mIsEnabled ? mOnTabClickListener.onSingleClick(id) : false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      if (mOnTabClickListener != null && mIsEnabled) {
        mOnTabClickListener.onLongPress(id);
      }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return mOnTabClickListener != null && mIsEnabled ? mOnTabClickListener.onDoubltClick(id) : false;
    }
  }

  private void updateVisibility(int postion) {
    for(int i = 0 ; i < TABS_COUNT ; i++) {
      ImageView button = (ImageView)mLinearLayout.getChildAt(i);
      button.setImageResource(i == postion ? ACTIVE_ICONS[i] : INACTIVE_ICONS[i]);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    LayoutParams lp = (LayoutParams)mSelectionIndicator.getLayoutParams();
    // Divides by every child of the linear layout, the more button included; for example, a 1080
    // px bar with four children gives a 270 px indicator.
    lp.width = getMeasuredWidth() / mLinearLayout.getChildCount();
    lp.height = 3;
    mSelectionIndicator.setLayoutParams(lp);
    // The pending value is cleared before the call; if getWidth() is still 0 because layout has
    // not run yet, setSelectedByPos stores the position again for the next pass.
    if (mNeedToSelectIdAfterMeasure >= 0) {
      int postion = mNeedToSelectIdAfterMeasure;
      mNeedToSelectIdAfterMeasure = -1;
      setSelectedByPos(postion);
    }
  }

  /**
   * Opens the popup when the bar is enabled; show() detaches this listener while the popup is
   * open.
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mIsEnabled) {
        show();
      }
    }
  };

  private static class MoreInfoListAdapter extends BaseAdapter {

    private MoreInfo[] mMoreInfo;
    private LayoutInflater mInflater;

    AdapterView.OnItemClickListener mOnItemClickListener;

    public MoreInfoListAdapter(AdapterView.OnItemClickListener customListener, MoreInfo[] info, LayoutInflater inflater) {
      mMoreInfo = info;
      mInflater = inflater;
      mOnItemClickListener = customListener;
    }

    @Override
    public int getCount() {
      return mMoreInfo.length;
    }

    @Override
    public MoreInfo getItem(int position) {
      return mMoreInfo[position];
    }

    /**
     * Every row returns 0; rows are told apart by position.
     */
    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.activity_chooser_view_list_item,
                parent, false);
      }
      final View convertCopy = convertView;
      // A new listener is set on each bind, so a reused view reports the position it now shows.
      convertView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          mOnItemClickListener.onItemClick((AdapterView)parent, convertCopy, position, 0);
        }
      });
      ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
      icon.setImageResource(getItem(position).imageId);

      TextView tittle = (TextView) convertView.findViewById(R.id.title);
      tittle.setText(getItem(position).text);
      return convertView;
    }

    /**
     * Measures each row without width or height limits and returns the largest measured width.
     */
    public int measureContentWidth() {
      int contentWidth = 0;
      View itemView = null;

      final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
              View.MeasureSpec.UNSPECIFIED);
      final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
              View.MeasureSpec.UNSPECIFIED);
      final int count = getCount();
      for (int i = 0; i < count; i++) {
        // Passing the previous view back in as convertView reuses a single inflated view for every
        // row.
        itemView = getView(i, itemView, null);
        itemView.measure(widthMeasureSpec, heightMeasureSpec);
        contentWidth = Math.max(contentWidth, itemView.getMeasuredWidth());
      }

      return contentWidth;
    }
  }
}

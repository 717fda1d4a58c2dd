/*
 * Screen that lets the user pick an SD card folder in the system tree picker and lists the folders
 * SafManager holds grants for. The grant button starts ACTION_OPEN_DOCUMENT_TREE; its result goes
 * to SafManager.onSAFDialogResult, after which the list is refreshed or a dialog explains why the
 * folder was refused. When the host activity implements OnSafSetupedListener, a Next or Skip
 * button appears and both report completion through it.
 */
package com.bratero.crunch.crunch.storage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver;
import com.bratero.crunch.widget.CrunchDialogBuilder;

import java.util.Set;

public class SafPickerFragment extends Fragment
{
    Logger logger = Logger.getLogger(SafPickerFragment.class);
    /**
     * Matched in onActivityResult to recognise the picker's result.
     */
    private static final int REQUEST_CODE = 1;
    private Button mGrantAccessButton;
    private TextView mAccessableTV;
    
    private View mAccessableContainer;
    
    private View mButtonContainer;
    private Button mNextButton;
    private Button mSkipButton;
    
    /**
     * Null when the host activity doesn't implement the interface; the button row then stays
     * hidden.
     */
    private OnSafSetupedListener mListener;
    private SafManager mSafManager;
    
    public interface OnSafSetupedListener
    {
        public void onSafSetuped();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof OnSafSetupedListener)
        {
            mListener = (OnSafSetupedListener) activity;
        }
        activity.setTitle(R.string.crunch_sd_card_access);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Shared instance, so grants made here are seen by every other SafManager user.
        mSafManager = SafManager.from(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.saf_picker_layout, container, false);
        
        mGrantAccessButton = (Button) root.findViewById(R.id.access_button);
        mAccessableContainer = root.findViewById(R.id.container_access);
        mAccessableTV = (TextView) root.findViewById(R.id.accessable_tv);
        mButtonContainer = root.findViewById(R.id.buttons_layout);
        mNextButton = (Button) root.findViewById(R.id.done);
        mSkipButton = (Button) root.findViewById(R.id.skip);
        
        mGrantAccessButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openDocumentTree();
            }
        });
        
        mNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fireOnDoneClicked();
            }
        });
        
        mSkipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fireOnDoneClicked();
            }
        });
        
        // Fills the list at once so folders granted earlier show on first display.
        setupAccessable();
        return root;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a code other than RESULT_OK and changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE)
        {
            try
            {
                SafManager.Identifier newId = mSafManager.onSAFDialogResult(data);
                // Null when the returned tree has an empty document id.
                if (newId != null)
                {
                    StorageVolume volume = StorageManager.from(getActivity()).findVolumeWithUid(newId.getUuid());
                    // Only a grant on a mounted non-writable volume calls removeEnableSAFIntent; a
                    // grant on an unmounted volume leaves it.
                    if (volume != null && !volume.isCanWrite())
                    {
                        MessagingBroadcastReceiver.removeEnableSAFIntent(getActivity());
                    }
                }
                setupAccessable();
            }
            catch (SafManager.PermissionException e)
            {
                CrunchDialogBuilder builder = new CrunchDialogBuilder(getActivity());
                builder.setTitle(R.string.crunch_sd_allready_title)
                .setPositiveButton(R.string.ok, null);
                // IsNotSdCard covers internal storage and writable volumes; the other type means
                // the folder was already covered.
                if (e.getmType() == SafManager.PermissionException.Type.IsNotSdCard) 
                {
                    builder.setMessage(R.string.crunch_sd_allready_internal);
                } 
                else 
                {
                    builder.setMessage(R.string.crunch_sd_allready_message);
                }
                builder.show();
            }
        }
    }
    
    /**
     * Next and Skip share this handler; the listener decides what follows.
     */
    private void fireOnDoneClicked()
    {
        if (mListener != null)
        {
            mListener.onSafSetuped();
        }
    }


    /**
     * Starts from the internal storage label and adds a line per grant whose volume is mounted, as
     * uuid, root path, slash, folder, e.g. ABCD-1234 /storage/ABCD-1234/DCIM. Grants on unmounted
     * volumes are not listed.
     */
    private void setupAccessable()
    {
        Set<SafManager.Identifier> accessable = mSafManager.getAccessable();
        StorageManager sm = StorageManager.from(getActivity());
        mAccessableContainer.setVisibility(View.VISIBLE);
        String text = getString(R.string.crunch_internal_storage);
        for (SafManager.Identifier id : accessable)
        {
            logger.debug("setupAccessable: " + id.toString());
            StorageVolume volume = sm.findVolumeWithUid(id.getUuid());
            if (volume != null)
            {
                logger.debug("setupAccessable: " + volume.toString());
                text = text + "\n" + id.getUuid() + " " + volume.getRootPath() + "/" + id.getPath();
            }
        }
        mAccessableTV.setText(text);
        if (mListener != null)
        {
            mButtonContainer.setVisibility(View.VISIBLE);
            // With no grants the user can only skip; once one exists Next replaces Skip.
            if (accessable.isEmpty())
            {
                mNextButton.setVisibility(View.GONE);
                mSkipButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mNextButton.setVisibility(View.VISIBLE);
                mSkipButton.setVisibility(View.GONE);
            }
        }
        else
        {
            mButtonContainer.setVisibility(View.GONE);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openDocumentTree()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // shows the SD card roots in the picker
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // Asks for read and write grant bits, which onSAFDialogResult keeps from the result flags
        // and persists.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE);
    }
}

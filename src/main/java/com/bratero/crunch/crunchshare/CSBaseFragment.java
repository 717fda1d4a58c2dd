/*
 * Base for per-service share fragments. A subclass supplies a two-child ViewSwitcher, a service
 * name, a service type and a post bundle. This class flips the switcher between the connection
 * child and the post child and records which one is shown. On post it hides the soft keyboard,
 * asks the subclass for the bundle and hands it, with the service type, to the host activity if
 * that activity implements CSPostListener.
 */
package com.bratero.crunch.crunchshare;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bratero.crunch.R;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;

import org.apache.log4j.Logger;

/**
 * Base for share fragments that switch between a connection view and a post view.
 */
public abstract class CSBaseFragment extends Fragment {

    static Logger logger = Logger.getLogger("CSBaseFragment");

    
    /**
     * Child indexes in the switcher, so a subclass's switcher layout must put the connection view
     * first and the post view second.
     */
    private static final int CONNECTION_VIEW = 0;
    private static final int POST_VIEW = 1;
    /**
     * Starts at 0, so isPostViewActive is false until showPostView runs; the value is not saved
     * when the fragment is recreated.
     */
    private int mCurrentView;

    private CSPostListener mPostListener;
 
    private final ShareClientManager.ShareService mShareServiceType;

    protected abstract ViewSwitcher getSwitcherView();
    public abstract String getServiseName();
    public abstract Bundle createPostBundle();
    public abstract ShareClientManager.ShareService getServiceType();


    public CSBaseFragment(){
        // This calls the abstract method from the base constructor, so the subclass implementation
        // runs before the subclass's own field initializers and must not depend on them.
        mShareServiceType = getServiceType();
    }

    public CSBaseFragment(Bundle args){
        this();
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a CSPostListener is tolerated: the listener stays null, and onPost
        // then only hides the keyboard and builds the bundle.
        try {
            mPostListener = (CSPostListener) activity;
        } catch (ClassCastException e) {
            logger.warn("Attached activity doesn't implement CSPostListener");
        }
    }

    public void showConnectionView() {
        mCurrentView = CONNECTION_VIEW; 
        getSwitcherView().setDisplayedChild(CONNECTION_VIEW);
    }

    public void showPostView() {
        mCurrentView = POST_VIEW; 
        getSwitcherView().setDisplayedChild(POST_VIEW);
    }

    public void hideInput() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();

        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    public void onPost() {
        hideInput();
        Bundle bundle = createPostBundle(); 	
        if (null != mPostListener){
            mPostListener.onPost(bundle, mShareServiceType);
        }
    }

    public boolean isPostViewActive(){
        return mCurrentView==POST_VIEW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default view is the cs_facebook layout, inflated without attaching, because the
        // fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.cs_facebook, container, false);
    }


    /**
     * Shows only the exception's message text, through the same toast as the string overload.
     */
    protected void showError(Exception e){
        final String text = e.getMessage();
        showError(text);
    }

    protected void showError(final String text){
        Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

}

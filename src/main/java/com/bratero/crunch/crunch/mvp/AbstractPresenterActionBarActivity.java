/*
 * Keeps one Presenter per activity in the application-wide PresentersHolder, keyed by an id saved
 * in the instance state, so a recreated activity instance gets back the same presenter instead of
 * building a new one. onCreate looks the presenter up or creates it. The start, resume, pause and
 * stop callbacks forward to attach, resume, pause and detach. Only a finishing destroy tears the
 * presenter down and removes it from the holder. The application context must implement
 * PresentersHolderProvider, or the cast in onCreate fails.
 */
package com.bratero.crunch.crunch.mvp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public abstract class AbstractPresenterActionBarActivity extends ActionBarActivity {
    private static final String ACTIVITY_ID_KEY = "activity_id_key";

    private Presenter mPresenter;
    /**
     * Stays -1 until onCreate assigns an id, either from PresentersHolder.getNextId or from the
     * saved bundle.
     */
    private int mMyId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PresentersHolderProvider presentersHolderProvider = (PresentersHolderProvider) getApplicationContext();
        PresentersHolder presentersHolder = presentersHolderProvider.getPresentersHolder();
        // A null bundle means a fresh start, so a new presenter is created, gets a new id and is
        // registered in the holder.
        if (savedInstanceState == null) {
            mPresenter = onCreatePresenter();
            mMyId = PresentersHolder.getNextId();
            presentersHolder.put(mMyId, mPresenter);
        } else {
            mMyId = getMyId(savedInstanceState);
            mPresenter = presentersHolder.get(mMyId);
            if (mPresenter == null) {
                // the holder lost the presenter (e.g. the process was recreated), so make a new one
                mMyId = PresentersHolder.getNextId();
                mPresenter = onCreatePresenter();
                presentersHolder.put(mMyId, mPresenter);
            }
        }
    }

    protected Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getPresenterView is called here, so a subclass must have its view ready by onStart; the
        // matching detach happens in onStop.
        mPresenter.attach(getPresenterView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPresenter.detach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a finishing activity drops its presenter; a destroy for recreation keeps it in the
        // holder for the next instance to find by id.
        if (isFinishing()) {
            mPresenter.destroy();
            //remove presenter from holder
            PresentersHolderProvider presentersHolderProvider = (PresentersHolderProvider) getApplicationContext();
            PresentersHolder presentersHolder = presentersHolderProvider.getPresentersHolder();
            presentersHolder.remove(mMyId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ACTIVITY_ID_KEY, mMyId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract PresenterView getPresenterView();

    protected abstract Presenter onCreatePresenter();

    private int getMyId(Bundle savedInstanceState) {
        return savedInstanceState.getInt(ACTIVITY_ID_KEY);
    }
}

/*
 * Base for presenters that outlive their views. The hosting activity drives attach, resume, pause,
 * detach and destroy. Each of these calls the presenter's own hook first and then the same hook on
 * every registered module, in registration order. Modules can be added only until the first
 * attach. Destroy also destroys every presenter kept in the presenter's own holder.
 */
package com.bratero.crunch.crunch.mvp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.bratero.crunch.app.GalleryApp;

import java.util.ArrayList;
import java.util.List;

public abstract class Presenter{

	private final PresentersHolder mPresentersHolder = new PresentersHolder();
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * presenter; runOnUiThread posts there.
     */
    private final Handler mHandler = new Handler();
    private final GalleryApp mGalleryApp;
    private final List<PresentersModule> mPreModules = new ArrayList<>();
    private boolean mIsWorking = false;

    protected Presenter(GalleryApp chatbiteApp) {
		mGalleryApp = chatbiteApp;
	}
	
	final void attach(PresenterView view) {
        // Set on the first attach and never cleared in this class, so regsiterPresenterModule
        // throws for the rest of the presenter's life.
        mIsWorking = true;
        onAttachView(view);
        for (PresentersModule module : mPreModules) {
            module.onAttachView(view);
        }
	}

    final void detach() {
        onDetachView();
        for (PresentersModule module : mPreModules) {
            module.onDetachView();
        }
    }
	
	final void destroy() {
        // Order: held presenters first, then this presenter's onDestroy, then each module's
        // onDestroy, after which the module list is empty.
        mPresentersHolder.destroy();
        onDestroy();
        destroyAllModules();
	}

    final void resume() {
        onResume();
        for (PresentersModule module : mPreModules) {
            module.onResume();
        }
    }

    final void pause() {
        onPause();
        for (PresentersModule module : mPreModules) {
            module.onPause();
        }
    }

    protected abstract void onAttachView(final PresenterView view);
	
	protected abstract void onDetachView();

    protected void onDestroy() {
        //do nothing;
    }

    protected void onResume() {
        //do nothing
    }

    protected void onPause() {
        //do nothing
    }

    /**
     * Called from the hosting activity's onActivityResult.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //do nothing
    }

    protected Context getApplicationContext() {
        return (Context) mGalleryApp;
    }

    protected void runOnUiThread(Runnable runnable) {
        // A null runnable is ignored rather than posted.
        if (runnable != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * Allowed only before the presenter is first attached to a view.
     */
    protected void regsiterPresenterModule(PresentersModule presentersModule) {
        if (mIsWorking) {
            throw new IllegalStateException("You should register modules " +
                    "only during initializing of presetner");
        }
        mPreModules.add(presentersModule);
    }

    protected void unregisterPresenterModule(PresentersModule presentersModule) {
        mPreModules.remove(presentersModule);
    }

    protected void destroyAllModules() {
        for (PresentersModule presenterModule : mPreModules) {
            presenterModule.onDestroy();
        }
        mPreModules.clear();
    }
}

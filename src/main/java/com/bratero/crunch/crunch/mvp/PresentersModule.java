package com.bratero.crunch.crunch.mvp;

/**
 * Reusable piece of presenter behaviour. Every hook does nothing by default, so subclasses
 * override only the hooks they need.
 */
public abstract class PresentersModule {

    /**
     * do whatever u want in this method here u have view
     * good place for setting some listeners on view
     */
	protected void onAttachView(PresenterView view) {
		//do nothing
	};

	protected void onDetachView() {
		//do nothing
	};

    protected void onResume() {
        //do nothing
    }

    protected void onPause() {
        //do nothing
    }

    protected void onDestroy() {
        //do nothing
    }
}

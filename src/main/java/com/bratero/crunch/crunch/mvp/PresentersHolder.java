/*
 * Maps integer ids to presenters. Ids come from one static counter shared by every holder,
 * starting at 0 in each process.
 */
package com.bratero.crunch.crunch.mvp;

import android.util.SparseArray;

public final class PresentersHolder {
    private static int sViewId = 0;

    private final SparseArray<Presenter> mPresenters;

    public PresentersHolder() {
        mPresenters = new SparseArray<>();
    }

    public static int getNextId() {
        return sViewId++;
    }

    public void put(int taskNumber, Presenter viewPresenter) {
        // Putting a presenter under an existing id replaces the earlier presenter.
        mPresenters.put(taskNumber, viewPresenter);
    }

    public Presenter get(int taskNumber) {
        return mPresenters.get(taskNumber);
    }

    public void remove(int taskNumber) {
        mPresenters.remove(taskNumber);
    }
    public void destroy() {
        int countOfPresenters = mPresenters.size();
        // Destroys each held presenter in key order, then empties the map.
        for (int i = 0; i < countOfPresenters; i++) {
            int key = mPresenters.keyAt(i);
            Presenter presenter = mPresenters.get(key);
            presenter.destroy();
        }
        mPresenters.clear();
    }
}

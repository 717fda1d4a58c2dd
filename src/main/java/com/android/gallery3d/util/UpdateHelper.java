package com.android.gallery3d.util;

/**
 * Refreshes a set of fields and remembers whether any of them changed. Each update returns the
 * new value, so it reads {@code field = uh.update(field, newValue)}; {@link #isUpdated()} then
 * says whether at least one value differed from the old one.
 */
public class UpdateHelper {

    private boolean mUpdated;

    public int update(int original, int update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public long update(long original, long update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public double update(double original, double update) {
        if (Double.compare(original, update) != 0) {
            mUpdated = true;
        }
        return update;
    }

    /**
     * Compares with equals; two nulls are equal.
     */
    public <T> T update(T original, T update) {
        if (original == null ? update != null : !original.equals(update)) {
            mUpdated = true;
        }
        return update;
    }

    public boolean isUpdated() {
        return mUpdated;
    }
}

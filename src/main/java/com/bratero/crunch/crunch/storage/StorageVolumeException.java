/*
 * Checked exception thrown when a volume's free space cannot be measured, usually wrapping the
 * cause raised by StatFs.
 */
package com.bratero.crunch.crunch.storage;

public class StorageVolumeException extends Exception {
    public StorageVolumeException() {
    }

    public StorageVolumeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public StorageVolumeException(String detailMessage) {
        super(detailMessage);
    }

    public StorageVolumeException(Throwable throwable) {
        super(throwable);
    }
}

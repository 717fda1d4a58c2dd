package com.android.gallery3d.data;

import com.bratero.crunch.icemanagement.IceFile;

/**
 * Told by IceManager when the ice record of a file under the Uri it was registered for changes.
 */
public interface ChangeNotifier {
    void onChange(IceFile iceFile);
}

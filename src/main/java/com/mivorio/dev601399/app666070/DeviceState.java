package com.mivorio.dev601399.app666070;

import android.os.Environment;

/**
 * What the device offers right now for caching audio (NetworkUtils tells about the network).
 */
final class DeviceState {

    private DeviceState() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

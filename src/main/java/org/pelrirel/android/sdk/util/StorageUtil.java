package org.pelrirel.android.sdk.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * Reports the free space on the device.
 */
public final class StorageUtil {

    private StorageUtil() {
        // private constructor prevents instantiation
    }

    /**
     * @return the free bytes of the internal data directory
     */
    public static long getAvailableInternalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}

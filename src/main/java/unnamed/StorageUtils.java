/*
 * Reports whether external storage is mounted with read and write access.
 */
package unnamed;

import android.os.Environment;

/**
 * External storage checks.
 */
public class StorageUtils {
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

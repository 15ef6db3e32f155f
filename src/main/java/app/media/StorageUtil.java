package app.media;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Queries on primary external storage.
 */
public class StorageUtil {

    /**
     * Checks whether the system has any mounted external storage or not.
     */
    public static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns # of available bytes on primary external storage, or -1 if it is not mounted.
     */
    public static long getAvailableBytes() {
        long bytes = -1;
        if (isStorageMounted()) {
            File extDirectory = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(extDirectory.getPath());
            long blockSize = stat.getBlockSize();
            long numBlocks = stat.getAvailableBlocks();
            // Both values are long before multiplying, so 4096 × 1,000,000 blocks gives
            // 4,096,000,000 without int overflow.
            bytes = numBlocks * blockSize;
        }
        return bytes;
    }

}

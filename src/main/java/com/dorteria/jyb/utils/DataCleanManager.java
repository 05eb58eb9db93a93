/*
 * Empties the app's internal cache folder, and its external cache folder only when external
 * storage is mounted, by walking each folder recursively.
 */
package com.dorteria.jyb.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DataCleanManager {

    // 清除本应用内部缓存 (/data/data/com.xxx.xxx/cache)
    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    // 清除外部cache下的内容 (/mnt/sdcard/android/data/com.xxx.xxx/cache)
    public static void cleanExternalCache(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    // The folder itself stays, only what is in it goes
    private static void deleteFilesByDirectory(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        for (File item : directory.listFiles()) {
            if (item.isDirectory()) {
                // Subfolders are emptied first because File.delete removes a directory only when
                // it is empty. A failed delete is ignored.
                deleteFilesByDirectory(item);
            }
            item.delete();
        }
    }
}

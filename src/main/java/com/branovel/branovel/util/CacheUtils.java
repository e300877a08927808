/*
 * Reports and frees the space used by the app's internal cache directory and, only while external
 * storage is mounted, its external one. Clearing also empties Fresco's image pipeline caches
 * before the files go. Both getCacheSize and clearCache walk the same directories recursively.
 */
package com.branovel.branovel.util;

import android.content.Context;
import android.os.Environment;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.util.Locale;

/**
 * 缓存大小与清理：内部与外部缓存目录（图片缓存也在其中）
 */
public class CacheUtils {

    public static String getCacheSize(Context context) throws Exception {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        return formatSize(size);
    }

    public static void clearCache(Context context) {
        Fresco.getImagePipeline().clearCaches();
        deleteDir(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * A null or missing path counts as 0, and so does a directory whose listFiles returns null,
     * rather than failing.
     */
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Each subdirectory is emptied before its own delete(), because File.delete fails on a
     * non-empty directory. The directory passed in is itself left in place.
     */
    private static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                }
                child.delete();
            }
        }
    }

    /**
     * Each step divides by 1024: 1536 bytes gives kb = 1.5 and prints "1.50K". Any total below
     * 1024 bytes prints "0K".
     */
    private static String formatSize(long size) {
        double kb = size / 1024.0;
        if (kb < 1) {
            return "0K";
        }
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fK", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.2fM", mb);
        }
        return String.format(Locale.US, "%.2fG", mb / 1024);
    }
}

/*
 * Measures and empties the app's internal and external cache directories. getTotalCacheSize sums
 * both trees recursively and formats the total in 1024-based units. clearAllCache deletes
 * everything beneath each directory but keeps the directories themselves.
 */
package com.dravevel.healthpassportpad.common;

import android.content.Context;

import java.io.File;

/**
 * 缓存大小与清除缓存
 */
public class DataCleanManager {
    public static String getTotalCacheSize(Context context) {
        return getFormatSize(getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir()));
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        deleteDir(context.getExternalCacheDir());
    }

    private static long getFolderSize(File file) {
        // A missing external cache directory, reported as null, counts as zero bytes.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        for (File child : file.listFiles()) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * 删除目录里的内容，目录本身保留
     */
    private static void deleteDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        for (File child : dir.listFiles()) {
            // Children are emptied first because File.delete fails on a non-empty directory.
            deleteDir(child);
            child.delete();
        }
    }

    private static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        // Anything under 1024 bytes reads "0K"; e.g. 1536 bytes gives "1.50KB", and 3 MiB gives
        // "3.00MB".
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return String.format("%.2fKB", kiloByte);
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return String.format("%.2fMB", megaByte);
        }
        return String.format("%.2fGB", gigaByte);
    }
}

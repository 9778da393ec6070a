/*
 * Keeps downloaded APKs in a folder under the app's files directory, falling back to the cache
 * directory, and offers free-space checks, cleanup, statistics and a validity test. The folder
 * path is computed once when the class loads, so getAppContext must already work by then. Download
 * times live only in a static map guarded by the class lock, which removeAllDownloadedFiles also
 * holds; after a process restart, or for a path never recorded, isFileValid treats the file as
 * expired.
 */
package com.prinetix.touchpomarketplace.helper;

import android.text.format.DateUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import timber.log.Timber;

import static com.prinetix.touchpomarketplace.SingletonsKt.getAppContext;

public abstract class FilesHelper {

    private static final String MARKETPLACE_DIR = "/tp_marketplace";

    private static final String FILES_DIR = getAppContext().getFilesDir().getAbsolutePath();
    private static final String DOWNLOAD_DIR = FILES_DIR + MARKETPLACE_DIR;

    /**
     * Keys are String.hashCode values of paths, so two paths with equal hashes share one entry.
     */
    private static final SparseArray<Long> DOWNLOAD_DATES = new SparseArray<>();

    public static File getSuitableDownloadsDir(long required) throws NotEnoughSpaceException {
        File suitable = new File(DOWNLOAD_DIR);
        boolean hasDownloadsDir = true;
        if (!suitable.exists()) {
            hasDownloadsDir = suitable.mkdirs();
            Timber.i("Download directory doesn't exist, creating it with result: %s", hasDownloadsDir);
        } else if (!suitable.isDirectory()) {
            // If the stray file cannot be deleted or the folder cannot be made, the cache fallback
            // below is used.
            hasDownloadsDir = suitable.delete() && suitable.mkdirs();
            Timber.i("Download directory exists, but it is not a directory. Deleting the file and creating dirs with " +
                    "result: %s", hasDownloadsDir);
        }

        if (!hasDownloadsDir) {
            // The fallback is returned even when mkdirs reports false, which also happens when the
            // folder already exists.
            suitable = new File(getAppContext().getCacheDir().getAbsolutePath() + MARKETPLACE_DIR);
            final boolean createdCacheDownloadDir = suitable.mkdirs();
            Timber.i("Download directory not created using the default name." +
                    "Trying the fallback with result: %s.", createdCacheDownloadDir);
        }

        // Require 2.5 times the download size to be free
        final long requiredWithReserve = (long) (required * 2.5);
        // Free space is measured on the chosen folder's volume; e.g. required 100 MB needs 250 MB,
        // and with 200 MB usable the exception reports 250 MB and 200 MB. The cast drops
        // fractions, so 3 bytes need 7.
        long freeSpaceOfDownloadDir = suitable.getUsableSpace();
        if (freeSpaceOfDownloadDir < requiredWithReserve) {
            Timber.i("%s required: %s B, available: %s B.", suitable.getAbsolutePath(), requiredWithReserve, freeSpaceOfDownloadDir);
            throw new NotEnoughSpaceException(requiredWithReserve, freeSpaceOfDownloadDir);
        }

        Timber.v("%s required: %s B, available: %s B.", suitable.getAbsolutePath(), requiredWithReserve, freeSpaceOfDownloadDir);
        return suitable;
    }

    /**
     * Remove a single downloaded file
     *
     * @param path The path to the file to be removed
     * @return <code>true</code> if the file existed and now is removed, <code>false</code> otherwise
     */
    public static boolean removeFile(String path) {
        File item = new File(path);
        // A missing file counts as false; File.delete also fails on a non-empty directory.
        boolean removed = item.exists() && item.delete();
        Timber.i("Removing file from %s with result %s", path, removed);
        return removed;
    }

    /**
     * Remove all downloaded files from the disc. Do not remove other files nor containing directory
     *
     * @return <code>true</code> if removal was successful, <code>false</code> otherwise
     */
    public static synchronized boolean removeAllDownloadedFiles() {
        File directory = new File(DOWNLOAD_DIR);
        // A missing folder is created and the result of creating it is returned, since there is
        // nothing to remove.
        if (!directory.exists()) {
            boolean created = directory.mkdirs();
            Timber.i("Directory with downloaded files does not exist. Created with result: %s", created);
            return created;
        }

        if (!directory.isDirectory()) {
            boolean created;
            // A plain file occupying the folder's path is replaced by an empty folder.
            if (directory.delete()) {
                created = directory.mkdir();
            } else {
                created = false;
            }
            Timber.i("Directory file exists but it is not a directory." +
                    " Deleting file, creating directory with result: %s.", created);
            return created;
        }

        File[] fileList = directory.listFiles();
        // listFiles gives null on an I/O error, reported as failure.
        if (fileList == null) {
            return false;
        }
        boolean removed = true;
        for (File file : fileList) {
            // Subfolders are left and count as success; &= always evaluates the right side, so one
            // failed delete does not stop the others but makes the result false.
            removed &= (file.isDirectory() || file.delete());
        }
        return removed;
    }

    /**
     * Retrieves statistics about currently downloaded files
     *
     * @return <strong>Key</strong> number of downloaded files (excludes directories).
     * <strong>Value</strong>: Accumulated size of all files in bytes
     */
    public static Pair<Integer, Long> getDownloadsDirectoryStats() {
        File downloadDirectory = new File(DOWNLOAD_DIR);
        // Only top-level files count; two files of 10 and 20 bytes plus a subfolder give (2, 30).
        if (!downloadDirectory.exists() || !downloadDirectory.isDirectory()) {
            return new Pair<>(0, 0L);
        }
        File[] files = downloadDirectory.listFiles();
        if (files == null) {
            return new Pair<>(0, 0L);
        }

        int count = 0;
        long totalBytes = 0;
        for (File file : files) {
            if (!file.isDirectory()) {
                count++;
                totalBytes += file.length();
            }
        }
        return new Pair<>(count, totalBytes);
    }

    public static boolean isFileValid(String apkPath) {
        final int apkPathHashCode = apkPath.hashCode();
        final long now = new Date().getTime();
        // For example, 24 h gives 86,400,000 ms.
        final long maxValidityTimeMillis = PreferencesHelper.getDownloadsRetentionPeriodHours() * DateUtils.HOUR_IN_MILLIS;
        synchronized (FilesHelper.class) {
            // An unrecorded path defaults to 0, so its age equals the current time and exceeds any
            // usual retention; the limit is inclusive, so a file exactly 24 h old with 24 h
            // retention is still valid.
            final Long downloadDate = DOWNLOAD_DATES.get(apkPathHashCode, 0L);
            return new File(apkPath).exists() && (now - downloadDate <= maxValidityTimeMillis);
        }
    }

    /**
     * Store the download date for a downloaded file. The value is used by #isFileValid method.
     *
     * @param apkPath      Path to the downloaded file.
     * @param downloadDate Download time in milliseconds.
     */
    public static void setDownloadDate(String apkPath, long downloadDate) {
        synchronized (FilesHelper.class) {
            // A later call for the same path overwrites the earlier date.
            DOWNLOAD_DATES.put(apkPath.hashCode(), downloadDate);
        }
    }

    /**
     * Extends IOException so callers that catch IOException also catch it; as thrown by
     * getSuitableDownloadsDir, the required value already includes the 2.5 reserve.
     */
    public static class NotEnoughSpaceException extends IOException {

        private final long mRequired;
        private final long mAvailable;

        public NotEnoughSpaceException(long required, long available) {
            super("Required " + required + " bytes, but available only " + available + " bytes.");
            mRequired = required;
            mAvailable = available;
        }

        /**
         * First is required bytes, second is available bytes.
         */
        public Pair<Long, Long> getRequiredAndAvailable() {
            return new Pair<>(mRequired, mAvailable);
        }
    }
}

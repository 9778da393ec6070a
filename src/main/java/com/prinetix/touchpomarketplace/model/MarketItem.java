/*
 * One marketplace app, stored as an ActiveAndroid row in MarketItems and read by Gson from the
 * server list. Transient fields are saved in the database but skipped by Gson, so they hold
 * device-side download and install state. Instance checks derive install state from
 * installedVersionCode, versionCode, status and localApkPath, and a bit set tracks install flags.
 * Static queries select rows by status or in_progress. updateDatabase merges a fresh server list
 * into the table inside one transaction and deletes rows the server no longer lists.
 */
package com.prinetix.touchpomarketplace.model;

import android.app.DownloadManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;
import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.helper.InstallHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Table(name = "MarketItems", id = "_id")
public class MarketItem extends Model {

    /**
     * The app was never installed before.
     */
    public boolean isInstallable() {
        // A null installed version code means the app is not on the device; isInstalled is simply
        // the negation.
        return installedVersionCode == null;
    }

    /**
     * The app has already been installed.
     */
    public boolean isInstalled() {
        return !isInstallable();
    }

    /**
     * The app is outdated and has an update available.
     */
    public boolean isUpdatable() {
        // Example: installed 5 with server 7 is updatable; installed 7 is up to date; a null
        // installed version is neither.
        return installedVersionCode != null && installedVersionCode < versionCode;
    }

    public boolean isDownloaded() {
        // Needs both the downloaded status and a non-empty path, so a downloaded row that lost its
        // path does not count.
        return Status.STATUS_DOWNLOADED.equals(status) && !TextUtils.isEmpty(localApkPath);
    }

    public boolean isInstalling() {
        return Status.STATUS_INSTALLING.equals(status);
    }

    public boolean isDownloadingOrWaiting() {
        // A null status counts as waiting, which is the state of a freshly inserted row.
        return Status.STATUS_DOWNLOADING.equals(status) || status == null;
    }

    public boolean isUpToDate() {
        return installedVersionCode != null && installedVersionCode >= versionCode;
    }

    /**
     * Add flag(s).
     * @param flags Flags from {@link Flag}
     */
    public void addFlags(@Flag int flags) {
        // Bitwise OR keeps existing bits, and several flags can be passed at once, e.g. 1 | 2 = 3.
        this.flags = flags | this.flags;
    }

    /**
     * Remove a flag.
     * @param flag flag to be removed.
     */
    public void removeFlag(@Flag int flag) {
        // Clears only the given bits: flags 3 with removeFlag(1) leaves 2.
        this.flags = ~flag & this.flags;
    }

    public void clearFlags() {
        this.flags = 0;
    }

    /**
     * Set complete flags.
     * @param flags Flags from {@link Flag}
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Check whether flag is set. If you pass multiple values and at least one is satisfied, it returns true.
     * @param flag Flag from {@link Flag}.
     * @return True if at least one flag passed is set.
     */
    public boolean hasFlag(@Flag int flag) {
        // Example: with flags 2, hasFlag(1 | 2) is true because 3 & 2 is non-zero.
        return (flag & this.flags) != 0;
    }

    public int getFlags() {
        return flags;
    }

    public String generateLocalApkPath(String downloadFolder) {
        // Returns null when there is no apk URI, so callers must handle a missing path.
        if (apkUri == null || apkUri.isEmpty()) return null;
        String fileName = generateDownloadFileName();
        if (fileName == null) return null;
        return downloadFolder + "/" + fileName;
    }

    public String generateDownloadFileName() {
        if (apkUri == null || apkUri.isEmpty()) return null;

        // Keeps the text after the last slash, so "dl/app.apk" gives "app.apk". A URI ending in a
        // slash, or with no slash (index -1), falls back to substring(0), the whole string.
        int lastSlash = apkUri.lastIndexOf('/');
        if (lastSlash == apkUri.length() - 1) {
            lastSlash = 0;
        } else {
            lastSlash = lastSlash + 1;
        }
        return apkUri.substring(lastSlash);
    }

    public static List<MarketItem> getList() {
        return new Select().from(MarketItem.class).execute();
    }

    public static boolean isEmpty() {
        return new Select().from(MarketItem.class).count() == 0;
    }

    public static MarketItem getItem(long _id) {
        // Matches the primary key _id; the String overload below matches the app id column
        // instead.
        return new Select().from(MarketItem.class).where("_id = ?", _id).executeSingle();
    }

    public static MarketItem getItem(String id) {
        return new Select().from(MarketItem.class).where("id = ?", id).executeSingle();
    }

    /**
     * Get a list of apps that have an update available and are not in progress.
     */
    public static List<MarketItem> getUpdatableApps() {
        // Rows with a null installed_version fail the SQL comparison, so apps not yet installed
        // are left out.
        return new Select().from(MarketItem.class)
                .where("version_code > installed_version")
                .and("in_progress = 0")
                .execute();
    }

    public static List<MarketItem> getNotDeletable() {
        return new Select().from(MarketItem.class).where("disable_removal = 1").execute();
    }

    public static List<MarketItem> getInProgress() {
        return new Select().from(MarketItem.class).where("in_progress = 1").execute();
    }

    public static List<MarketItem> getAllActive() {
        // Active means queued for install (in_progress) or in the downloading or installing
        // status.
        return new Select()
                .from(MarketItem.class)
                .where("in_progress = 1")
                .or("status = ?", MarketItem.Status.STATUS_DOWNLOADING)
                .or("status = ?", MarketItem.Status.STATUS_INSTALLING)
                .execute();
    }

    public static int getUpdatableAppsCount() {
        // Unlike getUpdatableApps, this count also includes rows that are in progress.
        return new Select().from(MarketItem.class).where("version_code > installed_version").count();
    }

    public static List<MarketItem> getByIdList(long[] ids) {
        if (ids.length == 0) return new ArrayList<>();
        // Arrays.toString turns {1, 2} into "[1, 2]", rewritten to "(1, 2)" for the IN clause. An
        // empty array returns an empty list without querying.
        String idList = Arrays.toString(ids).replace("[", "(").replace("]", ")");
        return new Select().from(MarketItem.class).where("_id IN " + idList).execute();
    }

    public static List<MarketItem> getDownloadingApps() {
        // Matches rows whose stored status text is "waiting", the value of STATUS_DOWNLOADING.
        return new Select().from(MarketItem.class).where("status = ?", MarketItem.Status.STATUS_DOWNLOADING).execute();
    }

    public static List<MarketItem> getDownloadedApps() {
        return new Select().from(MarketItem.class).where("status = ?", MarketItem.Status.STATUS_DOWNLOADED).execute();
    }

    public static int countDownloadingOrInstallingApps() {
        return new Select().from(MarketItem.class)
                .where("status = ?", MarketItem.Status.STATUS_DOWNLOADING)
                .or("status = ?", MarketItem.Status.STATUS_INSTALLING)
                .count();
    }

    public static MarketItem getItemByDownloadId(long downloadId) {
        return new Select().from(MarketItem.class).where("downloadId = ?", downloadId).executeSingle();
    }

    /**
     * Run through the list of MarketItems, update if already in database, insert if not.
     * All changes are made within a single transaction.
     */
    public static void updateDatabase(List<MarketItem> items, HashMap<String, Integer> installedVersions) {
        // Collects ids flagged forceInstall, handed to InstallHelper only after the transaction
        // ends.
        ArrayList<String> forceInstallApps = new ArrayList<>();
        ActiveAndroid.beginTransaction();

        // Snapshot of all rows. Matched rows are taken out of it, so whatever remains at the end
        // is deleted.
        List<MarketItem> databaseItems = MarketItem.getList();

        for (MarketItem item : items) {
            if (item.forceInstall != null && item.forceInstall) {
                forceInstallApps.add(item.id);
            }

            boolean update = false;
            for (MarketItem databaseItem : databaseItems) {
                // Copies only server-sent fields onto the stored row, keeping device-side state
                // such as status, localApkPath, downloadId and flags.
                if (databaseItem.id.equals(item.id)) {
                    update = true;
                    databaseItem.name = item.name;
                    databaseItem.icon = item.icon;
                    databaseItem.apkUri = item.apkUri;
                    databaseItem.versionName = item.versionName;
                    databaseItem.versionCode = item.versionCode;
                    databaseItem.disableRemoval = item.disableRemoval;
                    databaseItem.description = item.description;
                    databaseItem.forceInstall = item.forceInstall;
                    databaseItem.displayUpdateDialog = item.displayUpdateDialog;
                    databaseItem.playStoreReleased = item.playStoreReleased;
                    databaseItem.updateDelay = item.updateDelay;
                    // An id missing from the caller's map gives null, meaning not installed, and
                    // hasUpdate then becomes false.
                    databaseItem.installedVersionCode = installedVersions.get(databaseItem.id);
                    databaseItem.hasUpdate = databaseItem.isUpdatable();
                    databaseItem.save();
                    // Matched entries are also removed from the caller's map, so this call changes
                    // it.
                    installedVersions.remove(databaseItem.id);
                    // Removing from the list inside the loop works only because the break follows
                    // at once.
                    databaseItems.remove(databaseItem);
                    break;
                }
            }

            // If we haven't updated a matching entry in our database, we need to add it
            if (!update) {
                // A new row keeps its transient fields at their defaults, so its status is null
                // and it reads as waiting.
                item.installedVersionCode = installedVersions.get(item.id);
                item.hasUpdate = item.isUpdatable();
                item.save();
            }
        }

        // Delete the in database items that were not found in our new downloaded list
        for (MarketItem databaseItem : databaseItems) {
            // remove also cancels any system DownloadManager entry for the row before deleting it.
            databaseItem.remove();
        }

        ActiveAndroid.setTransactionSuccessful();
        // Without setTransactionSuccessful, endTransaction would roll back every save and delete
        // above.
        ActiveAndroid.endTransaction();

        InstallHelper.setForceInstallApps(forceInstallApps);
    }

    /**
     * Delete a model and cancel it from downloading if necessary.
     */
    public void remove() {
        if (downloadId != null) {
            try {
                // Failures from the download service are swallowed, so the row is deleted
                // regardless.
                DownloadManager downloadManager = (DownloadManager) SingletonsKt.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.remove(downloadId);
            } catch (Exception ignored) {
                /* ignored */
            }
        }

        delete();
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            Flag.FLAG_EXTERNAL_INSTALL,
            Flag.FLAG_EXTERNAL_INSTALL_LEGACY,
    })
    public @interface Flag {
        // Distinct bits, so both flags can be combined in the flags column.
        int FLAG_EXTERNAL_INSTALL = 1;
        int FLAG_EXTERNAL_INSTALL_LEGACY = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            Status.STATUS_DOWNLOADING,
            Status.STATUS_FAILED,
            Status.STATUS_INSTALLING,
            Status.STATUS_DOWNLOADED,
    })
    public @interface Status {
        // The stored text for downloading is "waiting", and queries compare against these exact
        // strings.
        String STATUS_DOWNLOADING = "waiting";
        String STATUS_FAILED = "failed";
        String STATUS_INSTALLING = "installing";
        String STATUS_DOWNLOADED = "downloaded";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            Action.ACTION_INSTALL,
            Action.ACTION_UPDATE
    })
    public @interface Action {
        String ACTION_INSTALL = "install";
        String ACTION_UPDATE = "update";
    }

    /**
     * App id from the server; saving another row with the same id replaces the existing one.
     */
    @Column(name = "id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String id;

    @Column
    public String name;

    @Column
    public String icon;

    @Column(name = "apk")
    @SerializedName("apk")
    public String apkUri;

    @Column(name = "version")
    @SerializedName("version")
    public String versionName;

    @Column(name = "version_code")
    @SerializedName("version_code")
    public int versionCode;

    /**
     * Null when the app is not installed on the device.
     */
    @Column(name = "installed_version")
    @SerializedName("installed_version")
    public Integer installedVersionCode;

    @Column(name = "disable_removal")
    @SerializedName("disable_removal")
    public Boolean disableRemoval;

    @Column(name = "updateDelay")
    @SerializedName("update_delay")
    public long updateDelay;

    @Column
    public String description;

    @Column(name = "force_install")
    @SerializedName("force_install")
    public Boolean forceInstall = false;

    @Column
    @SerializedName("display_update_dialog")
    public Boolean displayUpdateDialog = false;

    @Column
    public Boolean hasUpdate;

    /**
     * Set when a downloaded item is to be installed right away; getUpdatableApps skips such rows.
     */
    @Column(name = "in_progress")
    @SerializedName("in_progress")
    public Boolean inProgress = false;

    @Column(name = "play_store_released")
    @SerializedName("play_store_released")
    public Boolean playStoreReleased = false;

    /*
     Transient fields are excluded from serialization but stored in the database.
     */
    @Column
    public transient Date lastInstallDate;

    @Column
    public transient String action;

    /**
     * One of the Status strings, or null for a new row.
     */
    @Column
    public transient String status;

    @Column
    public transient String localApkPath;

    /**
     * Used to cancel the DownloadManager entry in remove and, narrowed to int, the PRDownloader
     * task on failure.
     */
    @Column
    public transient Long downloadId;

    /**
     * Bit set of Flag values, changed only through the flag methods.
     */
    @Column
    private transient int flags = 0;

    @Column
    public transient int retryCount = 0;

    @Column
    public transient boolean retry;

    @Override
    public String toString() {
        return name + ": " + versionName;
    }
}

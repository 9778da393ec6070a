/*
 * Looks up installed packages through the shared PackageManager from SingletonsKt. Single-package
 * lookups turn a missing package into a fixed fallback value: null, false, "???" or 0.
 * getInstalledPackages keeps only packages that have a version name and sorts them by label, with
 * com.prinetix packages first. Errors while listing or checking packages are reported to Bugsnag
 * rather than thrown.
 */
package com.prinetix.touchpomarketplace.helper;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.TransactionTooLargeException;

import com.bugsnag.android.Bugsnag;
import com.prinetix.touchpomarketplace.SingletonsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Helper class to retrieve the info of apps installed on the device.
 */
public class AppInfoHelper {
    private static final String PRINETIX_PACKAGE_NAME = "com.prinetix.android";

    /**
     * Returns null when no package has this id.
     */
    public static PackageInfo getInstalledPackage(String appId) {
        try {
            return SingletonsKt.getPackageManager().getPackageInfo(appId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPrineTixInstalled() {
        return isAppInstalled(PRINETIX_PACKAGE_NAME);
    }

    /**
     * Any exception other than NameNotFoundException is reported to Bugsnag, unless its cause is a
     * TransactionTooLargeException; every failure path returns false.
     */
    public static boolean isAppInstalled(String appId) {
        try {
            SingletonsKt.getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            // TransactionTooLargeException is treated as not installed and not reported.
            if (e.getCause() instanceof TransactionTooLargeException) {
                return false;
            } else {
                Bugsnag.notify(e);
            }
        }

        return false;
    }

    public static List<PackageInfo> getInstalledPackages() {
        final PackageManager pm = SingletonsKt.getPackageManager();

        List<PackageInfo> installedApps;

        try {
            installedApps = pm.getInstalledPackages(0);
        } catch (Exception e) {
            Timber.e(e, "Cannot retrieve all installed apps.");
            Bugsnag.notify(e);
            installedApps = null;
        }

        if (installedApps == null) {
            return Collections.emptyList();
        }

        // Keep only the apps that have versionName != null.
        List<PackageInfo> groomedAppList = new ArrayList<>();

        for (int k = 0; k < installedApps.size(); ++k) {
            PackageInfo pi = installedApps.get(k);

            // Ignore packages without versionName.
            if (pi.versionName != null) {
                groomedAppList.add(pi);
            }
        }

        // Taken from the unfiltered list, so the label cache is sized for every package, not only
        // those kept.
        final int packagesSize = installedApps.size();

        // Apps are sorted by label. A "1" prefix for packages starting with com.prinetix and a "2"
        // for the rest puts those first. Example: "1Store" sorts before "2Alpha".
        Collections.sort(groomedAppList, new Comparator<PackageInfo>() {
            // Labels are cached per package name, so loadLabel runs about once per package instead
            // of on every comparison during the sort.
            final HashMap<String, String> names = new HashMap<>(packagesSize);

            @Override
            public int compare(PackageInfo pi1, PackageInfo pi2) {
                String name1 = getName(pi1);
                String name2 = getName(pi2);

                return name1.compareTo(name2);
            }

            private String getName(PackageInfo packageInfo) {
                String prefix = packageInfo.packageName.startsWith("com.prinetix") ? "1" : "2";

                if (!names.containsKey(packageInfo.packageName)) {
                    CharSequence name = packageInfo.applicationInfo.loadLabel(pm);

                    // A null label sorts as the prefix alone and is not cached, so it is loaded
                    // again on the next comparison.
                    if (name == null) {
                        return prefix;
                    }

                    String nameString = name.toString();

                    names.put(packageInfo.packageName, nameString);

                    return prefix + nameString;
                } else {
                    return prefix + names.get(packageInfo.packageName);
                }
            }
        });

        return groomedAppList;
    }

    public static String getVersionName(String appId) {
        try {
            return SingletonsKt.getPackageManager().getPackageInfo(appId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields the placeholder "???" instead of an exception.
            return "???";
        }
    }

    /**
     * Reads the integer versionCode field; a missing package yields 0.
     */
    public static int getVersionCode(String appId) {
        try {
            return SingletonsKt.getPackageManager().getPackageInfo(appId, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Maps every installed application id to its versionCode. A package that disappears between
     * the listing and its own lookup is stored with version 0.
     */
    public static HashMap<String, Integer> getAllAppIdVersions() {
        HashMap<String, Integer> appVersions = new HashMap<>();

        PackageManager packageManager = SingletonsKt.getPackageManager();
        List<ApplicationInfo> applicationInfos =
                packageManager.getInstalledApplications(0);
        for (ApplicationInfo applicationInfo : applicationInfos) {
            int versionCode;
            String packageName = applicationInfo.packageName;
            try {
                versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionCode = 0;
            }
            appVersions.put(packageName, versionCode);
        }
        return appVersions;
    }

    /**
     * Delegates directly to DeviceUidHelper.
     */
    public static String getDeviceUid() {
        return DeviceUidHelper.INSTANCE.getDeviceUid();
    }
}

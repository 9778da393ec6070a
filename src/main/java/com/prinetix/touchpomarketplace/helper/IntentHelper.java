package com.prinetix.touchpomarketplace.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.prinetix.touchpomarketplace.extension.StringExtensionsKt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import static com.prinetix.touchpomarketplace.SingletonsKt.getPackageName;

/**
 * Helper functions for {@link Intent} creations and processing.
 */
public abstract class IntentHelper {

    /**
     * SOURCE retention: these are plain int constants, and the annotation does not exist at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImplicitIntentType {
        int SERVICE = 1;
        int ACTIVITY = 2;
    }

    /**
     * Creates explicit {@link Intent} from implicit one.
     *
     * @param context    application/activity context
     * @param implicit   implicit {@link Intent}, prepared for the call
     * @param intentType type of the service: activity or {@link android.app.Service}. Use {@link ImplicitIntentType} for this.
     * @return explicit {@link Intent}, or null if there is not exactly one handler on this device
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicit, int intentType) {
        // Returns null when there are zero or several handlers, or when intentType is neither
        // constant.
        final PackageManager packageManager = context.getPackageManager();

        // Retrieve all services/activities that can handle the intent.
        final List<ResolveInfo> resolveInfoList;
        switch (intentType) {
            case ImplicitIntentType.ACTIVITY:
                resolveInfoList = packageManager.queryIntentActivities(implicit, 0);
                break;
            case ImplicitIntentType.SERVICE:
                resolveInfoList = packageManager.queryIntentServices(implicit, 0);
                break;
            default:
                resolveInfoList = null;
                break;
        }

        if (resolveInfoList == null || resolveInfoList.size() != 1) {
            // No handler or multiple handlers
            return null;
        }

        // Get component info and create ComponentName
        final ResolveInfo resolveInfo = resolveInfoList.get(0);
        ComponentName component = null;
        switch (intentType) {
            case ImplicitIntentType.SERVICE:
                final String packageName = resolveInfo.serviceInfo.packageName;
                final String className = resolveInfo.serviceInfo.name;
                component = new ComponentName(packageName, className);
                break;
            case ImplicitIntentType.ACTIVITY:
                final String activityPackageName = resolveInfo.activityInfo.packageName;
                final String activityClassName = resolveInfo.activityInfo.name;
                component = new ComponentName(activityPackageName, activityClassName);
                break;
            default:
                break;
        }

        // Create a new intent. Use the old one for extras and such reuse
        final Intent result = new Intent(implicit);

        // Set the component to be explicit
        result.setComponent(component);

        return result;
    }

    /**
     * Create new {@link Intent} and turn it into explicit one if the system requires it
     *
     * @param context    {@link android.app.Activity} or {@link android.app.Service} context
     * @param clazz      {@link Class} of a {@link android.app.Service} or {@link android.app.Activity} which should receive the intent
     * @param intentType type of the service: activity or {@link android.app.Service}. Use {@link ImplicitIntentType} for this.
     */
    public static Intent createSafeImplicitIntent(Context context, Class<?> clazz, int intentType) {
        // From Lollipop the intent is resolved through the package manager and can be null when
        // not exactly one handler matches. Callers must check for null.
        final Intent intent = new Intent(context, clazz);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? intent :
                createExplicitFromImplicitIntent(context, intent, intentType);
    }

    public static void startDefaultActivityForPackage(
            Context context,
            String targetPackage
    ) {
        final PackageManager packageManager = context.getPackageManager();
        // Does nothing when the package has no launch intent or is not installed.
        final Intent apkIntent = packageManager.getLaunchIntentForPackage(targetPackage);
        if (apkIntent != null) {
            context.startActivity(apkIntent);
        }
    }

    /**
     * Create and return the {@link Intent} to open "Draw over other apps" prompt
     */
    public static Intent drawOverIntent() {
        // Targets this app's own package, so the overlay prompt concerns this app.
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, StringExtensionsKt.toPackageUri(getPackageName()));
    }

    /**
     * Intent to the settings screen where installing from unknown sources can be allowed
     */
    public static Intent requestInstallIntent() {
        // Uses the fixed package string rather than getPackageName(), unlike drawOverIntent.
        // Before O, the security settings screen holds the global unknown-sources switch.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, StringExtensionsKt.toPackageUri("com.prinetix.touchpomarketplace")) :
                new Intent(Settings.ACTION_SECURITY_SETTINGS);
    }

    public static Intent applicationSettingsIntent() {
        // Opens this app's details screen, where the user can grant permissions manually.
        return new Intent()
                .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(StringExtensionsKt.toPackageUri(getPackageName()));
    }
}

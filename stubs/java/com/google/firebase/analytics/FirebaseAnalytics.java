// A stand-in for the analytics service's client, written from the app's callers. The service is
// not rebuilt: what would be sent is written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * One instance per application (a new one for each application object, as in a new process).
 * Collection is on until turned off; while off, user properties and events are dropped.
 */
public class FirebaseAnalytics {
    private static final String TAG = "Analytics";

    private static FirebaseAnalytics sInstance;

    private final Context mApplication;
    private volatile boolean mCollectionEnabled = true;

    private FirebaseAnalytics(Context application) {
        mApplication = application;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseAnalytics(application);
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void setUserProperty(String name, String value) {
        if (mCollectionEnabled) {
            Log.i(TAG, "User property " + name + " = " + value);
        }
    }

    public void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) {
            Log.i(TAG, "Event " + name + " " + params);
        }
    }
}

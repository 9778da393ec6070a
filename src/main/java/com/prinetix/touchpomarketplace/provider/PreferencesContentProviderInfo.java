/*
 * Builds the content URI of the global preferences provider by joining its authority and the
 * preferences path.
 */
package com.prinetix.touchpomarketplace.provider;

import android.net.Uri;

public class PreferencesContentProviderInfo {
    private static final String NAME = "preferences";
    private static final String AUTHORITY = "com.prinetix.provider.global.preferences";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
}

// A stand-in for the ORM library's content provider, written from the app's callers: only its
// Uri scheme, which saves and deletes notify and the app observes.
package com.activeandroid.content;

import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class ContentProvider {
    private ContentProvider() {
    }

    /**
     * content://&lt;package name&gt;/&lt;table&gt;, with /&lt;id&gt; for one row.
     */
    public static Uri createUri(Class<? extends Model> type, Long id) {
        Uri.Builder builder = new Uri.Builder().scheme("content")
                .authority(ActiveAndroid.getContext().getPackageName())
                .appendPath(TableInfo.of(type).name);
        if (id != null) builder.appendPath(id.toString());
        return builder.build();
    }
}

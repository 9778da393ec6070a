/*
 * Shows toasts from any thread by posting them to a handler on the main looper. The
 * string-resource overload resolves the text with the application context on the calling thread,
 * then posts the text.
 */
package com.prinetix.touchpomarketplace.helper;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.prinetix.touchpomarketplace.SingletonsKt;

public abstract class ContextHelper {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void showToast(@StringRes final int str, final int length) {
        showToast(SingletonsKt.getAppContext().getString(str), length);
    }

    public static void showToast(final String str, final int length) {
        sHandler.post(() -> Toast.makeText(SingletonsKt.getAppContext(), str, length).show());
    }
}

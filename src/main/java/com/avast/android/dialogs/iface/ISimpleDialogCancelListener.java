package com.avast.android.dialogs.iface;

import android.os.Bundle;

/**
 * Called when a dialog is cancelled by back or a touch outside, not when a button closes it.
 */
public interface ISimpleDialogCancelListener {
    void onCancelled(int requestCode, Bundle data);
}

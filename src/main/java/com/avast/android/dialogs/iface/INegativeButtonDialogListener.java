package com.avast.android.dialogs.iface;

import android.os.Bundle;

/**
 * Called when the negative button of a dialog is pressed. data is the Bundle given to the dialog's
 * builder, or null.
 */
public interface INegativeButtonDialogListener {
    void onNegativeButtonClicked(int requestCode, Bundle data);
}

package com.avast.android.dialogs.iface;

import android.os.Bundle;

/**
 * Called when the neutral button of a dialog is pressed. data is the Bundle given to the dialog's
 * builder, or null.
 */
public interface INeutralButtonDialogListener {
    void onNeutralButtonClicked(int requestCode, Bundle data);
}

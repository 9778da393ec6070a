/*
 * Callback delivering a request code, the entered number and an extra bundle.
 */
package com.avast.android.dialogs.iface;

import android.os.Bundle;

public interface INumberPositiveButtonDialogListener {
    void onPositiveEditTextButtonClicked(int requestCode, int inputNumber, Bundle extraBundle);
}

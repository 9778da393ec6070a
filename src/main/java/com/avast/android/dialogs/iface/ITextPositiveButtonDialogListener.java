/*
 * Callback for a positive button, passing the request code, entered text and an extra bundle.
 */
package com.avast.android.dialogs.iface;

import android.os.Bundle;

public interface ITextPositiveButtonDialogListener {
    void onPositiveEditTextButtonClicked(int requestCode, CharSequence inputText, Bundle extraBundle);
}

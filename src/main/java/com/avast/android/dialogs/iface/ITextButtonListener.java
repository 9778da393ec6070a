/*
 * Merges the text positive, neutral and negative button callbacks into one listener type.
 */
package com.avast.android.dialogs.iface;

public interface ITextButtonListener extends ITextPositiveButtonDialogListener, INeutralButtonDialogListener, INegativeButtonDialogListener {

}

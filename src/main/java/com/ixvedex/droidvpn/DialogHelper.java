/*
 * Builds and shows a titled message dialog whose only OK button has no click handler, so pressing
 * it simply dismisses the dialog; the dialog is returned so the caller can dismiss it later.
 */
package com.ixvedex.droidvpn;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Small dialogs shown by the screens.
 */
public class DialogHelper {

    /**
     * A message with an OK button; a dialog that is not cancelable closes only through OK.
     */
    public static AlertDialog showAlertDialog(Context context, String title, String message, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        return dialog;
    }
}

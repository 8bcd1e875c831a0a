/*
 * Helpers for the progress dialog shown during the login chain; a null dialog is left alone.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

import android.app.ProgressDialog;
import android.content.DialogInterface;

public class ProgressUtil {

    public static void dismiss(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void setText(ProgressDialog dialog, String title, String message,
            DialogInterface.OnCancelListener onCancel) {
        if (dialog != null) {
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setOnCancelListener(onCancel);
        }
    }
}

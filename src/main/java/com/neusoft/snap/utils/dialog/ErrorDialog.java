package com.neusoft.snap.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Tells the user that something cannot be done, in an alert with one button that closes it.
 */
public class ErrorDialog {

    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}

// Stand-in for the app updater's AppDialog: shows one AlertDialog built from an AppDialogConfig.
package com.king.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class AppDialog {
    private static Dialog dialog;

    public static void showDialog(Context context, AppDialogConfig config) {
        dismissDialog();
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(config.title)
                .setMessage(config.content)
                .setNegativeButton("取消", null)
                .setPositiveButton(config.ok, null)
                .create();
        dialog = alert;
        alert.show();
        // Set on the button itself so that OK leaves the dialog open until the caller dismisses it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(config.onClickOk);
    }

    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}

/*
 * Shows a titled message with a single OK button and, optionally, runs a callback once the dialog
 * is dismissed; the exit variant uses that callback to finish the activity.
 */
package com.sollavan.android.cobo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sollavan.android.cobo.R;

/**
 * Alert dialogs with one OK button.
 */
public class AlertUtil {

    public interface Callback {
        void onSuccess();
    }

    public static void showAlert(Context context, String title, String message) {
        showAlert(context, title, message, null);
    }

    /**
     * callback, when given, runs once the alert is closed.
     */
    public static void showAlert(Context context, String title, String message, final Callback callback) {
        // A finishing activity can no longer show a window, so the alert is dropped and its
        // callback never runs.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // The OK button has no click handler of its own: tapping it just dismisses the dialog,
        // which reaches the dismiss listener below.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        // The callback hangs on dismissal rather than on the button, so closing with back or a tap
        // outside also runs it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
        dialog.show();
    }

    /**
     * The activity finishes once the alert is closed.
     */
    public static void showAlertWithActivityExit(final Activity activity, String title, String message) {
        showAlert(activity, title, message, new Callback() {
            @Override
            public void onSuccess() {
                activity.finish();
            }
        });
    }
}

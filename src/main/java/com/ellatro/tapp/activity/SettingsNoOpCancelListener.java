/*
 * Cancel handler for settings dialogs whose onCancel is empty, so cancelling only closes the
 * dialog.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class SettingsNoOpCancelListener implements DialogInterface.OnCancelListener {
    final SettingsActivity activity;

    SettingsNoOpCancelListener(SettingsActivity input) {
        activity = input;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}

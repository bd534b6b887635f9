/*
 * Dismiss handler for settings dialogs whose onDismiss is empty, so closing a dialog triggers
 * nothing further.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class SettingsNoOpDismissListener implements DialogInterface.OnDismissListener {
    final SettingsActivity activity;

    SettingsNoOpDismissListener(SettingsActivity input) {
        activity = input;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}

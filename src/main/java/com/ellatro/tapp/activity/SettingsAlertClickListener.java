/*
 * Click handler for a settings-screen alert with an empty onClick, leaving only the dialog's
 * default behavior.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class SettingsAlertClickListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    SettingsAlertClickListener(SettingsActivity input) {
        activity = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

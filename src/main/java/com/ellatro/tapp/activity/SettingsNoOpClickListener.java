/*
 * Click handler for settings dialog buttons whose onClick is empty, leaving only the dialog's
 * default behavior.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class SettingsNoOpClickListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    SettingsNoOpClickListener(SettingsActivity input) {
        activity = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

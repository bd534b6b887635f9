/*
 * View click handler that dismisses the dialog passed in at construction.
 */
package com.ellatro.tapp.activity;

import android.app.Dialog;
import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
    final SettingsActivity settingsActivity;

    final Dialog dialog;

    DismissDialogClickListener(SettingsActivity settings, Dialog dialogInput) {
        settingsActivity = settings;
        dialog = dialogInput;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

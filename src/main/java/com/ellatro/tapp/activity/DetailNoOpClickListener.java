/*
 * Click handler for detail-screen dialogs with an empty onClick, leaving the dialog's default
 * behavior.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class DetailNoOpClickListener implements DialogInterface.OnClickListener {
    final DetailActivity activity;

    DetailNoOpClickListener(DetailActivity input) {
        activity = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

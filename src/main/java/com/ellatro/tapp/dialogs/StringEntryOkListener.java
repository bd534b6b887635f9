/*
 * Ok button of the input-error popup: releases the orientation lock taken by
 * StringEntryClickListener, while currentDialog is left unchanged.
 */
package com.ellatro.tapp.dialogs;

import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;

class StringEntryOkListener implements DialogInterface.OnClickListener {

    private StringEntryClickListener parent;

    StringEntryOkListener(StringEntryClickListener paramParent) {
        parent = paramParent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        OrientationLock.unlockOrientation(parent.activity);
    }
}

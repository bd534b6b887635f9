/*
 * When the selection-error popup from EnumItemClickListener is cancelled, drops it as the owner's
 * current dialog and releases the orientation lock that was taken before it was shown.
 */
package com.ellatro.tapp.dialogs;

import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;

class EnumCancelListener implements DialogInterface.OnCancelListener {

    private EnumItemClickListener parent;

    EnumCancelListener(EnumItemClickListener paramParent) {
        parent = paramParent;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        parent.owner.currentDialog = null;
        OrientationLock.unlockOrientation(parent.activity);
    }
}

/*
 * When a confirmation dialog is dismissed, releases the orientation lock on the stored activity.
 * It also dismisses whatever dialog the owning ApprovalDialogs holds in currentDialog, if there is
 * one.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;

class ConfirmDismissListener implements DialogInterface.OnDismissListener {

    private ApprovalDialogs owner;
    private Activity activity;

    ConfirmDismissListener(ApprovalDialogs paramOwner, Activity paramActivity) {
        super();

        owner = paramOwner;
        activity = paramActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        OrientationLock.unlockOrientation(this.activity);
        // A null currentDialog means no other dialog is tracked.
        if (owner.currentDialog != null) {
            owner.currentDialog.dismiss();
        }
    }
}

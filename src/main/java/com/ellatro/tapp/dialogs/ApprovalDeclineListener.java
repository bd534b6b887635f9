/*
 * Click handler for the decline button of an approval dialog. It closes the dialog, then sends a
 * negative answer with no approval data to the card. On an IOException it asks the owning
 * ApprovalDialogs to show an error for that card's id.
 */
package com.ellatro.tapp.dialogs;

import android.app.Dialog;
import android.view.View;

import com.ellatro.virtualcard.VirtualCard;

import java.io.IOException;

class ApprovalDeclineListener implements View.OnClickListener {

    private ApprovalDialogs owner;
    private Dialog dialog;
    private VirtualCard card;

    ApprovalDeclineListener(ApprovalDialogs paramOwner, Dialog paramDialog, VirtualCard paramCard) {
        super();

        owner = paramOwner;
        dialog = paramDialog;
        card = paramCard;
    }

    @Override
    public void onClick(View view) {
        // The dialog is closed first, so a failed send is reported in a separate message.
        dialog.dismiss();
        try {
            card.messageApproval(false, null);
        } catch (IOException e) {
            owner.showMessage(dialog.getOwnerActivity(), card.getVirtualCardId(), "Your answer could not be sent to the card");
        }
    }
}

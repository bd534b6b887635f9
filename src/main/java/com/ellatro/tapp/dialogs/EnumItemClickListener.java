/*
 * Handles a tap in the list of choices in an approval dialog. The chosen string is set as the
 * answer on the enum data. If that throws an IOException, an error popup is shown, the approval
 * dialog stays open and nothing is sent. On success the dialog closes and a positive answer with
 * the approval data goes to the card. A failed send is reported through the owner's showMessage.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.ellatro.cardemu.OrientationLock;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;

import java.io.IOException;

class EnumItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Package-private so EnumCancelListener can clear the owner's currentDialog.
     */
    ApprovalDialogs owner;
    /**
     * Held as Object and cast to ApprovalData.Enum on each tap, so any other type throws a
     * ClassCastException.
     */
    private Object enumData;
    private Dialog dialog;
    private VirtualCard card;
    private ApprovalData approval;
    Activity activity;

    EnumItemClickListener(ApprovalDialogs paramOwner, Object paramEnumData, Dialog paramDialog, VirtualCard paramCard, ApprovalData paramApproval, Activity paramActivity) {
        super();

        owner = paramOwner;
        enumData = paramEnumData;
        dialog = paramDialog;
        card = paramCard;
        approval = paramApproval;
        activity = paramActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        String item = (String) adapter.getItemAtPosition(pos);
        try {
            ((ApprovalData.Enum) enumData).setAnswer(item);
            dialog.dismiss();
        } catch (IOException e) {
            AlertDialog.Builder popUp = new AlertDialog.Builder(activity);
            popUp.setOnCancelListener(new EnumCancelListener(EnumItemClickListener.this));
            popUp.setCancelable(true);
            popUp.setPositiveButton("Ok", new EnumOkListener(EnumItemClickListener.this));

            // EnumOkListener or EnumCancelListener releases this lock when the popup closes.
            OrientationLock.lockOrientation(activity);
            popUp.setTitle("Selection does not match list");

            // Kept in currentDialog so the dismiss listeners can close it later.
            owner.currentDialog = popUp.create();
            owner.currentDialog.show();
            // Returning here means an answer that was rejected is never sent to the card.
            return;
        }
        try {
            card.messageApproval(true, approval);
        } catch (IOException e) {
            owner.showMessage(activity, card.getVirtualCardId(), "Your answer could not be sent to the card");
        }
    }
}

/*
 * Handles the submit button of an approval dialog that takes free text. The typed text is set as
 * the answer on the string data. If that throws an IOException, the field is cleared and a popup
 * explains which rule was broken; the approval dialog stays open and nothing is sent. On success
 * the dialog closes and a positive answer with the approval data goes to the card. A failed send
 * is reported through the owner's showMessage.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ellatro.cardemu.OrientationLock;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;

import java.io.IOException;

class StringEntryClickListener implements View.OnClickListener {

    /**
     * owner and activity are package-private so the popup's Ok and cancel listeners can reach
     * them.
     */
    ApprovalDialogs owner;
    /**
     * Held as Object and cast to ApprovalData.StringData wherever it is used.
     */
    private Object stringData;
    private EditText stringInput;
    private Dialog dialog;
    private VirtualCard card;
    private ApprovalData approval;
    Activity activity;

    StringEntryClickListener(ApprovalDialogs paramOwner, Object paramStringData, EditText paramStringInput, Dialog paramDialog, VirtualCard paramCard, ApprovalData paramApproval, Activity paramActivity) {
        super();

        owner = paramOwner;
        stringData = paramStringData;
        stringInput = paramStringInput;
        dialog = paramDialog;
        card = paramCard;
        approval = paramApproval;
        activity = paramActivity;
    }

    @Override
    public void onClick(View view) {
        try {
            ((ApprovalData.StringData) stringData).setAnswer(stringInput.getText().toString());
            dialog.dismiss();
        } catch (IOException e) {
            // The rejected text is cleared so the user can type a new answer.
            stringInput.setText("");
            AlertDialog.Builder popUp = new AlertDialog.Builder(activity);
            popUp.setOnCancelListener(new StringEntryCancelListener(StringEntryClickListener.this));
            popUp.setCancelable(true);
            popUp.setPositiveButton("Ok", new StringEntryOkListener(StringEntryClickListener.this));

            // StringEntryOkListener or StringEntryCancelListener releases this lock when the popup
            // closes.
            OrientationLock.lockOrientation(activity);
            // The exception message chooses the popup text. "TOO_SHORT" and "TOO_LONG" produce a
            // length message; any other message produces a character-set message.
            if (e.getMessage().equals("TOO_SHORT") || e.getMessage().equals("TOO_LONG")) {
                int minLen = ((ApprovalData.StringData) stringData).getMinLen();
                int maxLen = ((ApprovalData.StringData) stringData).getMaxLen();
                // Equal bounds give one message for both errors. For example, with minLen and
                // maxLen both 6, either error reads "Must enter exactly 6 characters".
                if (minLen == maxLen) {
                    popUp.setTitle("Must enter exactly " + minLen + " characters");
                } else if (e.getMessage().equals("TOO_SHORT")) {
                    popUp.setTitle("Must enter at least " + minLen + " characters");
                } else if (e.getMessage().equals("TOO_LONG")) {
                    popUp.setTitle("Must enter at most " + maxLen + " characters");
                }
            } else {
                // Any type other than ALPHA or ALPHA_NUMERIC falls through to the digits-only
                // message.
                int type = ((ApprovalData.StringData) stringData).getType();
                if (type == ApprovalData.StringData.ALPHA) {
                    popUp.setTitle("Must enter a-z or A-Z only");
                } else if (type == ApprovalData.StringData.ALPHA_NUMERIC) {
                    popUp.setTitle("Must enter a-z, A-Z, or 0-9 only");
                } else {
                    popUp.setTitle("Must enter 0-9 only");
                }
            }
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

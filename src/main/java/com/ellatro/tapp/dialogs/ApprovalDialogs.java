/*
 * Builds the card dialogs: a yes/no approval, a plain message, and an approval request whose form
 * depends on the payload class inside ApprovalData. Each method locks the activity's orientation
 * before showing a dialog. A listener releases that lock when the user answers or the dialog
 * closes. Answers travel back to the VirtualCard through listener objects that keep this instance
 * as owner, so they can call showMessage to report a send that failed with IOException.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ellatro.cardemu.OrientationLock;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;
import com.tapp.R;

public class ApprovalDialogs 
{
	/**
	 * Package-visible; showApprovalRequest sets it to null before it shows a string or enum
	 * prompt.
	 */
	AlertDialog currentDialog;
	
	/**
	 * The dialog is not cancelable, so it closes only through Yes or No. Their listeners send the
	 * answer to vc and then unlock in a finally block.
	 */
	public AlertDialog showApprovalMessage(Activity a, String title, String message, VirtualCard vc)
	{
		ApprovalYesListener yes = new ApprovalYesListener(this, vc, a);
		ApprovalNoListener no = new ApprovalNoListener(this, vc, a);
		
		AlertDialog.Builder b = new AlertDialog.Builder(a);
		b.setOnCancelListener(new MessageCancelListener(this, a));
		b.setMessage(message);
		b.setTitle("Card Message");
		b.setPositiveButton("Yes", yes);
		b.setNegativeButton("No", no);
		b.setCancelable(false);

		// Locking is skipped for a null activity, and the listeners of this dialog check for null
		// the same way before unlocking.
		if (a != null) {
			OrientationLock.lockOrientation(a);
		}
		AlertDialog dialog = b.create();
		dialog.show();
		return dialog;
	}

	/**
	 * This dialog is cancellable; closing it, with OK or by backing out, goes to
	 * ApprovalCancelListener, which releases the orientation lock.
	 */
	public Dialog showMessage(Activity a, String title, String message)
	{
		
		AlertDialog.Builder b = new AlertDialog.Builder(a);
		b.setOnDismissListener(new ApprovalCancelListener(this, a));
		b.setMessage(message);
		b.setTitle("Card Message");
		b.setPositiveButton("OK", null);
		b.setCancelable(true);

		if (a != null) {
			OrientationLock.lockOrientation(a);
		}
		Dialog d = b.create();
		d.show();
		
		return d;
	}

	/**
	 * Picks the form by the exact runtime class of getApprovalData(), so a subclass of StringData,
	 * Enum or TrueFalse matches no branch. For any other class nothing is shown or locked, and
	 * null is returned.
	 */
	public Dialog showApprovalRequest(Activity a, String title, String message, VirtualCard vc, ApprovalData approvalData) {
		
		Object data = approvalData.getApprovalData();
		Dialog prompt = null;
		
		if ((data.getClass().equals(ApprovalData.StringData.class))){
			prompt = new Dialog(a);   
		    LayoutInflater inflater = LayoutInflater.from(a);
		    View promptView = inflater.inflate(R.layout.getstringlayout, null);
			// Kept so StringEntryClickListener can read the typed text when Confirm is pressed.
			EditText stringData = (EditText)promptView.findViewById(R.id.stringdata);
			// type 3 asks for numeric input
			if (((ApprovalData.StringData)data).getType()==ApprovalData.StringData.NUMERIC)
				stringData.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		    prompt.setTitle(message);
		    prompt.setContentView(promptView);
		    // With back and outside touches disabled, only the layout's own positive and negative
		    // buttons close this prompt.
		    prompt.setCancelable(false);
		    prompt.setCanceledOnTouchOutside(false);

		    prompt.setOnDismissListener(new ConfirmDismissListener(this, a));
		   
		    OrientationLock.lockOrientation(a);
		    currentDialog = null;
		    prompt.show();

		    // The buttons come from the inflated layout and are looked up through the dialog after
		    // show().
		    Button confirm = (Button)prompt.findViewById(R.id.positiveButton);
			confirm.setOnClickListener(new StringEntryClickListener(this, data, stringData, prompt, vc, approvalData, a));

		    Button cancel = (Button)prompt.findViewById(R.id.negativeButton);
		    cancel.setOnClickListener(new ApprovalDeclineListener(this, prompt, vc));
		} else if ((data.getClass().equals(ApprovalData.Enum.class))) {
			prompt = new Dialog(a);   
		    LayoutInflater inflater = LayoutInflater.from(a);
		    View promptView = inflater.inflate(R.layout.getenumlayout, null);
		    prompt.setTitle(message);
		    prompt.setContentView(promptView);
		    prompt.setCancelable(false);
		    prompt.setCanceledOnTouchOutside(false);

		    prompt.setOnDismissListener(new ApprovalDismissListener(this, a));
		   
		    OrientationLock.lockOrientation(a);
		    currentDialog = null;
		    prompt.show();

		    ListView enumData = (ListView)prompt.findViewById(R.id.enumdata);
		    // Each option string is one row of the platform's simple_list_item_1 layout; a tap
		    // hands the chosen row to EnumItemClickListener.
		    enumData.setAdapter(new ArrayAdapter(a, android.R.layout.simple_list_item_1, ((ApprovalData.Enum)data).getOptions()));
		    enumData.setOnItemClickListener(new EnumItemClickListener(this, data, prompt, vc, approvalData, a));
		    
		    
		}else if ((data.getClass().equals(ApprovalData.TrueFalse.class))) {
			// Here the message shows as the dialog's message rather than its title, and the button
			// labels come from the TrueFalse data.
			TrueFalseYesListener yes = new TrueFalseYesListener(this, a, data, vc, approvalData);
			TrueFalseNoListener no = new TrueFalseNoListener(this, a, vc, approvalData);
			
			AlertDialog.Builder b = new AlertDialog.Builder(a);
			b.setOnCancelListener(new TrueFalseCancelListener(this, a, vc));
			b.setMessage(message);
			b.setTitle("Card Message");
			b.setPositiveButton(((ApprovalData.TrueFalse)data).getTrueName(), yes);
			b.setNegativeButton(((ApprovalData.TrueFalse)data).getFalseName(), no);
			b.setCancelable(false);
	
			OrientationLock.lockOrientation(a);
			prompt = b.create();
			prompt.show();
			return prompt;
		}
		return prompt;
		
	}
}

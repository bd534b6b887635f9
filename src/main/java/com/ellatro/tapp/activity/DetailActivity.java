/*
 * Shows the details of one card, passed as a serialized Card in the "card" extra and matched with
 * its art and its emulated entry in CardRegistry, and handles redeeming, deleting and balance
 * updates for it. Redeeming goes straight to RedemptionActivity, or, when activateOn is "pin",
 * through a PIN prompt that answers through onPinVerified, onPinRejected or onNoPinSet. onNoPinSet
 * sends a SetPin request, and its outcome comes back through onTokenReady or onTokenError. The
 * launch intent's extras bundle is handed to the request task and to the callback registration,
 * and it carries "redeemCard" through the PIN flow.
 */
package com.ellatro.tapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellatro.cardemu.ApiRequest;
import com.ellatro.cardemu.CardEmu;
import com.ellatro.cardemu.CardEmuItem;
import com.ellatro.cardemu.CardQueryTask;
import com.ellatro.cardemu.CardTokenCallback;
import com.ellatro.tapp.dialogs.PinEntryDialogs;
import com.ellatro.tapp.helpers.Feedback;
import com.ellatro.tapp.helpers.PinCallback;
import com.ellatro.tapp.helpers.PinPrompt;
import com.ellatro.tapp.models.Card;
import com.ellatro.tapp.models.CardArt;
import com.ellatro.tapp.models.CardRegistry;
import com.tapp.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity implements CardTokenCallback, PinCallback {

	/**
	 * Read from the launch intent in onCreate; after a successful SetPin, onTokenReady opens
	 * redemption for this id.
	 */
	private String redeemCardId = null;
	CardEmuItem cardEntry;
	Card card;
	private CardArt cardDetails;
	/**
	 * Extras of the launch intent; the PIN callbacks set or clear its "redeemCard" entry, and it
	 * goes with each request and each callback registration.
	 */
	Bundle extras;

	@Override
	public void onPinVerified()
	{
		// A verified PIN clears the pending redeemCard and opens redemption for this card at once.
		if(extras != null)
		{
			extras.putString("redeemCard", null);
		}
		Intent myIntent = new Intent(DetailActivity.this, RedemptionActivity.class);
		myIntent.putExtra("card", card.getCardId());
		startActivity(myIntent);
	}

	@Override
	public void onPinRejected()
	{
		if(extras != null)
		{
			extras.putString("redeemCard", null);
		}
	}

	@Override
	public void onNoPinSet()
	{
		// With no PIN set yet, the card id is stored as redeemCard and a SetPin request is run
		// with the PIN entry dialogs; the empty IOException array only fills the execute
		// arguments.
		if(extras != null)
		{
			extras.putString("redeemCard", card.getCardId()+"");
		}
		JSONObject request = new JSONObject();
		try {
			request.put("command", "SetPin");
		} catch (JSONException e) {}

		(new CardQueryTask(DetailActivity.this, extras, DetailActivity.this, new PinEntryDialogs(), "Updating Pin", "Updating Pin", new ApiRequest(request))).execute(new IOException[0]);
	}

	@Override
	public void onTokenReady(ApiRequest request)
	{
		// A successful SetPin opens redemption for redeemCardId, the value taken in onCreate. A
		// successful DisableCard removes the card from the registry and closes this screen.
		if(request != null)
		{
			String command = null;
			try {
				command = (String)request.getRequestData().get("command");
			} catch (JSONException e) {

			}

			if(command != null && command.equals("SetPin"))
			{
				if(redeemCardId != null)
				{
					Intent myIntent = new Intent(DetailActivity.this, RedemptionActivity.class);
					myIntent.putExtra("card", Integer.parseInt(redeemCardId));
					startActivity(myIntent);
				}
			}
			else if(command != null && command.equals("DisableCard"))
			{
				CardRegistry.removeCard(card.getCardId());
				finish();
			}
		}
	}

	@Override
	public void onTokenError(IOException e, ApiRequest request)
	{
		// Example: a DisableCard failure whose message is not in the list shows "Delete Card
		// Error". "BAD_CONNECTION" on either command skips that dialog and shows only "Connection
		// Error" below.
		if(request != null)
		{
			JSONObject reqData = request.getRequestData();
			String command = null;
			try {
				command = (String)reqData.get("command");
			} catch (JSONException ex) {

			}

			if(command != null && command.equals("SetPin"))
			{
				// A null message, one of these four codes or a connection failure (reported below)
				// shows no dialog.
				if(e.getMessage() != null && !e.getMessage().equals("BAD_CREDENTIAL") && !e.getMessage().equals("BAD_CONSUMER") && !e.getMessage().equals("BAD_PARAM") && !e.getMessage().equals("NO_PIN") && !e.getMessage().equals("BAD_CONNECTION"))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("Set Pin Error");
					alert.setMessage("Problem Setting Pin").setCancelable(true).setPositiveButton("Ok", new DetailOkClickListener(this));
				    alert.create().show();
				}
			}
			else if(command != null && command.equals("DisableCard"))
			{
				if(e.getMessage() != null && !e.getMessage().equals("BAD_CREDENTIAL") && !e.getMessage().equals("BAD_CONSUMER") && !e.getMessage().equals("BAD_PARAM") && !e.getMessage().equals("NO_PIN") && !e.getMessage().equals("BAD_CONNECTION"))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("Delete Card Error");
					alert.setMessage("No Card Existed").setCancelable(true).setPositiveButton("Ok", new DetailNeutralClickListener(this));
				    alert.create().show();
				}
			}
			// This is checked apart from the command; the dialogs above leave this failure to it.
			if(e.getMessage() != null && e.getMessage().equals("BAD_CONNECTION"))
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setOnCancelListener(new DetailCancelListener(this));
				alert.setMessage("Could not make a connection");
				alert.setTitle("Connection Error");
				alert.setCancelable(true);
				alert.setPositiveButton("Ok", new DetailDismissClickListener(this));
			    alert.create().show();
			}
		}
	}

	public void deleteCardClicked(View view)
	{
		Feedback.log("Delete Card");
	}

	public void fbLikeLinkClicked(View view)
	{
		Feedback.log("FB Like Link");
	}

	public void howToRedeemClicked(View view)
	{
		Feedback.log("How to Redeem");
	}

	public void marketingClicked(View view)
	{
		Feedback.log("Marketing");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras();
		setContentView(R.layout.card_info);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The "card" extra must be present and the registry must hold art for its id, since both
		// are used below without a null check.
		card = (Card) getIntent().getSerializableExtra("card");
		cardDetails = CardRegistry.findArt(card.getCardId());
		cardEntry = CardRegistry.findEmuCard(card.getCardId());

		ImageView cardFrontImage = (ImageView)findViewById(R.id.cardFrontCoverImage);
		// Any background from the layout is cleared first, so a card with no front cover shows
		// none.
		cardFrontImage.setBackgroundDrawable(null);
		if(cardDetails.getFrontCover() != null)
		{
			cardFrontImage.setBackgroundDrawable(cardDetails.getFrontCover());
		}

		ImageView cardBackImage = (ImageView)findViewById(R.id.merchantIcon);
		if(cardDetails.getBackCover() != null)
		{
			cardBackImage.setBackgroundDrawable(cardDetails.getBackCover());
		}

		TextView cardName = (TextView)findViewById(R.id.merchantName);
		cardName.setText(card.getName());

		TextView cardBalance = (TextView)findViewById(R.id.cardBalance);
		cardBalance.setText(card.getBalanceText());

		// With no update balance URL, the button and its divider are hidden; CardListActivity uses
		// the same check before its delayed refresh.
		if(card.getUpdateBalanceUrl() == null || card.getUpdateBalanceUrl().length() == 0)
		{
			Button updateBalanceButton = (Button)findViewById(R.id.updateBalanceButton);
			updateBalanceButton.setVisibility(View.GONE);

			ImageView divider = (ImageView)findViewById(R.id.cardExpDivider);
			divider.setVisibility(View.GONE);
		}

		// This field holds the formatted expiration that CardListActivity stores in it.
		if(card.getCardNumber() != null && card.getCardNumber().length() > 0)
		{
			TextView cardExp = (TextView)findViewById(R.id.cardExp);
			cardExp.setText("Exp: " + card.getCardNumber());
		}

		if(card.getVirtualCardNumber() != null && card.getVirtualCardNumber().length() > 0)
		{
			TextView cardNumber = (TextView)findViewById(R.id.cardNumber);
			cardNumber.setText("#: " + card.getVirtualCardNumber());
		}

		if(getIntent().getExtras() != null)
		{
			redeemCardId = getIntent().getExtras().getString("redeemCard", null);
			getIntent().removeExtra("redeemCard");
		}
		// Passing the launch intent through onNewIntent makes the callback registration run for
		// the first intent as well as for later ones.
		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.card_info_menu, menu);
		return true;
	}

	@Override
	 public void onNewIntent(Intent intent)
	 {
		super.onNewIntent(intent);
		try {
			// A failure to register the callback is ignored.
			CardEmu.setCallbackFromActivity(this, extras, intent);
		} catch (IOException e) {}
	 }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = true;
		int id = item.getItemId();
		switch(id)
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_delete_card:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setTitle("Delete Card");
		    // The dialog cannot be cancelled, so the user has to choose Yes or No.
		    alert.setMessage("Are you sure you want to delete this card?").setCancelable(false)
			    .setPositiveButton("Yes", new DisableCardClickListener(this))
		        .setNegativeButton("No", new DetailNoOpClickListener(this));

		    alert.create().show();
			break;
		default:
			itemSelected = super.onOptionsItemSelected(item);
			break;
		}
		return itemSelected;
	}

	public void redeemClicked(View view)
	{
		// Only the value "pin" routes through the PIN prompt; a missing or other value opens
		// redemption directly.
		String activateOn = PreferenceManager.getDefaultSharedPreferences(CardEmu.getInstance()).getString("activateOn", null);
		if(activateOn != null && activateOn.equals("pin"))
		{
			(new PinPrompt(DetailActivity.this, this)).showPinPrompt();
		}
		else
		{
			Intent myIntent = new Intent(DetailActivity.this, RedemptionActivity.class);
			myIntent.putExtra("card", card.getCardId());
			startActivity(myIntent);
		}
	}

	public void sendUpdateBalanceClicked(View v)
	{
		// The dialog can be cancelled by touching outside it; the fetcher thread is given this
		// dialog.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setMessage("Getting Card Balance");
		dialog.setTitle("Connecting");
		dialog.show();
	    CardBalanceFetcher balanceFetcher = new CardBalanceFetcher(this, dialog);
	    Thread thread = new Thread(balanceFetcher);
	    thread.start();
	}

	public void siteLinkClicked(View view)
	{
		Feedback.log("Site Link");
	}

	public void termsAndConditionsClicked(View view)
	{
		Feedback.log("Terms and Conditions");
	}
}

/*
 * Settings screen where the user picks when the card is activated (on touch, on PIN or always),
 * changes the PIN and opens the account web page. The chosen mode is kept in default shared
 * preferences under activateOn, and the active card id under activeCard. Leaving PIN mode or
 * changing the PIN first asks for the PIN through PinPrompt. The step waiting for that check is
 * held in the action field and carried out in onPinVerified. onNoPinSet instead sends a SetPin
 * request, and onTokenReady repeats the same steps when the token arrives.
 */
package com.ellatro.tapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ellatro.cardemu.ApiRequest;
import com.ellatro.cardemu.CardEmu;
import com.ellatro.cardemu.CardQueryTask;
import com.ellatro.cardemu.CardTokenCallback;
import com.ellatro.tapp.dialogs.PinEntryDialogs;
import com.ellatro.tapp.helpers.PinCallback;
import com.ellatro.tapp.helpers.PinPrompt;
import com.ellatro.tapp.models.CardRegistry;
import com.ellatro.virtualcard.Pin;
import com.tapp.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity implements CardTokenCallback,
		PinCallback {

	/**
	 * The three mode buttons are looked up in onCreate and checked to match the stored mode; they
	 * are null until then.
	 */
	private RadioButton activateOnTouch = null;
	private RadioButton activateOnPin = null;
	private RadioButton activateAlways = null;
	/**
	 * Step to run after the PIN check or token arrives: newPin, activateAlways or activateOnTouch.
	 * It is set from the intent extras in onCreate or by the click handlers.
	 */
	private String action;
	/**
	 * Extras of the launching intent, or a Bundle created in onNoPinSet. Its action entry is
	 * cleared whenever a PIN step ends, and it is passed to CardEmu's auth handling and to the
	 * query task.
	 */
	Bundle extras;
	/**
	 * New PIN waiting to be sent in onTokenReady. It is reset before the set-pin dialog opens, so
	 * a token that arrives without a fresh entry sets no PIN.
	 */
	String pendingPin = null;

	/**
	 * Runs after the PIN prompt accepts the PIN and performs the step saved in action. Only the
	 * copy in extras is cleared; the action field keeps its value, so onTokenReady can still read
	 * it.
	 */
	@Override
	public void onPinVerified() {
		if (extras != null) {
			extras.putString("action", null);
		}

		if (action != null && action.equals("newPin")) {
			// new pin
			pendingPin = null;
			showSetPinDialog();
		} else if (action != null && action.equals("activateAlways")) {
			// activate always
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(CardEmu.getInstance());
			SharedPreferences.Editor editor = pref.edit();
			
			// When there are cards, this activates the card saved as activeCard if it is still
			// registered, otherwise the first emulated card, which then becomes activeCard. An
			// IOException returns before any button or preference change, so the stored mode stays
			// as it was.
			if (CardRegistry.getCards().size() > 0) {
				String activeCardId = pref.getString("activeCard", null);
				if (activeCardId != null && CardRegistry.findEmuCard(Integer.parseInt(activeCardId)) != null) {
					try {
						CardRegistry.findEmuCard(Integer.parseInt(activeCardId))
								.getVirtualCard().activate();
					} catch (IOException e) {
						return;
					}
				} else {
					try {
						CardRegistry.getEmuCards().get(0).getVirtualCard()
								.activate();
						editor.putString("activeCard", CardRegistry.getEmuCards().get(0).getVirtualCard().getVirtualCardId());
					} catch (IOException e) {
						return;
					}
				}
			}
			// Buttons and activateOn change only after activation succeeded, or when there are no
			// cards at all.
			activateAlways.setChecked(true);
			activateOnTouch.setChecked(false);
			activateOnPin.setChecked(false);
			editor.putString("activateOn", "always");
			// commit writes synchronously and also saves any activeCard put above.
			editor.commit();
		} else if (action != null && action.equals("activateOnTouch")) {
			// activate on touch
			activateAlways.setChecked(false);
			activateOnTouch.setChecked(true);
			activateOnPin.setChecked(false);
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(CardEmu.getInstance());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("activateOn", "touch");
			editor.commit();
		}
	}

	/**
	 * Token callback: this activity passes itself as the callback to the query task in onNoPinSet
	 * and to CardEmu.handleAuthIntent. For newPin it stores pendingPin through CardEmu and sends
	 * an IOException to onTokenError; the activation branches repeat onPinVerified's steps.
	 */
	@Override
	public void onTokenReady(ApiRequest request) {
		if (action != null && action.equals("newPin") && pendingPin != null) {
			try {
				CardEmu.getInstance().setPin(new Pin(pendingPin));
			} catch (IOException e) {
				onTokenError(e, request);
			}
		} else if (action != null && action.equals("activateAlways")) {
			// activate always
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(CardEmu.getInstance());
			SharedPreferences.Editor editor = pref.edit();
						
			// Unlike onPinVerified, a failed activation is ignored here, so the mode below is
			// still saved as always.
			if (CardRegistry.getCards().size() > 0) {
				String activeCardId = pref.getString("activeCard", null);
				if (activeCardId != null && CardRegistry.findEmuCard(Integer.parseInt(activeCardId)) != null) {
					try {
						CardRegistry.findEmuCard(Integer.parseInt(activeCardId))
								.getVirtualCard().activate();
					} catch (IOException e) {
						// like this will happen?
					}
				} else {
					try {
						CardRegistry.getEmuCards().get(0).getVirtualCard()
								.activate();
						editor.putString("activeCard", CardRegistry.getEmuCards().get(0).getVirtualCard().getVirtualCardId());
					} catch (IOException e) {
						// like this will happen?
					}
				}
			}
			activateAlways.setChecked(true);
			activateOnTouch.setChecked(false);
			activateOnPin.setChecked(false);
			editor.putString("activateOn", "always");
			editor.commit();
		} else if (action != null && action.equals("activateOnTouch")) {
			// activate on touch
			activateAlways.setChecked(false);
			activateOnTouch.setChecked(true);
			activateOnPin.setChecked(false);
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(CardEmu.getInstance());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("activateOn", "touch");
			editor.commit();
		}
	}

	@Override
	public void onTokenError(IOException exception, ApiRequest request) {
		// Shows an error only when a request is given and the exception has a message.
		// BAD_CREDENTIAL, BAD_CONSUMER, BAD_PARAM and NO_PIN produce no dialog, and BAD_CONNECTION
		// gets a connection alert. Any other message gets a set-pin error alert and runs
		// onPinRejected, which clears the action in extras.
		if (request != null) {
			if (exception.getMessage() != null && !exception.getMessage().equals("BAD_CREDENTIAL")
					&& !exception.getMessage().equals("BAD_CONSUMER")
					&& !exception.getMessage().equals("BAD_PARAM")
					&& !exception.getMessage().equals("NO_PIN")
					&& !exception.getMessage().equals("BAD_CONNECTION")) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle("Set Pin Error");
        		builder.setMessage("Problem Setting Pin")
              	       .setCancelable(true)
                       .setPositiveButton("Ok", new SettingsNoOpClickListener(this));
              		AlertDialog alert = builder.create();
              		alert.show();
              		onPinRejected();
			}

			if (exception.getMessage() != null && exception.getMessage().equals("BAD_CONNECTION")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setOnCancelListener(new SettingsNoOpCancelListener(this));
				builder.setMessage("Could not make a connection");
				builder.setTitle("Connection Error");
				builder.setCancelable(true);
				builder.setPositiveButton("Ok", new SettingsAlertClickListener(this));
				builder.create().show();
			}
		}
	}

	@Override
	public void onPinRejected() {
		// Only the action in extras is cleared; the action field and pendingPin keep their values.
		if (extras != null) {
			extras.putString("action", null);
		}
	}

	@Override
	public void onNoPinSet() {
		// When no PIN exists yet, this sends a SetPin command through a CardQueryTask. The current
		// action is carried in extras, created here if there were none, and this activity serves
		// as both context and token callback.
		if (extras == null) {
			extras = new Bundle();
		}
		extras.putString("action", action);

		JSONObject request = new JSONObject();
		// put throws only for a null key or a non-finite number, neither of which occurs with this
		// fixed key and string.
		try {
			request.put("command", "SetPin");
		} catch (JSONException e) {
		}

		CardQueryTask task = new CardQueryTask(this, extras, this,
				new PinEntryDialogs(), "Updating Pin",
				"Updating Pin", new ApiRequest(request));
		task.execute();
	}

	public void showSetPinDialog() {
		// Non-cancelable dialog with two PIN fields. The positive button hands both fields and the
		// dialog to PinChangeClickListener, and the negative button closes it through
		// DismissDialogClickListener. Back and outside touches are disabled, so only these buttons
		// close it.
		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View content = inflater.inflate(R.layout.setpinlayout,
				null);
		final EditText pinInput = (EditText) content.findViewById(R.id.pin);
		final EditText pinAgainInput = (EditText) content.findViewById(R.id.pinagain);

		dialog.setTitle("Set A New Pin");
		dialog.setContentView(content);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new SettingsNoOpDismissListener(this));

		dialog.show();
		dialog.findViewById(R.id.positiveButton)
				.setOnClickListener(new PinChangeClickListener(
						this, pinInput, pinAgainInput, this, dialog));
		dialog.findViewById(R.id.negativeButton)
				.setOnClickListener(new DismissDialogClickListener(this, dialog));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action is copied from the extras and then cleared there, so from now on only the
		// action field holds it.
		extras = getIntent().getExtras();
		SharedPreferences preferences;
		String activateOn = null;
		if (extras != null) {
			action = extras.getString("action", null);
			extras.putString("action", null);
		}
		setContentView(R.layout.settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(CardEmu.getInstance());
		// A missing mode defaults to touch and is saved at once, so later reads of activateOn find
		// a value.
		activateOn = preferences.getString("activateOn", null);
		if (activateOn == null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			prefsEditor.putString("activateOn", "touch");
			activateOn = "touch";
			prefsEditor.commit();
		}
		activateOnTouch = (RadioButton) findViewById(R.id.activate_on_touch);
		activateOnPin = (RadioButton) findViewById(R.id.activate_on_pin);
		activateAlways = (RadioButton) findViewById(R.id.activate_always);

		// Checks the button for the stored mode; an unknown value leaves the buttons as the layout
		// set them.
		if (activateOn.equals("touch")) {
			activateOnTouch.setChecked(true);
			activateOnPin.setChecked(false);
			activateAlways.setChecked(false);
		} else if (activateOn.equals("pin")) {
			activateOnTouch.setChecked(false);
			activateOnPin.setChecked(true);
			activateAlways.setChecked(false);
		} else if (activateOn.equals("always")) {
			activateOnTouch.setChecked(false);
			activateOnPin.setChecked(false);
			activateAlways.setChecked(true);
		}
		
		// The launch intent goes through onNewIntent as well, so CardEmu's auth handling also runs
		// on first start.
		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added; returning true still lets the empty menu be shown.
		return true;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		// Each intent is handed to CardEmu's auth handling with the current extras and this
		// activity; an IOException from it is ignored.
		super.onNewIntent(newIntent);
		try {
			CardEmu.handleAuthIntent(this, extras, newIntent);
		} catch (IOException ex) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar up button, enabled in onCreate, just closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void sendChangeActivationClicked(View target) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(CardEmu.getInstance());
		
		// Leaving pin mode for touch or always needs the PIN first. The choice is saved in action,
		// and onPinVerified or onTokenReady applies it later.
		if (pref.getString("activateOn", null) != null && pref.getString("activateOn", null).equals("pin") && (activateOnTouch.isChecked() || activateAlways.isChecked())) {
			//request pin
			if (activateOnTouch.isChecked()) {
				action = "activateOnTouch";
			} else if (activateAlways.isChecked()) {
				action = "activateAlways";
			}
			//uncheck the other boxes
			activateOnPin.setChecked(true);
			activateOnTouch.setChecked(false);
			activateAlways.setChecked(false);
			new PinPrompt(this, this).showPinPrompt();
		} else if (activateOnTouch.isChecked()) {
			//turn it on, deactivate if activated always
			if (pref.getString("activateOn", null) != null && pref.getString("activateOn", null).equals("always")) {
				// Leaving always deactivates the current virtual card. If that fails, always is
				// checked again and the method returns without saving the new mode.
				if (CardEmu.getInstance().getVirtualCard() != null) {
					try {
						CardEmu.getInstance().getVirtualCard().deactivate();
					} catch (IOException e) {
						activateAlways.setChecked(true);
						return;
					}
				}
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("activateOn", "touch");
			editor.commit();
		} else if (activateOnPin.isChecked()) {
			// turn it on, deactivate if activated always
			if (pref.getString("activateOn", null) != null && pref.getString("activateOn", null).equals("always")) {
				if (CardEmu.getInstance().getVirtualCard() != null) {
					try {
						CardEmu.getInstance().getVirtualCard().deactivate();
					} catch (IOException e) {
						activateAlways.setChecked(true);
						return;
					}
				}
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("activateOn", "pin");
			editor.commit();
		} else if (activateAlways.isChecked()) {
			if (CardRegistry.getCards().size() > 0) {	
					String activeCardId = pref.getString("activeCard", null);
					// Falls back to the first emulated card when no activeCard is saved or it is
					// no longer registered. For example, a stored 7 with no card 7 becomes the
					// first card's id.
					if (activeCardId == null || CardRegistry.findEmuCard(Integer.parseInt(activeCardId)) == null) {
						activeCardId = CardRegistry.getEmuCards().get(0).getVirtualCard().getVirtualCardId();
					}
					try {
						CardRegistry.findEmuCard(Integer.parseInt(activeCardId)).getVirtualCard().activate();
						// activeCard is saved only after activation succeeds, but a failed
						// activation still saves always below.
						pref.edit().putString("activeCard", activeCardId).commit();
					} catch (IOException e) {
						// cannot activate
					}
			}
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("activateOn", "always");
			editor.commit();
		}
	}
	
	public void sendChangePinClicked (View target) {
		// Setting newPin before the prompt makes onPinVerified open the set-pin dialog once the
		// current PIN is accepted.
		action = "newPin";
		new PinPrompt(this, this).showPinPrompt();
	}
	
	public void sendEllaTroClicked (View target) {
		// Opens the account page in a browser and closes the settings screen.
		Intent browse = new Intent(Intent.ACTION_VIEW,
		        Uri.parse("https://www.cardwallet.example/accounts/Account"));

		startActivity(browse);
		finish();	
	}
}

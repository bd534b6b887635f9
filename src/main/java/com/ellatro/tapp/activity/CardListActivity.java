/*
 * Shows the user's cards as a list, backed by the shared CardRegistry, and reacts to messages and
 * codes that the emulation base class reports for a card. showCardList empties the registry and
 * refills it with the enabled cards from a fetched list. It may then activate one card, as the
 * preferences say, and calls onResume directly so the adapter is rebuilt over the new lists. The
 * refreshPending and resumeRefresh flags decide when onResume rebuilds the view and when it starts
 * a fetch. Pin and emulated session are mirrored into CardRegistry on each set and read back in
 * onCreate, so a new instance of this activity starts with them.
 */
package com.ellatro.tapp.activity;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ellatro.cardemu.ApiRequest;
import com.ellatro.cardemu.CardEmu;
import com.ellatro.cardemu.CardEmuItem;
import com.ellatro.cardemu.EmulatedCard;
import com.ellatro.cardemu.PinTaskListener;
import com.ellatro.tapp.adapter.CardAdapter;
import com.ellatro.tapp.dialogs.CardView;
import com.ellatro.tapp.dialogs.PinEntryDialogs;
import com.ellatro.tapp.helpers.Feedback;
import com.ellatro.tapp.models.Card;
import com.ellatro.tapp.models.CardArt;
import com.ellatro.tapp.models.CardRegistry;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.Pin;
import com.ellatro.virtualcard.VirtualCard;
import com.ellatro.virtualcard.VirtualCardInterface;
import com.tapp.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CardListActivity extends CardEmu {
	public Animator.AnimatorListener animationListener;

	CardAdapter adapter;
	/**
	 * Index of the selected card, or -1 for none; onListItemClick moves it and onResume sets it
	 * back to -1 whenever it rebuilds the adapter.
	 */
	int selectedPosition = -1;

	/**
	 * Keeps onResume from starting another fetch while one is pending. onResume sets it before
	 * calling fetchCardList, and it is cleared only at the end of showCardList.
	 */
	private boolean refreshPending = false;
	/**
	 * Taken from the "redeemCard" extra in onCreate; once a SetPin request succeeds,
	 * RedemptionActivity is opened for this card.
	 */
	private String redeemCardId = null;
	/**
	 * False only from a non-refresh onNewIntent until the next onResume, which then keeps the
	 * current layout and adapter instead of rebuilding them.
	 */
	private boolean resumeRefresh = true;
	CardView currentItemView = null;

	public CardListActivity()
	{
		// Set in the constructor, so the base class already sees it when onCreate runs.
		super.setReceiverRegistered(true);
		VirtualCard.setApiBaseUrl("https://www.cardservice.example/accounts/");
	}

	@Override
	public void onTokenReady(ApiRequest request)
	{
		// After the base class has handled the request, a successful SetPin with a pending
		// redeemCardId opens redemption for that card.
		super.onTokenReady(request);
		if(request != null)
		{
			String command = null;
			// If the request data has no "command" key, command stays null and the request is
			// ignored here.
			try {
				command = (String)request.getRequestData().get("command");
			} catch (JSONException e) {

			}

			if(command != null && command.equals("SetPin"))
			{
				if(redeemCardId != null)
				{
					Intent myIntent = new Intent(CardListActivity.this, RedemptionActivity.class);
					myIntent.putExtra("card", Integer.parseInt(redeemCardId));
					startActivity(myIntent);
				}
			}
		}
	}

	@Override
	public void setVirtualCard(EmulatedCard card) {
		// Also stored in CardRegistry, so onCreate can restore the session into a new instance.
		super.setVirtualCard(card);
		CardRegistry.setEmuSession(card);
	}

	@Override
	public void onCardMessage(EmulatedCard card, VirtualCardInterface.Message msg)
	{
		// Codes 15 and 17 start a context task on a new thread. Code 16 posts a reload, starts a
		// start task and shows a retry dialog. Codes 36 and 39 post a message runnable. Any other
		// code is ignored.
		switch(msg.getCode())
		{
			case 15:
			case 17:
				// The task is skipped when the card's last transaction status is 16, the same
				// value that case 16 handles on its own.
				if(card.getLastTransactionStatus() != 16)
				{
					(new Thread(new CardListContextRunnable(CardListActivity.this, CardListActivity.this))).start();
				}
				break;
			case 16:
				CardEmu.getInstance().getHandler().post(new CardListReloadRunnable(this));
				(new Thread(new CardListStartRunnable(CardListActivity.this, CardListActivity.this))).start();
					// The builder is made here, but the dialog is only shown when the posted
					// runnable runs.
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
			        alert.setOnCancelListener(new CardListNoOpCancelListener(this));
			        alert.setTitle("There was a problem with the transaction, please try again");
			        alert.setCancelable(true);
			        alert.setPositiveButton("Ok", new CardListNoOpClickListener(this));
			        CardEmu.getInstance().getHandler().post(new CardListShowDialogRunnable(this, alert));
				break;
			case 36:
			case 39:
				CardEmu.getInstance().getHandler().post(new CardListMessageRunnable(this));
				break;
		}
	}

	@Override
	public void onCardCode(EmulatedCard card, short code)
	{
		// Code 11 scrolls the list to the card. Code 12 starts a delayed refresh on its own
		// thread, but only when the card's registry entry has a non-empty update balance URL.
		// Other codes are ignored.
		switch(code)
		{
			case 11:
				CardEmu.getInstance().getHandler().post(new ScrollToCardRunnable(this, card));
				break;
			case 12:
				if(CardRegistry.findCard(Integer.parseInt(card.getVirtualCardId())).getUpdateBalanceUrl() != null && CardRegistry.findCard(Integer.parseInt(card.getVirtualCardId())).getUpdateBalanceUrl().length() > 0)
				{
					DelayedCardRefreshRunnable delayedRefresh = new DelayedCardRefreshRunnable(this, card);
					Thread thread = new Thread(delayedRefresh);
					thread.start();
				}
				break;
		}
	}

	public void setCurrentItemView(CardView view)
	{
		// Stored only for getCurrentItemView; nothing else in this class reads it.
		currentItemView = view;
	}

	@Override
	public void setPin(Pin pin) {
		super.setPin(pin);
		// Mirrored into CardRegistry, where onCreate reads it back.
		CardRegistry.setPin(pin);
	}

	@Override
	public void onTokenError(IOException e, ApiRequest request)
	{
		// A failed GetCardList shows "Get Cards Error" unless the message is null or one of the
		// four listed codes. Failures of any other command are left to the base class.
		super.onTokenError(e, request);
		if(request != null)
		{
			JSONObject reqData = request.getRequestData();
			String command = null;
			try {
				command = (String)reqData.get("command");
			} catch (JSONException ex) {

			}

			if(command != null && command.equals("GetCardList"))
			{
				if(e.getMessage() != null && !e.getMessage().equals("BAD_CREDENTIAL") && !e.getMessage().equals("BAD_CONSUMER") && !e.getMessage().equals("BAD_PARAM") && !e.getMessage().equals("NO_PIN"))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("Get Cards Error");
					alert.setMessage("Problem Getting Card List").setCancelable(true).setPositiveButton("Ok", new CardListAlertClickListener(this));
					// The base class's dialog is dismissed first, so at most one dialog kept
					// through setDialog stays open.
					if(getDialog() != null)
					{
						getDialog().dismiss();
					}
				    setDialog(alert.create());
				    getDialog().show();
				}
			}
		}
	}

	@Override
	public void showMessage(String cardId, String message)
	{
		// The result is posted to the CardEmu handler and not shown on the calling thread.
		CardEmu.getInstance().getHandler().post(new CardListResultRunnable(this, cardId, message));
	}

	@Override
	public void showApprovalRequest(String cardId, String message, VirtualCard card)
	{
		// createSelfIntent uses SINGLE_TOP, so when this activity is already on top the intent
		// arrives through onNewIntent; that keeps the current list, because it sets resumeRefresh
		// to false.
		startActivity(createSelfIntent());
		CardEmu.getInstance().getHandler().post(new CardListCardResultRunnable(this, cardId, message, card));
	}

	@Override
	public void showApprovalWithData(String cardId, String message, VirtualCard card, ApprovalData data)
	{
		startActivity(createSelfIntent());
		CardEmu.getInstance().getHandler().post(new CardListApprovalResultRunnable(this, cardId, message, card, data));
	}

	@Override
	protected void showCardList(ArrayList<CardEmuItem> cards, boolean isEmpty)
	{
		// The registry is emptied first, so refilling it never adds a card twice.
		resetCards();
		// A non-empty result turns on auto refresh on resume. An empty result turns it off, and
		// when there are no cards at all it offers a dialog that leads to adding a card.
		if(!isEmpty)
		{
        	CardRegistry.setAutoRefresh(true);
		}
		else
		{
			if(cards == null || cards.size() == 0)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setOnCancelListener(new CardListAltCancelListener(this));
				alert.setMessage("You currently have no cards available, click 'Continue' to add a card.");
				alert.setTitle("No Cards");
				alert.setCancelable(true);
				alert.setPositiveButton("Continue", new OpenMerchantListener(this));
				if(getDialog() != null)
				{
					getDialog().dismiss();
				}
				setDialog(alert.create());
				getDialog().show();
			}

			CardRegistry.setAutoRefresh(false);
		}

		CardRegistry.setActivity(this);

		if(cards != null)
		{
			for(short i = 0; i < cards.size(); i++)
			{
				// Disabled entries never reach the registry.
				if(cards.get(i).isEnabled())
				{
					Card newCard = new Card();
					CardArt cardArt = new CardArt(cards.get(i).getFrontArt(), cards.get(i).getBackArt());

					try{
						// A card id that is not a number throws NumberFormatException, which is
						// caught below, so that card is skipped and nothing of it is added.
						newCard.setCardId(Integer.parseInt(cards.get(i).getVirtualCard().getVirtualCardId()));
						newCard.setName(cards.get(i).getVirtualCard().getVirtualCardType());
						newCard.setVirtualCardNumber(cards.get(i).getVirtualCardNumber());
						String exp = cards.get(i).getExpiration();
						// MMYY becomes MM/YY
						if(cards.get(i).getExpiration().length() == 4)
						{
								exp = cards.get(i).getExpiration().substring(0, 2) + "/" + cards.get(i).getExpiration().substring(2, 4);
						}
						// The formatted expiration goes into the card-number field; DetailActivity
						// shows that field after "Exp: ".
						newCard.setCardNumber(exp);

						newCard.setBalance(cards.get(i).getBalance());
						CardRegistry.addCard(newCard, cards.get(i), cardArt);
					} catch(NumberFormatException e) { }
				}
			}

			// Reloading a card ends the session of its old object, so a current card that was
			// reloaded is dropped; activating it again goes through the reloaded object.
			CardEmuItem reloaded = getVirtualCard() == null ? null : CardRegistry.findEmuCard(Integer.parseInt(getVirtualCard().getVirtualCardId()));
			if(reloaded != null && reloaded.getVirtualCard() != getVirtualCard())
			{
				setVirtualCard(null);
			}
			CardRegistry.markRefreshPending();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CardEmu.getInstance());
			String activateOn = prefs.getString("activateOn", null);
			// With activateOn set to "always", the stored activeCard is activated if the registry
			// still has it. Otherwise the first emulated card is activated and its id is saved as
			// activeCard. Activation failures are ignored.
			if(CardRegistry.getCards().size() > 0 && activateOn != null && activateOn.equals("always"))
			{
				if(CardRegistry.getCards().size() > 0)
				{
					String activeCardId = prefs.getString("activeCard", null);
					if(activeCardId != null && CardRegistry.findEmuCard(Integer.parseInt(activeCardId)) != null)
					{
						try {
							CardRegistry.findEmuCard(Integer.parseInt(activeCardId)).getVirtualCard().activate();
						} catch (IOException e) {

						}
					}
					else
					{
						try {
							CardRegistry.getEmuCards().get(0).getVirtualCard().activate();
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString("activeCard", CardRegistry.getEmuCards().get(0).getVirtualCard().getVirtualCardId());
							// commit writes at once, so the next showCardList finds this card
							// through the activeCard branch.
							edit.commit();
						} catch (IOException e) {}
					}
				}
			}
		}
		// Called directly so the adapter is rebuilt from the newly filled registry. The guard stays
		// set through the call, so it starts no fetch; it is then cleared, so a later resume can
		// fetch again.
		refreshPending = true;
		onResume();
		refreshPending = false;
	}

	@Override
	protected short getDefaultFlags() { return 32; }

	@Override
	protected Intent createSelfIntent()
	{
		Intent intent = new Intent(getBaseContext(), CardListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
	}

	@Override
	protected void resetCards() {
		while(CardRegistry.getCards().size() > 0)
		{
			CardRegistry.removeCard(CardRegistry.getCards().get(0).getCardId());
		}
	}

	@Override
	protected PinTaskListener getProgressUi() {
		return new PinEntryDialogs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Pin and session are restored from the registry before super.onCreate, so the base class
		// starts with them.
		setRefreshEnabled(true);
		setPin(CardRegistry.getPin());
		setVirtualCard(CardRegistry.getEmuSession());
		if(getIntent().getExtras() != null)
		{
			redeemCardId = getIntent().getExtras().getString("redeemCard", null);
			// The extra is removed after it is read, so redeemCardId comes from a launch intent
			// only once.
			getIntent().removeExtra("redeemCard");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Feedback.log("onListItemClick " + position);
		// The tapped card is scrolled to the top before the selection changes.
		l.smoothScrollToPositionFromTop(position, 0);
		// Tapping with nothing selected selects the card, and tapping the selected card clears the
		// selection. Both of these turn the tapped card over.
		if (selectedPosition == -1) {
			selectedPosition = position;
			((CardView) v).flip();
		} else if (selectedPosition == position) {
			selectedPosition = -1;
			((CardView) v).flip();
		} else {
			selectedPosition = position;
			animationListener = new CardListViewAnimationListener(this, v);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	 public void onNewIntent(Intent intent)
	 {
		if(intent.getExtras() != null && intent.getExtras().getString("command") != null && intent.getExtras().getString("command").equals("refresh"))
		{
			setCallback(this, (short) 32);
			updateActivity(this, intent);
			intent.removeExtra("command");
			fetchCardList();
		}
		else
		{
			resumeRefresh = false;
			super.onNewIntent(intent);
		}
	 }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = true;
		int id = item.getItemId();
		switch(id)
		{
			// Each action has two menu ids, and both of them are handled the same way.
			case R.id.menu_refresh_cards:
			case R.id.menu_refresh_cards2:
				fetchCardList();
				break;
			case R.id.menu_settings:
			case R.id.menu_settings2:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_add_card:
			case R.id.menu_add_card2:
				Intent intentMerchant = new Intent(this, SelectMerchantActivity.class);
				startActivity(intentMerchant);
				break;
			default:
				itemSelected = super.onOptionsItemSelected(item);
				break;
		}
		return itemSelected;
	}

	@Override
	public void onResume() {
		super.onResume();

		if(resumeRefresh || adapter == null)
		{
			selectedPosition = -1;
			setContentView(R.layout.activity_card_list);
			// The adapter is given the registry's lists, so changes to the registry show up after
			// refreshAdapter.
			adapter = new CardAdapter(this, this, getEmuExtras(), CardRegistry.getCards(), CardRegistry.getEmuCards(), CardRegistry.getArts());
			setListAdapter(adapter);
			getListView().setOnScrollListener(new CardListScrollListener(this));
		}
		// Set back to true here, so only the single resume right after onNewIntent keeps the old
		// view.
		resumeRefresh = true;
		if(!refreshPending && CardRegistry.isAutoRefresh() && (getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("auth")))
		{
			refreshPending = true;
			fetchCardList();
		}
	}

	/**
	 * Needs the adapter that onResume builds; before the first onResume it is null.
	 */
	public void refreshAdapter() {adapter.notifyDataSetChanged();}

	public CardView getCurrentItemView() {
		return currentItemView;
	}
}

package com.ellatro.cardemu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ellatro.virtualcard.ApduService;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.Pin;
import com.ellatro.virtualcard.VirtualCard;
import com.ellatro.virtualcard.VirtualCardInterface;

import java.io.IOException;
import java.util.ArrayList;

import oauth.signpost.OAuthConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's frame: the list activity that holds the current card, the PIN, the sign-in consumer,
 * the card event callback and one dialog. It fetches the card list (GetCardList, then one
 * CardLoadTask per card) and hands the result to showCardList.
 */
public abstract class CardEmu extends ListActivity implements CardTokenCallback, CardLoadCallback,
		CardEventListener, VirtualCardInterface {
	private static CardEmu instance = null;
	/**
	 * Kept across instances: the list activity that started sign-in has finished by the time the
	 * consumer arrives.
	 */
	private static OAuthConsumer oauthConsumer = null;

	Activity activity = null;
	Dialog dialog = null;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CardEventListener callback = null;
	private short callbackFlags = 0;
	private EmulatedCard virtualCard = null;
	private Pin pin = null;
	private boolean refreshEnabled = false;
	private boolean receiverRegistered = false;
	private CardStatusReceiver statusReceiver = null;
	private Bundle emuExtras = new Bundle();
	/**
	 * The cards GetCardList gave, by index, and the items built so far; null when no list is
	 * being loaded.
	 */
	private JSONArray pendingCards = null;
	private ArrayList<CardEmuItem> loadedCards = null;
	private int pendingLoads = 0;

	public static CardEmu getInstance() {
		return instance;
	}

	/**
	 * Resumes the request that sign-in interrupted: with "auth" set, the query ("jsonQuery") or
	 * card load ("cardId") runs again for the activity, which must be its callback.
	 */
	public static void handleAuthIntent(Activity activity, Bundle extras, Intent intent) throws IOException {
		if (extras == null || !extras.getBoolean("auth")) {
			return;
		}
		try {
			if (extras.getString("jsonQuery") != null) {
				new CardQueryTask(activity, extras, (CardTokenCallback) activity, instance.getProgressUi(),
						extras.getString("title"), extras.getString("message"),
						new ApiRequest(new JSONObject(extras.getString("jsonQuery")))).execute();
			} else if (extras.getString("cardId") != null) {
				new CardLoadTask(activity, extras, (CardLoadCallback) activity, instance.getProgressUi(),
						extras.getString("title"), extras.getString("message"), extras.getString("cardId")).execute();
			}
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		} catch (ClassCastException e) {
			throw new IOException(e.getMessage());
		}
	}

	public static void setCallbackFromActivity(Activity activity, Bundle extras, Intent intent) throws IOException {
		handleAuthIntent(activity, extras, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		activity = this;
		if (getIntent().getExtras() != null) {
			emuExtras = getIntent().getExtras();
		}
		super.onCreate(savedInstanceState);
		if (receiverRegistered) {
			statusReceiver = new CardStatusReceiver(this);
			registerReceiver(statusReceiver, new IntentFilter("com.ellatro.virtualcard.ApduService.messageto." + getPackageName()));
		}
		try {
			handleAuthIntent(this, emuExtras, getIntent());
		} catch (IOException e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		setCallback(this, getDefaultFlags());
		updateActivity(this, getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		updateActivity(this, intent);
		try {
			handleAuthIntent(this, emuExtras, intent);
		} catch (IOException e) {
		}
	}

	@Override
	protected void onDestroy() {
		if (statusReceiver != null) {
			unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}
		super.onDestroy();
	}

	public Handler getHandler() {
		return handler;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * The activity dialogs are shown on; the list's own intent also gives the extras.
	 */
	public void updateActivity(Activity activity, Intent intent) {
		this.activity = activity;
		if (activity == this && intent != null && intent.getExtras() != null) {
			emuExtras = intent.getExtras();
		}
	}

	public Bundle getEmuExtras() {
		return emuExtras;
	}

	public void setCallback(CardEventListener callback, short flags) {
		this.callback = callback;
		this.callbackFlags = flags;
	}

	public CardEventListener getCallback() {
		return callback;
	}

	public short getCallbackFlags() {
		return callbackFlags;
	}

	public EmulatedCard getVirtualCard() {
		return virtualCard;
	}

	/**
	 * The current card is also the one ApduService answers readers with.
	 */
	public void setVirtualCard(EmulatedCard card) {
		virtualCard = card;
		ApduService.setVirtualCard(card);
	}

	public void setVirtualCard(CardCommand card) {
		setVirtualCard((EmulatedCard) card);
	}

	public Pin getPin() {
		return pin;
	}

	public void setPin(Pin pin) {
		this.pin = pin;
	}

	public OAuthConsumer getOauthConsumer() {
		return oauthConsumer;
	}

	public void setOauthConsumer(OAuthConsumer consumer) {
		oauthConsumer = consumer;
	}

	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
	}

	public String getToken() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("token", null);
	}

	public boolean isReceiverRegistered() {
		return receiverRegistered;
	}

	public void setReceiverRegistered(boolean registered) {
		receiverRegistered = registered;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * GetCardList, then each card is loaded; showCardList gets them all. A fetch asked for while
	 * one runs is dropped.
	 */
	public void fetchCardList() {
		if (pendingCards != null) {
			return;
		}
		try {
			new CardQueryTask(this, getEmuExtras(), this, getProgressUi(), "Cards", "Getting your cards",
					new ApiRequest(new JSONObject().put("command", "GetCardList"))).execute();
		} catch (JSONException e) {
		}
	}

	@Override
	public void onTokenReady(ApiRequest query) {
		// The interrupted request has come back, so later resumes may fetch again.
		getIntent().putExtra("auth", false);
		if (query == null || !"GetCardList".equals(query.getRequestData().optString("command"))
				|| pendingCards != null) {
			return;
		}
		pendingCards = query.getResponse().optJSONArray("cards");
		if (pendingCards == null) {
			pendingCards = new JSONArray();
		}
		loadedCards = new ArrayList<CardEmuItem>();
		pendingLoads = pendingCards.length();
		if (pendingLoads == 0) {
			finishCardList();
			return;
		}
		for (int i = 0; i < pendingCards.length(); i++) {
			new CardLoadTask(this, getEmuExtras(), this, getProgressUi(), "Cards", "Loading card",
					pendingCards.optJSONObject(i).optString("id")).execute();
		}
	}

	@Override
	public void onTokenError(IOException error, ApiRequest query) {
		getIntent().putExtra("auth", false);
	}

	@Override
	public void onCardLoaded(VirtualCard card) {
		for (int i = 0; pendingCards != null && i < pendingCards.length(); i++) {
			if (pendingCards.optJSONObject(i).optString("id").equals(card.getVirtualCardId())) {
				loadedCards.add(new CardEmuItem((EmulatedCard) card, pendingCards.optJSONObject(i)));
			}
		}
		cardDone();
	}

	@Override
	public void onCardError(IOException error, String cardId) {
		cardDone();
	}

	private void cardDone() {
		if (pendingCards != null && --pendingLoads == 0) {
			finishCardList();
		}
	}

	/**
	 * The list is empty when no card in it is enabled.
	 */
	private void finishCardList() {
		boolean isEmpty = true;
		for (CardEmuItem item : loadedCards) {
			if (item.isEnabled()) {
				isEmpty = false;
			}
		}
		try {
			showCardList(loadedCards, isEmpty);
		} finally {
			pendingCards = null;
		}
	}

	/**
	 * Card messages go to the card they are about, which passes them on to the callback.
	 */
	@Override
	public void virtualCardMessage(VirtualCardInterface.Message message) {
		if (message.getObject() instanceof CardCommand) {
			((CardCommand) message.getObject()).onMessage(message);
		}
	}

	@Override
	public void showMessage(String cardId, String message) {
		handler.post(new MessageDialogTask(this, message));
	}

	@Override
	public void showApprovalRequest(String cardId, String message, VirtualCard card) {
		handler.post(new ApprovalDialogTask(this, card, message));
	}

	@Override
	public void showApprovalWithData(String cardId, String message, VirtualCard card, ApprovalData data) {
		handler.post(new ApprovalDialogTask(this, card, message));
	}

	protected abstract void showCardList(ArrayList<CardEmuItem> cards, boolean isEmpty);

	protected abstract short getDefaultFlags();

	protected abstract Intent createSelfIntent();

	protected abstract void resetCards();

	protected abstract PinTaskListener getProgressUi();
}

package com.ellatro.virtualcard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

/**
 * Host APDU service that passes commands to the active virtual card.
 */

public class ApduService extends HostApduService
{

	/**
	 * Details of the saved active card.
	 */
	public static class CardDetails{
		/**
		 * Read once in the constructor; later changes to the saved card do not show here.
		 */
		private String cardId;
		private String notificationSenderId;
		private String apiBaseUrl;
		private String hash;

        /**
         * Every field is null when no card is saved.
         */
        CardDetails(Context context){
            SharedPreferences prefs;

            // Pull info from the active card info in our preferences.
            prefs = context.getSharedPreferences("ActiveCard", 0);
            cardId = prefs.getString("cardId", null);
            notificationSenderId = prefs.getString("notificationSenderId", null);
            apiBaseUrl = prefs.getString("apiBaseUrl", null);
            hash = prefs.getString("hash", null);
        }

        public String getApiBaseUrl(){
            return apiBaseUrl;
        }

        public String getCardId(){
            return cardId;
        }

        public String getHash(){
            return hash;
        }

        public String getNotificationSenderId(){
            return notificationSenderId;
        }
	}

	/**
	 * A SELECT by name (CLA 00, INS A4, P1 04) of a 14-byte (0x0e) name with Le 00. It is compared
	 * byte for byte, so any variation gets cardNotReadyResponse.
	 */
	static final private byte[] selectAidCommand = new byte[] { 0x00, (byte) 0xa4, 0x04, 0x00, (byte) 0x0e, '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', 0x00};
	/**
	 * 0x15 = 21 bytes of content: tag 84 with its 14-byte name (16 bytes) plus a5 03 bf 0c 00 (5
	 * bytes), followed by status 90 00.
	 */
	static final private byte[] selectAidResponse = new byte[] { 0x6f, (byte) 0x15, (byte) 0x84, 0x0e, '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', (byte) 0xa5, 0x03, (byte) 0xbf, 0x0c, 0x00, (byte) 0x90, 0x00};
	/**
	 * These two-byte responses are returned on their own, with no data before them.
	 */
	static final private byte[] cardNotReadyResponse = new byte[] { 0x6f, 0x00 };
	static final private byte[] cardBusyResponse = new byte[] { 0x6f, 0x01 };
	static final private byte[] cardErrorResponse = new byte[] { 0x6f, 0x02 };
	static private Intent activityIntent=null;

	/**
	 * Static, so the active card outlives a recreated service within the same process.
	 */
	static VirtualCard virtualCard=null;
	
	private ApduChannel apduHandler=null;
	private Thread commandThread=null;
	
	/**
	 * Set when the card is cleared before any context is known. The saved card is then cleared
	 * once onCreate or getSavedVirtualCardDetails supplies a context.
	 */
	static private boolean cardClearPending=false;
	
	// This is where we know where to get card details from.
	static private Context appContext=null;
	
	/**
	 * Does nothing and returns false when context is null.
	 */
	static private boolean clearSavedCard(Context context){
		boolean cleared=false;
		
		if (context != null){
			// Get an editor.
			SharedPreferences prefs = context.getSharedPreferences("ActiveCard", 0);
			SharedPreferences.Editor editor = prefs.edit();

			// Update all values to null.
			editor.putString("cardId", null);
			editor.putString("notificationSenderId", null);
			editor.putString("apiBaseUrl", null);
			editor.putString("hash", null);

			// Save and return the response.
			editor.commit();
			
			cleared=true;
		}
		
		return cleared;
	}
	
	private void loadSavedCard(){
		VirtualCard card=null;
		SharedPreferences prefs;
		String cardId;
		String notificationSenderId;
		String hash;
		String apiBaseUrl;
		
		// Pull info from the active card info in our preferences.
		prefs = getSharedPreferences("ActiveCard", 0);
		cardId=prefs.getString("cardId", null);
		
		// Only if one is defined, load it up.
		if (cardId != null){
			notificationSenderId=prefs.getString("notificationSenderId", null);
			apiBaseUrl=prefs.getString("apiBaseUrl", null);
			hash=prefs.getString("hash", null);
			
			// If any pieces of the card require auth, we can't use this at all.
			if (!VirtualCardBuilder.isAnyAuthCredentialRequired(cardId, apiBaseUrl, ApduService.appContext)){
				// Create the builder using what we know.
				card=VirtualCardBuilder
						.cardId(cardId)
						.notificationSenderId(notificationSenderId)
						.serviceApiBaseUrl(apiBaseUrl)
						.cardAgentCodeHash(hash)
						.virtualCardMessaging(new VirtualCardMessaging() {
							@Override
							public void virtualCardMessage(VirtualCardInterface.Message message) {
							}
						})
						.context(this)
						.build();
				try {
                    // Load it up.
					card.load();
				} catch (IOException e) {
                    // Represent a failure.
					card=null;
				}

                // Call setVirtualCard with the result, null if loading failed.
                setVirtualCard(card);
				
				// Tell the app what happened.
				if (virtualCard != null){
					// Create the intent.
					Intent intent=new Intent();
					// The action includes the package name, so it differs for each app package.
					intent.setAction("com.ellatro.virtualcard.ApduService.messageto." + getPackageName());

					// Set up the data.
					intent.putExtra("message", "CARD_LOADED_MUST_SET_AUTH_SETTINGS");
					intent.putExtra("cardId", cardId);

					// Actually send it to the app charged with taking care of it.
					sendBroadcast(intent);
				} else {
                    // Create the intent.
					Intent intent=new Intent();
					intent.setAction("com.ellatro.virtualcard.ApduService.messageto." + getPackageName());

					// Set up the data.
					intent.putExtra("cardId", cardId);
					intent.putExtra("message", "CARD_LOAD_FAILED");

					// Actually send it to the app charged with taking care of it.
					sendBroadcast(intent);
				}
			} else {
                // Credentials are required, so the card cannot be loaded here.
                setVirtualCard(null);

                // Create the intent.
                Intent intent=new Intent();
                intent.setAction("com.ellatro.virtualcard.ApduService.messageto." + getPackageName());

                // Set up the data.
                intent.putExtra("cardId", cardId);
                intent.putExtra("message", "CARD_LOAD_FAILED");

                // Actually send it to the app charged with taking care of it.
                sendBroadcast(intent);
            }
		}
	}
	
	public static CardDetails getSavedVirtualCardDetails(Context context) {
        // Clear the saved card first if that is still pending.
		if (cardClearPending)
			cardClearPending=!clearSavedCard(context);
			
		// Let the constructor do all the work.
		return new CardDetails(context);
	}
	
	static public VirtualCard getVirtualCard(){
		return virtualCard;
	}
	
	/**
	 * The first non-null card supplies appContext if none is known. If that card's context is null
	 * too, nothing is saved and no clear is deferred.
	 */
	static public void setVirtualCard(VirtualCard card){
		if ((appContext == null) && (card != null))
			appContext=card.getContext();
		
		// If we have a context now, save the card, else remember to clear the saved card later.
		if (appContext != null){
			// There is no clearing pending now. 
			cardClearPending=false;
			
			// Get the preferences.
			SharedPreferences prefs = appContext.getSharedPreferences("ActiveCard", 0);
			SharedPreferences.Editor editor = prefs.edit();
			
			// Record the card ID and sender ID.
			if (card != null){
				editor.putString("cardId", card.getVirtualCardId());
				editor.putString("notificationSenderId", card.getNotificationSenderId());
				editor.putString("apiBaseUrl", card.getApiBaseUrl());
				editor.putString("hash", card.getVirtualCardAgentHash());
			} else {
				editor.putString("cardId", null);
				editor.putString("notificationSenderId", null);
				editor.putString("apiBaseUrl", null);
				editor.putString("hash", null);
			}
			
			// commit writes synchronously, so the saved card is updated before virtualCard
			// changes.
			editor.commit();
		} else if (card == null)
			cardClearPending=true;
		
		virtualCard=card;
	}

	/**
	 * Unlike onDeactivated, this keeps apduHandler, so the same handler serves the next command.
	 */
	void cancelTransaction(String report) {
		// Do card specific cleanup.
		if (apduHandler != null){
			try {
				apduHandler.abort();
			} catch (IOException e) {
                // Do nothing, we are done.
			}
		}

	}

	@Override
	public void onCreate() {
		// Set first because clearing the saved card and loadSavedCard both depend on it.
		appContext=this;

        if (cardClearPending)
			cardClearPending=!clearSavedCard(appContext);
        
        // Skipped when a card is already set in this process.
        if (virtualCard == null)
			loadSavedCard();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDeactivated(int reason) {
		// Abort a running command, otherwise disconnect.
		if (apduHandler != null){
			// A running command thread is aborted; otherwise the channel is disconnected. Either
			// way, a fresh handler is created and connected on the next command.
			if ((commandThread != null) && commandThread.isAlive())
				try {
					apduHandler.abort();
				} catch (IOException e) {
                    // We are done anyway, do nothing.
				}
			else
				try {
					apduHandler.disconnect();
				} catch (IOException e) {
                    // We are done anyway, so do nothing.
				}
			
			// Always stop using it.
			apduHandler = null;
		} 

		if (activityIntent != null)
			startActivity(activityIntent);
	}
	
	/*
	 * Passes the command to the card on a command thread; a null return sends no response yet.
	 */
	@Override
	public byte[] processCommandApdu(byte[] command, Bundle extras){
		byte[] response=null;
		
		// A busy card takes the else branch: the card is told it is busy and no response is
		// returned.
		if ((virtualCard != null) && !virtualCard.getBusyFlag()){
			if (apduHandler == null) {
				// A handler is connected and handed to the card once per activation, not once per
				// command.
				apduHandler = new ApduChannel((short) 0, this);
				try {
					apduHandler.connect();
					virtualCard.startNfcTransaction(apduHandler);
				} catch (IOException e) {
					// The card did not take the handler, so the next command connects a new one.
					apduHandler = null;
					return cardBusyResponse;
				}
			}

			try {
				commandThread=apduHandler.interrogate(command);
			} catch (IOException e) {
				response=cardErrorResponse;
			}
		} else {
			if (virtualCard != null ) {
				final VirtualCard card = virtualCard;
				// Runs on its own thread so the callback does not hold up APDU processing.
				final Thread statusThread = new Thread(new Runnable() {
					@Override
					public void run() {
						VirtualCardInterface.Message msg = new VirtualCardInterface.Message(card,
								card.getVirtualCardId(),
								"apdu service -> card is busy error",
								(short) 1);

						// Notify the current card that the thing is busy.
						card.getVirtualCardInterface().virtualCardMessage(msg);
					}
				});
				statusThread.start();
			} else if (VirtualCard.getDefaultMessaging() != null){
				final Thread statusThread = new Thread(new Runnable() {
					@Override
					public void run() {
						VirtualCardInterface.Message msg = new VirtualCardInterface.Message(null,
								null,
								"apdu service -> no card error",
								(short) 5);

						// Notify the default messaging that there is no card.
						VirtualCard.getDefaultMessaging().virtualCardMessage(msg);
					}
				});
				statusThread.start();
			} else {
				// Create the intent.
				Intent intent=new Intent();
				intent.setAction("com.ellatro.virtualcard.ApduService.messageto." + getPackageName());

				if (virtualCard != null)
					intent.putExtra("cardId", virtualCard.getVirtualCardId());

				// Set up the data.
				intent.putExtra("message", "CARD_STATE_ERROR");

				// Actually send it to the app charged with taking care of it.
				sendBroadcast(intent);
			}
				
			// If there is no card at all, only the payment system SELECT gets a real answer.
			if (virtualCard == null) {
				if (Arrays.equals(selectAidCommand, command))
					response = selectAidResponse;
				else
					response = cardNotReadyResponse;
			}
		}
		
		// Null when a command thread was started, whose response comes later, or when the card is
		// busy.
		return response;
	}
}

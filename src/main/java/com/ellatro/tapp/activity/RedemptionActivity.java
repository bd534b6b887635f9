/*
 * Shows one stored card's merchant art, name, barcode and balance, and keeps its emulated card
 * active while the screen is open. onCreate looks the card up in CardRegistry by the intent's
 * "card" extra, fills the views, registers a broadcast receiver, makes this activity CardEmu's
 * callback and activates the emulated card if it is not already active. Events from the emulated
 * card arrive through the CardEventListener methods, which drop events for other cards, post view
 * work to CardEmu's handler and start slower work on new threads. finish deactivates the card
 * unless the "activateOn" preference is "always", and onDestroy detaches the receiver and the
 * callback.
 */
package com.ellatro.tapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellatro.cardemu.CardEmu;
import com.ellatro.cardemu.CardEventListener;
import com.ellatro.cardemu.EmulatedCard;
import com.ellatro.tapp.helpers.Feedback;
import com.ellatro.tapp.models.Card;
import com.ellatro.tapp.models.CardArt;
import com.ellatro.tapp.models.CardRegistry;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;
import com.ellatro.virtualcard.VirtualCardInterface.Message;
import com.tapp.R;

import java.io.IOException;

public class RedemptionActivity extends Activity implements CardEventListener {

    // Class components
    Dialog dialog = null;
    /**
     * Set in onCreate only when a card is found; the pulse, fade or no animation chosen there is
     * attached to it.
     */
    LinearLayout redeemLayout;
    /**
     * Registered in onCreate before the card check and unregistered in onDestroy, so it exists
     * even when onCreate finishes early.
     */
    private BroadcastReceiver cardErrorReceiver;

    // Card shown on this screen
    Card card;

    // Emulated card used for the transaction
    private EmulatedCard virtualCard;



    /**
     * Loaded from the registry with the same id as card, so it is expected to be non-null whenever
     * card is.
     */
    private CardArt cardArt;

    /**
     * Reacts to messages sent by the emulated card.
     *
     * @param message: Message from the card
     */
    @Override
    public void onCardMessage(EmulatedCard card, Message message) {
        // Reference comparison, so events for any emulated card other than the one loaded in
        // onCreate are dropped.
        if (card == this.virtualCard) {
            switch (message.getCode()) {
                case 15:
                case 17:
                    // Codes 15 and 17 share this branch; when the last transaction status is 16
                    // nothing happens and the screen stays open. Otherwise a fade-in is posted, a
                    // start runnable runs on its own thread and the activity finishes, which can
                    // deactivate the card.
                    if (card.getLastTransactionStatus() != 16) {
                        CardEmu.getInstance().getHandler().post(new RedemptionFadeInRunnable(this));
                        new Thread(new RedemptionStartRunnable(this, this)).start();
                        this.finish();
                    }
                    break;
                case 16:
                    // Code 16 starts the flip-in and the activate runnable, then builds a retry
                    // dialog whose Ok and cancel both go to this activity's listeners. The dialog
                    // is shown by a posted runnable, like the other view changes in these
                    // callbacks.
                    CardEmu.getInstance().getHandler().post(new RedemptionFlipInRunnable(this));
                    new Thread(new RedemptionActivateRunnable(this, this)).start();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setOnCancelListener(new RedemptionCancelListener(this));
                    builder.setTitle("There was a problem with the transaction, please try again");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok", new RedemptionOkListener(this));
                    CardEmu.getInstance().getHandler().post(new RedemptionShowDialogRunnable(this, builder));
                    break;
                case 36:
                    CardEmu.getInstance().getHandler().post(new RedemptionZoomInRunnable(this));
                    break;
                case 39:
                    CardEmu.getInstance().getHandler().post(new RedemptionResetAnimationRunnable(this));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @param card: The related card
     * @param code: The short code for the message to use as an event trigger
     */
    @Override
    public void onCardCode(EmulatedCard card, short code) {
        // Same reference check as onCardMessage.
        if (card == this.virtualCard) {
            switch (code) {
                case 11:
                    CardEmu.getInstance().getHandler().post(new RedemptionFadeOutRunnable(this));
                    break;
                case 12:
                    // The card parameter shadows the field here: it is the emulated card, while
                    // this.card further down is the displayed Card model. Slide-in is posted while
                    // the card is still activated, otherwise the animation is cleared; either way
                    // a balance refresh runs on a new thread when the model has a non-empty
                    // update-balance URL.
                    if (card.isActivated()) {
                        CardEmu.getInstance().getHandler().post(new RedemptionSlideInRunnable(this));
                    } else {
                        CardEmu.getInstance().getHandler().post(new RedemptionClearAnimationRunnable(this));
                    }
                    if (this.card.getUpdateBalanceUrl() != null && this.card.getUpdateBalanceUrl().length() > 0) {
                        BalanceRefreshRunnable r = new BalanceRefreshRunnable(this, card);
                        new Thread(r).start();
                    }


                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @param cardId:     Virtual Card identifier
     */
    @Override
    public void showMessage(String cardId, String content) {
        // Unlike the event callbacks, matching here is by virtual card id. It needs non-null cardId
        // and virtualCard.
        if (cardId.equals(virtualCard.getVirtualCardId())) {
            CardEmu.getInstance().getHandler().post(new RedemptionShowCardRunnable(this, cardId, content));
        }
    }

    /**
     * @param cardId:        Virtual Card identifier
     */
    @Override
    public void showApprovalRequest(String cardId, String content, VirtualCard virtualCard) {
        if (cardId.equals(this.virtualCard.getVirtualCardId())) {
            // Relaunches this screen with its own intent, which carries NEW_TASK and SINGLE_TOP
            // from onCreate and onResume, so an instance already on top receives it through
            // onNewIntent instead of being recreated.
            startActivity(getIntent());
            CardEmu.getInstance().getHandler().post(new RedemptionShowCardWithDataRunnable(this, cardId, content, virtualCard));
        }
    }

    /**
     * @param cardId:        Virtual Card identifier
     */
    @Override
    public void showApprovalWithData(String cardId, String content, VirtualCard virtualCard, ApprovalData data) {
        if (cardId.equals(this.virtualCard.getVirtualCardId())) {
            startActivity(getIntent());
            // Same relaunch as showApprovalRequest, and the posted runnable also gets the approval
            // data.
            CardEmu.getInstance().getHandler().post(new RedemptionShowApprovalRunnable(this, cardId, content, virtualCard, data));
        }
    }

    /**
     * Only logs the tap through Feedback.
     */
    public void copyClicked(View v) {
        Feedback.log("Copy");
    }

    public void doneClicked(View v) {
        Feedback.log("Done");
        // Goes through the overridden finish, so the card may be deactivated.
        finish();
    }

    @Override
    public void finish() {
        // The screen is finished first; deactivation follows and does not depend on it.
        super.finish();
        // virtualCard is null when onCreate found no card, so there is nothing to deactivate.
        if (virtualCard != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CardEmu.getInstance());
            String activateOn = pref.getString("activateOn", null);

            // A missing preference counts as not "always", so the card is deactivated; an
            // IOException from deactivate is ignored and the card stays as it was.
            if (activateOn == null || !activateOn.equals("always")) {
                try {
                    virtualCard.deactivate();
                } catch (IOException e) {
                    // Do nothing for now;
                }
            }
        }
    }

    /**
     * With no card to show, onCreate finishes and returns at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.redeem_card);

        // Create a card communication receiver for card specific events
        IntentFilter filter = new IntentFilter();
        // The action includes this app's package name, so only broadcasts built for this package
        // match the filter.
        filter.addAction("com.ellatro.virtualcard.ApduService.messageto." + getPackageName());
        cardErrorReceiver = new CardStatusReceiver(this);

        // Register the class to respond to card specific events
        registerReceiver(cardErrorReceiver, filter);

        // Find the card by id from calling intent
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("card") > 0 && CardRegistry.findEmuCard(getIntent().getExtras().getInt("card")) != null) {
            // A card is looked up only when the "card" extra is greater than zero and the registry
            // holds it. A missing extra reads as 0, which leaves card and virtualCard null.
            this.card = CardRegistry.findCard(getIntent().getExtras().getInt("card"));
            // The outer check has already shown that findEmuCard returns non-null for this id, so
            // getEmulatedCard is not called on null.
            virtualCard = CardRegistry.findEmuCard(getIntent().getExtras().getInt("card")).getEmulatedCard();
            cardArt = CardRegistry.findArt(getIntent().getExtras().getInt("card"));
        }

        // Check to ensure card is available
        if (card != null) {
            this.redeemLayout = (LinearLayout) findViewById(R.id.redeemLayout);
            ImageView imgview = (ImageView) findViewById(R.id.merchantIcon);
            // The merchant icon takes priority and the card's icon resource is the fallback.
            // cardArt must be non-null whenever card is.
            if (cardArt.getBackCover() != null) {
                // Without a back cover the icon background is cleared rather than left as the
                // layout default.
                imgview.setBackgroundDrawable(cardArt.getBackCover());
            } else {
                imgview.setBackgroundDrawable(null);
            }
            ((TextView) findViewById(R.id.merchantName)).setText(this.card.getName());
            TextView barcodeView = (TextView) findViewById(R.id.barcode);
            // Use a smaller text size for long barcodes
            if (this.card.getBarcode() != null && this.card.getBarcode().length() > 16) {
                barcodeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f);
            } else if (this.card.getBarcode() != null && this.card.getBarcode().length() > 13) {
                barcodeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
            }

            barcodeView.setText(this.card.getBarcode());

            ((TextView) findViewById(R.id.currentBalance)).setText(this.card.getBalanceText());
        } else {
            // Since we don't have a card to display close down activity
            this.finish();
            // Returning here matters: the code below uses redeemLayout, which is only set in the
            // branch above.
            return;
        }

        if (this.virtualCard != null) {
            // Registers this activity as CardEmu's callback with the value 32; onDestroy clears it
            // with null and -1.
            CardEmu.getInstance().setCallback(this, (short) 32);
            // These flags make the later startActivity(getIntent()) calls in the approval
            // callbacks reuse a top instance.
            this.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            CardEmu.getInstance().updateActivity(this, this.getIntent());
            if (!virtualCard.isActivated()) {
                try {
                    virtualCard.activate();

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CardEmu.getInstance());
                    SharedPreferences.Editor editor = pref.edit();
                    // The activated card's id is stored as "activeCard" only when activate returns
                    // without an IOException.
                    editor.putString("activeCard", virtualCard.getVirtualCardId());
                    editor.commit();

                } catch (IOException e) {
                    // Kept in the dialog field so onDestroy can dismiss it if the activity is
                    // destroyed while it is showing.
                    dialog = new AlertDialog.Builder(this).setTitle("There is no card activated").setPositiveButton("Ok", new RedemptionOkListener(this)).create();
                    dialog.show();
                }
            }
            // Checked after the activation attempt: activated gives a pulse, not activated but
            // transacting gives a fade, and anything else no animation.
            if (virtualCard.isActivated()) {
                redeemLayout.setAnimation(Feedback.createPulseAnimation());
            } else if (virtualCard.isTransacting()) {
                redeemLayout.setAnimation(Feedback.createFadeAnimation());
            } else {
                redeemLayout.setAnimation(null);
            }
        } else {
            // A card model exists but has no emulated card; the activity finishes yet still falls
            // through to onNewIntent below.
            this.finish();
        }

        // Passes the launch intent through onNewIntent, which here only calls super.
        onNewIntent(this.getIntent());
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }

        // Runs even when onCreate finished early, since registration happened before the card
        // check.
        unregisterReceiver(cardErrorReceiver);
        CardEmu.getInstance().setCallback(null, (short) -1);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats onCreate's callback registration and flag setup each time the screen returns to
        // the foreground.
        CardEmu.getInstance().setCallback(this, (short) 32);
        this.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        CardEmu.getInstance().updateActivity(this, this.getIntent());

        // Prompt the user to enable NFC when it is needed but switched off
        if (CardEmu.getInstance().isReceiverRegistered() && !NfcAdapter.getDefaultAdapter(this).isEnabled()) {
            Toast.makeText(this.getApplicationContext(), "Please activate NFC and press Back to return to the application!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Only logs the tap through Feedback.
     */
    public void websiteClicked(View v) {
        Feedback.log("Website");
    }
}

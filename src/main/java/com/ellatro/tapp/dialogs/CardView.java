/*
 * Shows one card as a two-faced view that can flip, inflated from card_view. configureWithCard
 * fills the faces from a Card, its CardEmuItem session and a CardArt, chooses which buttons are
 * visible and attaches click listeners. flip, flipAndReturn and the package's listeners all go
 * through flipCard, which works with FlipAnimationListener to turn one face out and the other in;
 * showingBack records which face is visible. As a PinCallback it handles the result of the PIN
 * prompt that RedeemClickListener opens. It writes or clears "redeemCard" in the saved-state
 * Bundle and starts RedemptionActivity once a PIN is verified. The host must be a
 * CardListActivity, and a CardTokenCallback for onNoPinSet.
 */
package com.ellatro.tapp.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellatro.cardemu.ApiRequest;
import com.ellatro.cardemu.CardEmuItem;
import com.ellatro.cardemu.CardQueryTask;
import com.ellatro.cardemu.CardTokenCallback;
import com.ellatro.tapp.activity.CardListActivity;
import com.ellatro.tapp.activity.RedemptionActivity;
import com.ellatro.tapp.helpers.Feedback;
import com.ellatro.tapp.helpers.PinCallback;
import com.ellatro.tapp.models.Card;
import com.tapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a card in the view
 */
public class CardView extends FrameLayout implements PinCallback {
    /**
     * Used to start activities. Listeners in this package read it directly, and
     * FlipAnimationListener casts it to CardListActivity.
     */
    Context context;
    /**
     * Read only in configureWithCard, to decide whether this card is the active one.
     */
    private CardEmuItem session;
    private com.ellatro.tapp.models.CardArt cardStyle;

    /**
     * Holds both faces. The active card's pulse animation is set on it, and getCardViewLayout
     * returns it.
     */
    private FrameLayout cardFlipper;
    /**
     * Package-private so the click and animation listeners can choose which face to flip from and
     * to.
     */
    FrameLayout cardFront;
    FrameLayout cardBack;

    private ImageView frontCoverImage;
    private ImageView merchantIcon;
    private TextView merchantName;
    private TextView balanceText;

    private Button redeemButton;
    private Button deleteButton;
    private Button moreInfoButton;
    private Button moreInfoGreyButton;

    /**
     * Set at the start of flipCard rather than when the animation ends, so it already names the
     * face being turned to.
     */
    private boolean showingBack;
    /**
     * May be null. The PIN callbacks write the "redeemCard" key only when it is present.
     */
    private Bundle state;
    /**
     * Set by configureWithCard. The PIN callbacks and click listeners read it, so they depend on
     * the view having been configured first.
     */
    Card card;
    /**
     * Cast to CardListActivity in configureWithCard, and to CardTokenCallback in onNoPinSet.
     */
    Activity activity;

    public CardView(Context context, Activity activity, Bundle state, LayoutInflater inflater) {
        super(context);
        this.context = context;
        inflater.inflate(R.layout.card_view, this, true);

        cardFlipper = (FrameLayout) findViewById(R.id.cardFlipper);
        cardFront = (FrameLayout) findViewById(R.id.cardFront);
        cardBack = (FrameLayout) findViewById(R.id.cardBack);

        frontCoverImage = (ImageView) findViewById(R.id.cardFrontCoverImage);
        merchantIcon = (ImageView) findViewById(R.id.merchantIcon);
        merchantName = (TextView) findViewById(R.id.merchantName);
        balanceText = (TextView) findViewById(R.id.cardBalance);
        redeemButton = (Button) findViewById(R.id.redeem);
        deleteButton = (Button) findViewById(R.id.delete);
        moreInfoButton = (Button) findViewById(R.id.moreInfo);
        moreInfoGreyButton = (Button) findViewById(R.id.moreInfoGrey);

        this.state = state;
        this.activity = activity;

        // A new view starts with the front face showing.
        showingBack = false;

    }

    /**
     * First half of a flip turns fromLayout edge-on over 150 ms. FlipAnimationListener then shows
     * toLayout and turns it flat. flipBack requests an automatic flip back, but only when
     * animationListener is null.
     */
    final void flipCard(View fromLayout, View toLayout, Animator.AnimatorListener animationListener, boolean flipBack) {
        // Updated before the animation starts, so flip and flipAndReturn can return the new state
        // at once.
        showingBack = (toLayout == cardBack);
        // Keeps the incoming face hidden during the first half. FlipAnimationListener shows it
        // once fromLayout is edge-on.
        toLayout.setVisibility(View.GONE);
        // Turning from 0 to -90 degrees leaves the face edge-on. The second half then turns the
        // target from 90 to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(fromLayout, "rotationX", 0, -90);
        animator.setDuration(150);
        animator.addListener(new FlipAnimationListener(CardView.this, toLayout, fromLayout, animationListener, flipBack));
        animator.start();
    }

    @Override
    public void onPinVerified() {
        if (state != null) {
            // Clears the marker that onNoPinSet writes, because the PIN step has now ended.
            state.putString("redeemCard", null);
        }

        Intent intent = new Intent(context, RedemptionActivity.class);
        intent.putExtra("card", card.getCardId());
        context.startActivity(intent);
    }

    @Override
    public void onPinRejected() {
        if (state != null) {
            state.putString("redeemCard", null);
        }
    }

    @Override
    public void onNoPinSet() {
        if (state != null) {
            // Stores the card id as text. onPinVerified and onPinRejected clear it again.
            state.putString("redeemCard", card.getCardId() + "");
        }

        JSONObject request = new JSONObject();
        try {
            request.put("command", "SetPin");
        } catch (JSONException e) {
        }
        // Sends a SetPin command through CardQueryTask, with PinEntryDialogs as its handler. If
        // the activity is not a CardTokenCallback, the cast throws a ClassCastException.
        new CardQueryTask(activity, state, (CardTokenCallback) activity, new PinEntryDialogs(), "Updating Pin", "Updating Pin", new ApiRequest(request)).execute();
    }

    public void configureWithCard(
            Card card,
            CardEmuItem session,
            com.ellatro.tapp.models.CardArt cardStyle) {

        Feedback.log("configureWithCard");

        this.card = card;
        this.session = session;
        this.cardStyle = cardStyle;

        // An active card registers itself as the activity's current item and pulses.
        if(this.session.getCard().isActive()){ // active
            ((CardListActivity) activity).setCurrentItemView(this);
            //make this card float out
            cardFlipper.setAnimation(Feedback.createPulseAnimation());

        } else {
            // An inactive card clears the current item only when that item is this view.
            // Configuring some other inactive card therefore leaves the active one registered.
            if (this.equals(((CardListActivity) activity).getCurrentItemView())) {
                ((CardListActivity) activity).setCurrentItemView(null);
            }
            cardFlipper.setAnimation(null);
        }

        // Missing art sets the background to resource 0, so no image from an earlier configuration
        // stays on this view.
        if (cardStyle.getFrontCover() != null) {
            frontCoverImage.setBackgroundDrawable(this.cardStyle.getFrontCover());
        } else {
            frontCoverImage.setBackgroundResource(0);
        }
        if (cardStyle.getBackCover() != null) {
            merchantIcon.setBackgroundDrawable(this.cardStyle.getBackCover());
        } else {
            merchantIcon.setBackgroundResource(0);
        }

        merchantName.setText(card.getName());
        balanceText.setText(card.getBalanceText());

        // with the pan shown, offer delete and the grey more-info button instead of redeem and more-info
        if(this.card.isShowPan()) {
            redeemButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            moreInfoButton.setVisibility(View.GONE);
            moreInfoGreyButton.setVisibility(View.VISIBLE);
        } else {
            redeemButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            moreInfoButton.setVisibility(View.VISIBLE);
            moreInfoGreyButton.setVisibility(View.GONE);
        }

        // Listeners are recreated on every configuration. They read card through this view, so
        // they always see the latest card.
        redeemButton.setOnClickListener(new RedeemClickListener(CardView.this));
        deleteButton.setOnClickListener(new NoOpClickListener(CardView.this));
        moreInfoButton.setOnClickListener(new MoreInfoClickListener(CardView.this));
        moreInfoGreyButton.setOnClickListener(new MoreInfoClickListener(CardView.this));

        // If the back was left showing, flips to the front using the activity's shared
        // animationListener. FlipAnimationListener attaches that listener to the second half and
        // then clears it.
        if ( this.showingBack ) {
            flipCard(cardBack, cardFront, ((CardListActivity)context).animationListener, false);
        }
    }


    /**
     * If already showing, then hide; otherwise, show
     */
    public CardView flip() {
        if (showingBack) {
            flipCard(cardBack, cardFront, null, false);
        } else {
            flipCard(cardFront, cardBack, null, false);
        }
        // Returns this when the back is now showing and null when the front is.
        return showingBack ? this : null;
    }

    /**
     * Same toggle as flip, but with flipBack set the new face flips back on its own once
     * settled; the return value reflects the first flip only.
     */
    public CardView flipAndReturn() {
        if (showingBack) {
            flipCard(cardBack, cardFront, null, true);
        } else {
            flipCard(cardFront, cardBack, null, true);
        }
        return showingBack ? this : null;
    }

    public FrameLayout getCardViewLayout(){
        return cardFlipper;
    }
}

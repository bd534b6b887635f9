package com.ellatro.tapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ellatro.cardemu.CardEmuItem;
import com.ellatro.tapp.dialogs.CardView;
import com.ellatro.tapp.models.Card;
import com.ellatro.tapp.models.CardArt;

import java.util.ArrayList;

/**
 * The card list's rows: one CardView a card, over the registry's three parallel lists. A reused
 * view is configured again, which lets it flip back to its front.
 */
public class CardAdapter extends BaseAdapter {
    private final Context context;
    private final Activity activity;
    private final Bundle extras;
    private final ArrayList<Card> cards;
    private final ArrayList<CardEmuItem> emuCards;
    private final ArrayList<CardArt> arts;

    public CardAdapter(Context context, Activity activity, Bundle extras, ArrayList<Card> cards,
            ArrayList<CardEmuItem> emuCards, ArrayList<CardArt> arts) {
        this.context = context;
        this.activity = activity;
        this.extras = extras;
        this.cards = cards;
        this.emuCards = emuCards;
        this.arts = arts;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardView view;
        if (convertView instanceof CardView) {
            view = (CardView) convertView;
        } else {
            view = new CardView(context, activity, extras, LayoutInflater.from(context));
        }
        view.configureWithCard(cards.get(position), emuCards.get(position), arts.get(position));
        return view;
    }
}

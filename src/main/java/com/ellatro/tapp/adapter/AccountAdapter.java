package com.ellatro.tapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ellatro.tapp.dialogs.MerchantListItemView;
import com.ellatro.tapp.models.ImageItem;

import java.util.ArrayList;

/**
 * The merchants list's rows: one MerchantListItemView a merchant, in the list's order.
 */
public class AccountAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<ImageItem> items;

    public AccountAdapter(Activity activity, ArrayList<ImageItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MerchantListItemView view;
        if (convertView instanceof MerchantListItemView) {
            view = (MerchantListItemView) convertView;
        } else {
            view = new MerchantListItemView(activity, LayoutInflater.from(activity));
        }
        view.configureWithMerchant(items.get(position));
        return view;
    }
}

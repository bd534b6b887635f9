/*
 * List row inflated from merchant_list_item that shows an ImageItem's image as the icon and its
 * subtitle as the name. configureWithMerchant fills the row and can be called again for another
 * item.
 */
package com.ellatro.tapp.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellatro.tapp.helpers.Feedback;
import com.ellatro.tapp.models.ImageItem;
import com.tapp.R;

public class MerchantListItemView extends FrameLayout {
    private Context context;
    private ImageItem merchant;

    private ImageView icon;
    private TextView nameText;

    public MerchantListItemView(Context context, LayoutInflater inflater) {
        super(context);
        this.context = context;
        inflater.inflate(R.layout.merchant_list_item, this, true);

        icon = (ImageView) findViewById(R.id.merchant_list_item_icon);
        nameText = (TextView) findViewById(R.id.merchant_list_item_name);
    }

    public void configureWithMerchant(
            ImageItem merchant){
        Feedback.log("configureWithCard");
        this.merchant = merchant;
        // A null image leaves the icon's current background as it is, so a row that is configured
        // again keeps its earlier image.
        if (this.merchant.getImage() != null) {
            icon.setBackgroundDrawable(this.merchant.getImage());
        }
        // The name comes from the subtitle, not from a title field.
        nameText.setText(merchant.getSubtitle());
    }


}

/*
 * Shows two actions for one OutfitItem. Searching puts the item's JSON into a Bundle and opens the
 * shopping screen through Jump. Visiting records an analytics event and opens the item's URL with
 * an ACTION_VIEW intent. Each action cancels the dialog only after it has run.
 */
package net.draveza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.objects.OutfitItem;
import net.draveza.utils.Jump;

public class ItemOptionDialog extends Dialog {

    private TextView visitShopLL;
    private TextView searchProductsLL;
    private OutfitItem outfitItem;
    private Context context;

    public ItemOptionDialog(Context context, OutfitItem outfitItem) {

        super(context);

        this.outfitItem = outfitItem;
        this.context = context;

        init();
    }

    private void init() {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_item_options);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCancelable(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        this.visitShopLL = (TextView) findViewById(R.id.shop_it_tv);
        this.searchProductsLL = (TextView) findViewById(R.id.search_tv);

        // The visit-shop text is replaced by the item label only when the item has a shop-it link;
        // otherwise the layout's text stays.
        if (this.outfitItem != null && this.outfitItem.hasShopIt()) {

            this.visitShopLL.setText(this.outfitItem.getLabel());

        }


        if (this.searchProductsLL != null) {

            this.searchProductsLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Without an item the click does nothing and the dialog stays open.
                    if (outfitItem != null) {

                        Bundle bundle = new Bundle();

                        if (outfitItem != null) {

                            bundle.putString("ObjectOutfitItem", outfitItem.getJSONObject().toString());

                        }

                        Jump.intoShopping(bundle);

                        cancel();

                    }

                }
            });

        }

        if (this.visitShopLL != null) {

            this.visitShopLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (outfitItem != null && context != null) {

                        // Tracked before the URL is parsed, so the event is recorded even if
                        // opening it fails.
                        GoogleAnalyticsTasks.trackVisitShop(outfitItem.getId(), true);

                        Intent i = new Intent(Intent.ACTION_VIEW);

                        try {

                            // hasShopIt chooses between getUrl and getShopUrl as the target.
                            if (outfitItem.hasShopIt()) {

                                i.setData(Uri.parse(outfitItem.getUrl()));

                            } else {

                                i.setData(Uri.parse(outfitItem.getShopUrl()));

                            }

                            if (context != null) {

                                context.startActivity(i);

                            }

                            // Cancelled only after a successful start; any exception leaves the
                            // dialog open with no message.
                            cancel();

                        } catch (Exception e) {

                        }

                    }

                }
            });

        }

    }

}

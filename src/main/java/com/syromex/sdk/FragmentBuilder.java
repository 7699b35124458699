/*
 * Creates the dialogs for the ad code: a plain alert builder, and a full screen dialog showing an
 * ad image. A tap on the image dismisses the dialog, runs click tracking, and only then sends the
 * user to the redirect target.
 */
package com.syromex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.syromex.sdk.data.Advertisement;
import com.syromex.sdk.tasks.TriggerClickTracking;
import com.syromex.sdk.utils.AdvertisementManager;

/**
 * Builds the dialogs of the SDK: alerts, and the full screen ads that do not fit a banner view.
 */
public class FragmentBuilder {

    /**
     * Only wraps the builder; the caller sets its content and shows it.
     */
    public static AlertDialog.Builder createAlertDialog(final Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    /**
     * Shows the ad image full screen. A tap closes it and opens the click target, if any, after
     * click tracking; back closes it too.
     */
    public static void showAdvertisement(final Advertisement advertisement, final Drawable banner, final Context context) {
        // The full screen theme without a title lets the image fill the display.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(banner);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Without a click url, the tap only closes the ad.
                if (TextUtils.isEmpty(advertisement.getClickUrl())) {
                    return;
                }
                // The click target is opened only after tracking completes, in onPostExecute. It
                // uses the task's getRedirectUrl rather than the raw click url.
                final TriggerClickTracking task = new TriggerClickTracking() {
                    @Override
                    protected void onPostExecute(final String result) {
                        super.onPostExecute(result);
                        AdvertisementManager.triggerClickIntent(getRedirectUrl(), context);
                    }
                };
                task.execute(advertisement.getClickUrl());
            }
        });
        dialog.setContentView(image);
        dialog.setCancelable(true);
        dialog.show();
    }
}

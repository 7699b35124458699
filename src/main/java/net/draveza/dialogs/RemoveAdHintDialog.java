/*
 * Builds an information dialog on BaseDialog that shows a title, a hint text, a button and a
 * sign-off text, added in that order. The button opens the Preferences activity directly on the
 * PreferenceRemoveAds fragment and then cancels this dialog.
 */
package net.draveza.dialogs;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import net.draveza.R;
import net.draveza.activities.Preferences;
import net.draveza.preferencefragments.PreferenceRemoveAds;
import net.draveza.utils.Device;
import net.draveza.views.Views;

public class RemoveAdHintDialog extends BaseDialog {
    private Context context;

    public RemoveAdHintDialog(Context context) {
        super(context, 1);
        // The context is stored so initViews and the click handler can reach resources and start
        // the activity.
        this.context = context;

        initViews();
    }

    private void initViews() {
        // With a null context nothing is added, so the dialog has no title or content.
        if (context != null) {
            setTitle(context.getResources().getString(R.string.information));

            // -- Message
            String hintMsg = context.getResources().getString(R.string.remove_ad_hint);
            addText(hintMsg);

            // -- Remove Ad's Button
            Button removeAdsButton = Views.getFFXButton(context, 200, 40, context.getResources().getString(R.string.prefs_header_app), null);
            removeAdsButton.setBackgroundResource(R.drawable.rounded_ffx_transparent);
            removeAdsButton.setTextColor(context.getResources().getColor(R.color.ffx_pink_native));
            ((LinearLayout.LayoutParams) removeAdsButton.getLayoutParams()).height = Device.getDP(48);
            removeAdsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClass(context, Preferences.class);
                    // EXTRA_SHOW_FRAGMENT tells PreferenceActivity to open the named fragment
                    // straight away.
                    i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceRemoveAds.class.getName());

                    if (context != null) {
                        context.startActivity(i);
                        // The dialog is cancelled only after the activity has been started.
                        cancel();
                    }
                }
            });
            addChildView(removeAdsButton);

            // -- message
            hintMsg = context.getResources().getString(R.string.your_ffx_team);
            addText(hintMsg);
        }
    }
}

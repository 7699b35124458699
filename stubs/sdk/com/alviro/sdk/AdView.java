// Stand-in for the ad network's (Alviro) SDK face: a view that "loads" a plain placeholder ad.
package com.alviro.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

    private AdListener listener;

    public AdView(Context context, String token, AdSize size) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the placeholder ad and reports onAdLoad on the main thread.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setText("Ad");
                if (listener != null) {
                    listener.onAdLoad(AdView.this);
                }
            }
        });
    }
}

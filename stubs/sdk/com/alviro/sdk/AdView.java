// Stand-in for the ad network's (Alviro) SDK face: a view that shows the ad server's creative for its token and size in
// the SDK's own AdCreativeView.
package com.alviro.sdk;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private final AdCreativeView creative;
    private final String url;
    private AdListener listener;

    public AdView(Context context, String token, AdSize size) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
        url = "http://adserver.example/alviro/ad?token=" + Uri.encode(token) + "&width=" + size.width + "&height=" + size.height;
        creative = new AdCreativeView(context, AdType.INLINE);
        creative.setEnvironment(new AdCreativeView.Environment(
                new AdActivityPresenter(context),
                new AdCreativeViewExpander(context),
                new AdCreativeViewResizer(context),
                new AdCreativeViewOrienter(context),
                new AdCreativeViewHider(context),
                new AdCreativeViewPictureSaver(context)
        ));
        creative.setLoadListener(new AdCreativeView.LoadListener() {
            @Override
            public void onAdCreativeViewLoad(AdCreativeView sender) {
                if (listener != null) {
                    listener.onAdLoad(AdView.this);
                }
            }

            @Override
            public void onAdCreativeViewFailedToLoad(AdCreativeView sender) {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdView.this);
                }
            }
        });
        addView(creative, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the creative; the load or its failure is reported to the listener.
     */
    public void loadAd() {
        creative.loadAdFromUrl(url);
    }
}

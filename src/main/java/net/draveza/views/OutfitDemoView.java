/*
 * Runs a timed slideshow in an ImageSwitcher. init installs an ImageView factory, fade animations
 * and a placeholder picture. startShow then arms a RefreshHandler that every five seconds calls
 * updateOutfit(false). Each tick downloads the next URL from the fixed list through
 * UrlImageViewHelper, and the shared imageCallback swaps the bitmap in, which plays the fade.
 * currentPosition is the only cursor and wraps to zero past the last URL, and stopShow cancels the
 * pending tick, which is what ends the loop.
 */
package net.draveza.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import net.draveza.R;

public class OutfitDemoView extends ImageSwitcher {

    /**
     * Delay in milliseconds between slides; each tick reschedules itself with this value.
     */
    private static final long UPDATE_OUTFIT_INTERVAL = 5000; // 5 sec.

    private final String[] imageUrls = {
            "https://cdn.example/outfits/zoom_f528764d624db129b32c21fbca0cb8d6_4e70010dad046",
            "https://cdn.example/outfits/zoom_4fec5bc7eb736_f528764d624db129b32c21fbca0cb8d6",
            "https://cdn.example/outfits/zoom_f528764d624db129b32c21fbca0cb8d6_4e24c6d213c46",
            "https://cdn.example/outfits/zoom_f528764d624db129b32c21fbca0cb8d6_4db49e517d9c9",
            "https://cdn.example/outfits/zoom_4f306f89b2a37_f528764d624db129b32c21fbca0cb8d6",
            "https://cdn.example/outfits/zoom_5124545537f44_f528764d624db129b32c21fbca0cb8d6",
            "https://cdn.example/outfits/zoom_52f8dca529096_510ec8b3181dd41c08c9fd6a520992ea",
            "https://cdn.example/outfits/zoom_f528764d624db129b32c21fbca0cb8d6_4dd0c4bec1d82",
            "https://cdn.example/outfits/zoom_51b76f2926bd7_f528764d624db129b32c21fbca0cb8d6",
            "https://cdn.example/outfits/zoom_50d979b9ec0d8_f528764d624db129b32c21fbca0cb8d6",
            "https://cdn.example/outfits/zoom_4efd1dc43a31c_f528764d624db129b32c21fbca0cb8d6",
            "https://cdn.example/outfits/zoom_4fe453b587286_f528764d624db129b32c21fbca0cb8d6",
            "https://cdn.example/outfits/zoom_4f510f6280e4b_f528764d624db129b32c21fbca0cb8d6",
            "https://cdn.example/outfits/zoom_52b34d50cd616_a66b7981d53731648fe2fd3357ede2bf",
            "https://cdn.example/outfits/zoom_517019c1825a7_f528764d624db129b32c21fbca0cb8d6"};


    //---------------------------------------------------------------
    // var
    //---------------------------------------------------------------

    private int currentPosition = 0;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates the view, normally the UI thread, and its ticks run there.
     */
    private RefreshHandler refreshHandler = new RefreshHandler();

    /**
     * Shared by every load, so each bitmap that arrives becomes the shown image in arrival order.
     * A null bitmap is ignored and any exception while setting it is swallowed, so a failed
     * download leaves the previous slide in place.
     */
    private UrlImageViewCallback imageCallback = new UrlImageViewCallback() {
        @Override
        public void onLoaded(ImageView imageView, Bitmap bitmap, String s, boolean b) {
            try {
                if (bitmap != null && getResources() != null) {
                    setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            } catch (Exception e) {
                // nothing to do here
            }
        }
    };

    //---------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------

    public OutfitDemoView(Context context) {
        super(context);
        init();
    }

    public OutfitDemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //---------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------

    public void startShow() {
        // Passing true only schedules the first tick, so the placeholder stays up for a full
        // interval before the first download starts.
        updateOutfit(true);
    }


    public void stopShow() {
        if (refreshHandler != null) {
            // Removing the single pending tick stops the chain, because each tick only continues
            // by rescheduling itself.
            refreshHandler.removeMessages(0);
        }
    }

    public void updateOutfit(boolean viaSleep) {
        // Rescheduling comes first, so the next tick is armed even if the load below throws. sleep
        // also drops any earlier pending tick, so repeated calls never stack timers.
        refreshHandler.sleep(UPDATE_OUTFIT_INTERVAL);

        if (!viaSleep) {

            // Wraps the cursor: after the fifteenth URL (index 14) it reaches 15 and is reset to 0
            // here, so the show loops without end.
            if (currentPosition < 0) {
                currentPosition = 0;
            } else if (currentPosition >= imageUrls.length) {
                currentPosition = 0;
            }

            UrlImageViewHelper.loadUrlDrawable(getContext(), imageUrls[currentPosition], 600000, imageCallback);

            // Advanced after the request, so the cursor always names the next URL to fetch.
            currentPosition++;
        }

    }

    //---------------------------------------------------------------
    // Private methods
    //---------------------------------------------------------------

    private void init() {

        // set factory
        this.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // setFactory calls this to build the two children the switcher alternates between;
                // each fills the switcher and crops to keep the picture's aspect ratio.
                ImageView outfit = new ImageView(getContext());
                outfit.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                outfit.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return outfit;
            }
        });

        // init animation
        setInAnimation(getContext(), R.anim.fade_in_long);
        setOutAnimation(getContext(), R.anim.fade_out_long);

        // set first image
        setImageResource(R.drawable.picture_demo_02);

    }

    //---------------------------------------------------------------
    // subclasses
    //---------------------------------------------------------------

    @SuppressLint("HandlerLeak")
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Performs one slide step; updateOutfit re-arms the handler itself, which keeps the
            // loop going.
            updateOutfit(false);
        }

        public void sleep(long delayMillis) {
            // Only message code 0 is ever used, so clearing it first guarantees at most one
            // pending tick.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

}

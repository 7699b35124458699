/*
 * Shows a horizontal row of equally wide, faded ImageSwitchers that slowly cycle through outfit
 * preview images. setNumViews builds the row. startShow(list) then requests one preview per tile
 * and arms a RefreshHandler that downloads one more preview every three seconds. All downloads
 * share one callback that hands each arriving bitmap to the next tile in turn. The row therefore
 * changes one tile per tick, from left to right, wrapping around at the end.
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
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import net.draveza.R;
import net.draveza.objects.Outfit;

public class OutfitShowView extends LinearLayout {

    /**
     * Milliseconds between ticks.
     */
    private static final long UPDATE_OUTFIT_INTERVAL = 3000; // 3 sec.

    //---------------------------------------------------------------
    // var
    //---------------------------------------------------------------

    private ArrayList<Outfit> outfits;
    /**
     * Index into outfits of the next preview to download; it wraps to 0 past the end.
     */
    private int currentPosition = 0;

    private RefreshHandler refreshHandler = new RefreshHandler();

    private ArrayList<ImageSwitcher> imageSwitchers = new ArrayList<ImageSwitcher>();

    /**
     * Index of the tile that receives the next arriving bitmap; it moves independently of
     * currentPosition.
     */
    private int currentViewPosition = 0;

    boolean test = false;

    private UrlImageViewCallback imageCallback = new UrlImageViewCallback() {
        @Override
        public void onLoaded(ImageView imageView, Bitmap bitmap, String s, boolean b) {
            try {
                if (bitmap != null && getResources() != null) {
                    // Wraps after the last tile, so with 3 tiles the bitmaps go to tiles 0, 1, 2,
                    // 0 and so on, in arrival order rather than request order. With no tiles, get
                    // throws and the catch drops the bitmap.
                    if (currentViewPosition >= imageSwitchers.size()) {
                        currentViewPosition = 0;
                    }
                    imageSwitchers.get(currentViewPosition).setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    currentViewPosition++;
                }
            } catch (Exception e) {
                // nothing to do here
            }
        }
    };

    //---------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------

    public OutfitShowView(Context context) {
        super(context);
        init();
    }

    public OutfitShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //---------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------

    public void setNumViews(int numViews) {

        // remove views
        this.removeAllViews();
        // Clears the list together with the children and resets the tile cursor, so the next
        // bitmap goes to the new first tile.
        imageSwitchers.clear();
        currentViewPosition = 0;

        // add views
        for (int i=0; i<numViews; i++) {
            addView();
        }
    }

    public void startShow() {
        // Resumes with the list already held; without one nothing is scheduled.
        if (this.outfits != null && this.outfits.size() != 0) {
            updateOutfit(true);
        }
    }

    public void startShow(ArrayList<Outfit> outfits) {

        // reference
        this.outfits = outfits;

        if (outfits != null && outfits.size() != 0) {

            if (imageSwitchers != null) {
                for (int i=0; i<imageSwitchers.size(); i++) {
                    if (i < outfits.size()) {
                        UrlImageViewHelper.loadUrlDrawable(getContext(), outfits.get(i).getImagePreviewURL(), 600000, imageCallback);
                        // Ends at the last index requested. With 3 tiles and 5 outfits, loads go
                        // out for 0, 1 and 2 and currentPosition is 2, so the first tick fetches
                        // index 2 again and later ticks continue with 3, 4 and 0.
                        currentPosition = i;
                    }
                }

            }

            // start updating Logic
            updateOutfit(true);
        } else {
            // A null or empty list cancels any pending tick, so updateOutfit never indexes it.
            stopShow();
        }
    }

    public void stopShow() {
        if (refreshHandler != null) {
            refreshHandler.removeMessages(0);
        }
    }

    public void updateOutfit(boolean viaSleep) {
        // Rearmed before loading so the loop keeps running, and sleep keeps at most one pending
        // tick.
        refreshHandler.sleep(UPDATE_OUTFIT_INTERVAL);

        if (!viaSleep) {

            if (currentPosition < 0) {
                currentPosition = 0;
            } else if (currentPosition >= outfits.size()) {
                currentPosition = 0;
            }

            UrlImageViewHelper.loadUrlDrawable(getContext(), outfits.get(currentPosition).getImagePreviewURL(), 600000, imageCallback);

            currentPosition++;
        }

    }

    //---------------------------------------------------------------
    // Private methods
    //---------------------------------------------------------------

    /** add View
     *
     */
    private void addView() {

        // create Image Switcher
        ImageSwitcher imageSwitcher = new ImageSwitcher(getContext());

        // set factory
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView outfit = new ImageView(getContext());
                outfit.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                outfit.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return outfit;
            }
        });

        // init animation
        imageSwitcher.setInAnimation(getContext(), R.anim.fade_in_long);
        imageSwitcher.setOutAnimation(getContext(), R.anim.fade_out_long);

        // set layout prams
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
        // Every tile gets the same 100-pixel base width and weight 1, so the remaining space is
        // split evenly and all tiles end up equally wide.
        lp.weight = 1f;
        imageSwitcher.setLayoutParams(lp);

        // set alpha
        imageSwitcher.setAlpha(0.2f);

        // Added to the list in the same order as to the layout, so the callback's tile index
        // matches each tile's left-to-right position.
        imageSwitchers.add(imageSwitcher);

        // add to Layout
        addView(imageSwitcher);
    }

    /** initialized View
     *
     */
    private void init() {

        // set orientation
        this.setOrientation(HORIZONTAL);
    }

    //---------------------------------------------------------------
    // subclasses
    //---------------------------------------------------------------

    @SuppressLint("HandlerLeak")
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Performs one tick; updateOutfit re-arms the next.
            updateOutfit(false);
        }

        public void sleep(long delayMillis) {
            // Only message code 0 is used, so removing it first cancels any earlier pending tick.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

}

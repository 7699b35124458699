/*
 * Shows an outfit photo loaded from a URL in a zoomable image, with a centred spinner while
 * loading, and lays item tag buttons over the photo. loadOutfit starts the download, and its
 * callback stores the bitmap and its pixel size and sets isLoaded. A pre-draw listener on the
 * image then reads this layout's measured size. The first time it finds the image loaded, it
 * computes the fit-inside scale and centring offsets, builds the tags and removes itself. Items
 * must be supplied before that pass, because generateTags consumes the list. Zoom callbacks and
 * showItems share one visibility rule for the tags.
 */
package net.draveza.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import net.draveza.objects.Dimension;
import net.draveza.objects.OutfitItem;
import net.draveza.utils.Device;

public class OutfitView extends RelativeLayout {

    /**
     * Child that draws the photo and reports zoom, click and double-click through the listener set
     * up in init.
     */
    private ZoomImageView outfitImage;
    private String outfitImageUrl;
    /**
     * Tags are shown only while this is true and the image is not zoomed.
     */
    private boolean showItems = true;

    /**
     * Measured size of this layout, refreshed on every pre-draw pass until the listener removes
     * itself.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Pixel size of the loaded bitmap; it stays 0 until a load succeeds, and calculatescaleFactor
     * divides by it, so it runs only after isLoaded is set.
     */
    private int originalOutfitImageHeight = 0;
    private int originalOutfitImageWidth = 0;

    /**
     * Scale and offsets that map bitmap pixels to view pixels for tag placement, written by
     * calculatescaleFactor.
     */
    private float scaleFactor = 1;
    private float outfitOffsetX = 0;
    private float outfitOffsetY = 0;

    /**
     * isLoaded and areTagsGenerated together make tag generation happen at most once, and only
     * after a bitmap has arrived.
     */
    private boolean isLoaded = false;
    private boolean areTagsGenerated = false;
    private boolean isZoomMode = false;

    private UrlImageViewCallback onOutfitLoadCompleteListener;

    /**
     * Tag views created by generateTags, kept so their visibility can be switched later.
     */
    private ArrayList<View> itemTags = new ArrayList<>();
    boolean test = true;
    private ProgressBar progressBar;
    private ZoomImageView.ZoomImageViewListener mZoomImageViewListener;
    private ArrayList<OutfitItem> outfitItems;

    public OutfitView(Context context) {
        super(context);
        init(context);
    }

    public OutfitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Items are stored before the load starts, so they are in place when the pre-draw pass builds
     * the tags.
     */
    public OutfitView(Context context, String outfitUrl, ArrayList<OutfitItem> items) {
        super(context);
        init(context);
        this.outfitItems = items;
        loadOutfit(outfitUrl);
    }

    private void init(final Context context) {

        this.outfitImage = new ZoomImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        this.outfitImage.setZoomImageViewListener(new ZoomImageView.ZoomImageViewListener() {
            @Override
            public void onZoom(float scaleFactor) {

                // A zoom factor of exactly 1.0 counts as unzoomed; any other value hides the tags
                // through updateItemVisibility.
                if (scaleFactor == 1.0) {
                    isZoomMode = false;
                } else {
                    isZoomMode = true;
                }
                updateItemVisibility();
                if (mZoomImageViewListener != null) mZoomImageViewListener.onZoom(scaleFactor);


            }

            @Override
            public void onDoubleClick() {
                if (mZoomImageViewListener != null) mZoomImageViewListener.onDoubleClick();
            }

            @Override
            public void onClick() {
                if (mZoomImageViewListener != null) mZoomImageViewListener.onClick();
            }
        });

        /**
         * The measured size is not available right after creation, so the tags are generated
         * on a pre-draw pass once the image has been loaded.
         */
        this.outfitImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                viewWidth = getMeasuredWidth();
                viewHeight = getMeasuredHeight();

                // Checked on every pre-draw pass; until a bitmap has loaded, the listener stays
                // registered and simply lets the draw go ahead by returning true.
                if (isLoaded && !areTagsGenerated) {

                    // The scale must be computed first, because each tag takes scaleFactor and the
                    // offsets when it is built.
                    calculatescaleFactor();
                    generateTags();

                    ViewTreeObserver vto = outfitImage.getViewTreeObserver();
                    // Removing the listener here stops later layout passes from recomputing the
                    // scale or rebuilding tags.
                    if (vto != null) vto.removeOnPreDrawListener(this);

                }

                return true;
            }
        });

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams pbLayoutParams = new RelativeLayout.LayoutParams(Device.getDP(40), Device.getDP(40));
        pbLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        pbLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The spinner is added after the image, so RelativeLayout draws it on top.
        this.addView(outfitImage, lp);
        this.addView(progressBar, pbLayoutParams);


    }

    /**
     * Required to position the tags in the correct place on the image.
     */
    private void calculatescaleFactor() {
        /**
         * Get the image factor.
         */
        scaleFactor = (float) viewWidth / (float) originalOutfitImageWidth;

        /**
         * If the scaled image is taller than the view, scale with respect to height.
         */
        if (originalOutfitImageHeight * scaleFactor > viewHeight) {

            // Example: a 1080x1920 view and a 600x1200 bitmap give 1.8 first; 1200*1.8=2160 is
            // more than 1920, so the scale becomes 1.6 and offsetX = (1080-960)/2 = 60.
            scaleFactor = (float) viewHeight / (float) originalOutfitImageHeight;

            /**
             * Difference of measured width and the new width of the scaled image divided by two gives
             * left and right offsets. Because both are the same a single value is enough.
             */
            outfitOffsetX = Math.abs((float) viewWidth - (float) originalOutfitImageWidth * scaleFactor) / 2;
            outfitOffsetY = 0f;
        } else {
            outfitOffsetX = 0f;
            // Example: a 600x800 bitmap in a 1080x1920 view keeps the scale at 1.8; 800*1.8=1440,
            // so offsetY = (1920-1440)/2 = 240.
            outfitOffsetY = Math.abs((float) viewHeight - (float) originalOutfitImageHeight * scaleFactor) / 2;
        }

        /**
         * With a scale factor of 1 the offsets are taken from the unscaled image size.
         */
        if (scaleFactor == 1) {
            // These use int arithmetic, so an odd difference loses half a pixel before the value
            // is widened to float.
            outfitOffsetX = Math.abs(viewWidth - originalOutfitImageWidth) / 2;
            outfitOffsetY = Math.abs(viewHeight - originalOutfitImageHeight) / 2;
        }
    }

    public void loadOutfit(String outfitImageUrl) {

        this.outfitImageUrl = outfitImageUrl;
        // The spinner is shown even when the URL is null, and in that case no callback will hide
        // it again.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (outfitImage != null && outfitImageUrl != null)
            UrlImageViewHelper.loadUrlDrawable(getContext(), outfitImageUrl, 600000, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                // On a null bitmap, isLoaded stays false, so tags are never generated, but the
                // spinner is still hidden and the external listener is still called.
                if (outfitImage != null && loadedBitmap != null) {
                    isLoaded = true;
                    // Setting the bitmap triggers a new layout and draw, and the pre-draw listener
                    // uses that pass to generate the tags.
                    outfitImage.setImageBitmap(loadedBitmap);
                    originalOutfitImageWidth = loadedBitmap.getWidth();
                    originalOutfitImageHeight = loadedBitmap.getHeight();
                }
                if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                if (onOutfitLoadCompleteListener != null)
                    onOutfitLoadCompleteListener.onLoaded(imageView, loadedBitmap, url, loadedFromCache);
                }
            });
    }

    public String getOutfitImageUrl() {
        return outfitImageUrl;
    }

    /**
     * Already created tags update at once; tags not yet built pick up this flag in generateTags.
     */
    public void showItems(boolean showItems) {
        this.showItems = showItems;
        updateItemVisibility();
        invalidate();
    }

    public ImageView getOutfitImageView() {
        return outfitImage;
    }

    /**
     * Only has an effect before tags are generated, because generateTags clears the list and never
     * runs again.
     */
    public void setOutfitItems(ArrayList<OutfitItem> outfitItems) {
        this.outfitItems = outfitItems;
    }

    /**
     * Generate tags which show item information.
     */
    private void generateTags() {

        // Set before the loop, so a null item list also marks generation as done.
        areTagsGenerated = true;

        if (outfitItems != null) {
            for (int i = 0; i < outfitItems.size(); i++) {
                // Only items that pass at least one of these two checks get a tag.
                if (outfitItems.get(i).hasValidShoppingUrl() || outfitItems.get(i).isPresentable()) {
                    // Offsets are truncated to whole pixels when they are handed to the tag.
                    OutfitTagButton tag = new OutfitTagButton(getContext(), outfitItems.get(i), new Dimension(viewWidth, viewHeight), null, scaleFactor, new Dimension((int) outfitOffsetX, (int) outfitOffsetY));
                    // Initial visibility follows showItems only; zoom state is applied the next
                    // time updateItemVisibility runs.
                    if (showItems) tag.setVisibility(View.VISIBLE);
                    else tag.setVisibility(View.INVISIBLE);
                    itemTags.add(tag);
                    addView(tag);
                }
            }
        }

        // The list is dropped once it has been turned into tag views.
        outfitItems = null;

    }

    private void updateItemVisibility() {

        if (itemTags != null) {
            int visibility = View.INVISIBLE;
            if (showItems && !isZoomMode) {
                visibility = View.VISIBLE;
            }
            for (View tag : itemTags) {
                tag.setVisibility(visibility);
                // Visible tags are raised each time so they stay above the image and the spinner.
                if (visibility == View.VISIBLE) tag.bringToFront();
            }
        }
    }

    public void setOnOutfitLoadCompleteListener(UrlImageViewCallback onOutfitLoadCompleteListener) {
        this.onOutfitLoadCompleteListener = onOutfitLoadCompleteListener;
    }

    public void setZoomImageViewListener(ZoomImageView.ZoomImageViewListener zoomImageViewListener) {
        this.mZoomImageViewListener = zoomImageViewListener;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }

    /**
     * Detaches both external listeners and the image's zoom callback; a download still in flight
     * will call back, but it finds the external listener null.
     */
    public void cleanUp() {
        if (outfitImage != null) outfitImage.setZoomImageViewListener(null);
        mZoomImageViewListener = null;
        onOutfitLoadCompleteListener = null;
    }

}

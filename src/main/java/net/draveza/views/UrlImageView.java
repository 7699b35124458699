/*
 * Shows an image fetched from a URL inside a view switcher that flips between a placeholder at
 * child index 0 and the image view at index 1. Loading through loadImage(String) or loadImage()
 * first shows the placeholder, hands the URL to UrlImageViewHelper, and in its callback switches
 * to the image, marks the view loaded and notifies the optional listener. The other setters put a
 * bitmap, resource or drawable straight into the image view and switch to index 1 themselves.
 * Every setDisplayedChild call therefore depends on the child order set up in initialize.
 */
package net.draveza.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.etsy.android.grid.util.DynamicHeightImageView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * A view that loads and displays an image specified by
 * the URL. See loadImage(String) and setImageUrl(String).
 */
public class UrlImageView extends ViewSwitcher {
    private ImageLoadCompleteListener mOnImageLoadCompleteListener;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
    private DynamicHeightImageView imageView;
    private String imageUrl;
    /**
     * Set to true by the load callback; nothing in this class sets it back to false.
     */
    private boolean isLoaded = false;

    public UrlImageView(Context context) {
        super(context);
        initialize(context, null);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes go to the superclass only and no URL is read from them, so a URL must
        // be set before loadImage() is called.
        initialize(context, null);
    }

    public UrlImageView(Context context, String url) {
        super(context);
        initialize(context, url);
    }

    private void initialize(Context context, String url) {
        imageUrl = url;
        // The placeholder must be added first, because the addView at index 1 in addImageView
        // needs a child already at index 0.
        addLoadingSpinnerView(context);
        addImageView(context);
    }

    private void addLoadingSpinnerView(Context context) {
        addView(new TextView(context), 0);
    }

    private void addImageView(Context context) {
        imageView = new DynamicHeightImageView(context);
        // At construction this is always the field default, CENTER_INSIDE; setScaleType changes it
        // later.
        imageView.setScaleType(scaleType);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootParams.gravity = Gravity.CENTER;
        addView(imageView, 1, rootParams);
    }

    /**
     * @param url the url of the image to fetch/display
     */
    public void loadImage(String url) {
        this.imageUrl = url;
        // Shows the placeholder while the new image is fetched.
        setDisplayedChild(0);
        loadImage();
    }

    public void setImage(Bitmap imageBitmap) {
        if(imageBitmap != null && imageView != null) {
            imageView.setImageBitmap(imageBitmap);
            setDisplayedChild(1);
        }
    }

    /**
     * Asynchronously loads the image specified by getImageUrl()
     */
    public void loadImage() {
        // Throws when no URL came from the constructor, setImageUrl or loadImage(String).
        if (imageUrl == null) {
            throw new IllegalStateException("image URL is null; did you forget to set it for this view?");
        } else {
            // Passes no default drawable and a duration of 10*60*1000 = 600,000 ms (ten minutes)
            // to the helper, which puts the downloaded drawable into imageView.
            UrlImageViewHelper.setUrlDrawable(imageView, imageUrl, null, 10*60*1000,
                    new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            isLoaded = true;
                            setDisplayedChild(1);
                            // The imageView parameter here shadows the field and may be null,
                            // hence the check before invalidate.
                            if(imageView != null) {
                                imageView.invalidate();
                            }

                            if(mOnImageLoadCompleteListener != null) { mOnImageLoadCompleteListener.onImageLoadComplete(); }
                        }
                    });
        }
    }

    public void loadImageResource(int resourceID) {
        // Switches to the image child without changing isLoaded.
        setDisplayedChild(1);
        imageView.setImageResource(resourceID);
    }

    /**
     * Return if the image is completely loaded of not
     * @return true if image is completeley loaded, otherwise false
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * @param imageUrl the url of the image to fetch/display
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setNoImageDrawable(int imageResourceID) {
        if(imageView != null) {
            imageView.setImageDrawable(getContext().getResources().getDrawable(imageResourceID));
        }
        setDisplayedChild(1);
    }

    @Override
    public void reset() {
        super.reset();
        // Showing index 0 after the superclass reset brings the placeholder back.
        setDisplayedChild(0);
    }

    public void setScaleType(ImageView.ScaleType newScaleType) {
        scaleType = newScaleType;
        if(imageView != null) {
            imageView.setScaleType(scaleType);
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public DynamicHeightImageView getImageView() {
        return imageView;
    }

    public void clear() {
        // Only flips to the placeholder; the image view keeps its current drawable.
        setDisplayedChild(0);
    }

    public interface ImageLoadCompleteListener {
        public void onImageLoadComplete();
    }

    public void setOnImageLoadCompleteListener(ImageLoadCompleteListener imageLoadCompleteListener) {
        mOnImageLoadCompleteListener = imageLoadCompleteListener;
    }

    public void setTransparentImage() {
        if(imageView != null) {
            // 0xFFFFFF has an alpha byte of zero, so this white color draws as fully transparent.
            ColorDrawable d = new ColorDrawable(0xFFFFFF);
            imageView.setImageDrawable(d);
        }
    }
}

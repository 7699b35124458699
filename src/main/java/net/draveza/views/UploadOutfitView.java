package net.draveza.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import net.draveza.objects.Dimension;
import net.draveza.objects.OutfitItem;

/**
 * Shows the outfit bitmap in a RotationImageView and keeps one OutfitTagButton per tagged item on
 * top of it. Tapping the image adds a tag, and tags are hidden while a rotation is in progress.
 */
public class UploadOutfitView extends RelativeLayout {
    private RotationImageView outfitImage;
    private ArrayList<OutfitTagButton> outfitTags = new ArrayList<OutfitTagButton>();
    private ArrayList<OutfitItem> preLoadedOutfitItems;
    private ItemChangeListener mItemChangeListener;
    private boolean preLoadedOutfitItemsGenerated = false;
    private boolean itemsAreVisible = true;

    public UploadOutfitView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init(context);
    }

    public UploadOutfitView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Constructor to create and prepare a OutfitView
     *
     * @param context the current context
     * @param imageUrl image url to the outfit
     * @param outfitItems outfit items to place on the image (outfit)
     */
    public UploadOutfitView(Context context, String imageUrl, ArrayList<OutfitItem> outfitItems) {
        super(context);

        init(context);
    }

    /**
     * The image is added as the first child, so tags added later draw above it.
     */
    private void init(Context context) {
        // add outfit image
        outfitImage = new RotationImageView(context);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootParams.gravity = Gravity.CENTER;

        // on outfit click
        outfitImage.setOnImageClickListener(new RotationImageView.ImageClickListener() {
            @Override
            public void onImageClick(Point clickLocation) {
                addTag(clickLocation);
            }
        });

        // on image rotated
        outfitImage.setOnImageRotationListener(new RotationImageView.ImageRotationListener() {
            @Override
            public void onImageRotation(final double degrees, boolean rotationFinished) {
                // While a rotation runs, tags are hidden once. When it finishes, they are
                // repositioned and shown again.
                if(outfitTags != null) {
                    for(final OutfitTagButton tag : outfitTags) {
                        if(rotationFinished) {
                            // A zero-degree result skips repositioning, but the tags are still
                            // made visible again.
                            if(degrees != 0) {
                                // rotate the tag along with the outfit image
                                tag.rotate(degrees, outfitImage.getScaleFactor(), new Dimension(outfitImage.getBitmap().getWidth(), outfitImage.getBitmap().getHeight()), outfitImage.getOffset());
                            }
                            tag.setVisibility(VISIBLE);
                        } else {
                            // itemsAreVisible limits hiding to the first in-progress event rather
                            // than every update.
                            if(itemsAreVisible) {
                                tag.setVisibility(INVISIBLE);
                            }
                        }
                    }
                }

                // Records the state for the next event: false while rotating, true once finished.
                itemsAreVisible = rotationFinished;
            }
        });

        outfitImage.setOnDrawCompleteListener(new RotationImageView.DrawCompleteListener() {
            @Override
            public void onDrawComplete() {
                // places the preloaded Items after the outfit image was successfully finished loading
                if(!preLoadedOutfitItemsGenerated && preLoadedOutfitItems != null) {
                    for(final OutfitItem item : preLoadedOutfitItems) {
                        addPreLoadedTag(item);
                        preLoadedOutfitItemsGenerated = true;
                    }
                }
            }
        });

        addView(outfitImage, rootParams);
    }

    /**
     * Loads the Outfit image to the view
     * @param OutfitImageUrl url of the outfit image
     */
    public void loadOutfit(String OutfitImageUrl) {
        if(outfitImage != null && OutfitImageUrl != null) {
            // Cache duration of 10 * 60 * 1000 = 600,000 ms, which is 10 minutes.
            UrlImageViewHelper.loadUrlDrawable(getContext(), OutfitImageUrl, 10 * 60 * 1000, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    // set the loaded bitmap as outfit image
                    if(outfitImage != null && loadedBitmap != null) {
                        // A null bitmap is ignored and the current image is kept.
                        outfitImage.setNewBitmap(loadedBitmap);
                    }
                }
            });
        }
    }

    /**
     * Adds an Outfit tag to the view and starts the edit mode
     * @param clickLocation the clicked point on the outfit image
     */
    private void addTag(final Point clickLocation) {
        if(outfitImage != null) {
            if(outfitTags == null) {
                outfitTags = new ArrayList<OutfitTagButton>();
            }

            OutfitItem newItem = new OutfitItem();
            // A new tag starts with empty type and brand for the user to fill in through the edit
            // mode opened below.
            newItem.setType("");
            newItem.setBrand("");
            Point newPoint = new Point();
            // Converts the view coordinate into a bitmap coordinate: subtract the offset, then
            // divide by the scale factor. For example, x = 300, scale 1.5 and offset width 20 give
            // (300 - 20) / 1.5 = 186. The int cast truncates.
            newPoint.x = (int)((clickLocation.x - outfitImage.getOffset().getWidth()) / outfitImage.getScaleFactor());
            newPoint.y = (int)((clickLocation.y - outfitImage.getOffset().getHeight()) / outfitImage.getScaleFactor());
            newItem.setTagPoint(newPoint);

            final OutfitTagButton tag = new OutfitTagButton(getContext(), newItem, new Dimension(getWidth(), getHeight()),
                    new Dimension(outfitImage.getBitmap().getWidth(), outfitImage.getBitmap().getHeight()), outfitImage.getScaleFactor(), outfitImage.getOffset());
            // On destroy, the tag is dropped from the list and the listener gets the reduced
            // count.
            tag.setOnTagDestroyListener(new OutfitTagButton.TagDestroyListener() {
                @Override
                public void onTagDestroyed() {
                    if(outfitTags != null) {
                        outfitTags.remove(tag);
                    }

                    // item has changed (destroyed)
                    if(mItemChangeListener != null) {
                        mItemChangeListener.onItemChange(outfitTags.size());
                    }
                }
            });
            tag.enableTagMoving(true);
            tag.enableEditMode(true);
            // Only user-created tags open the editor right away. Preloaded tags do not.
            tag.edit();

            // The tag is added to the list before notifying, so the reported count includes it.
            outfitTags.add(tag);
            addView(tag);

            // item has changed (added)
            if(mItemChangeListener != null) {
                mItemChangeListener.onItemChange(outfitTags.size());
            }
        }
    }

    /**
     * Adds the preloaded Item to the requester view
     * @param preloadedItem the preloaded item
     */
    private void addPreLoadedTag(OutfitItem preloadedItem) {
        // clone the preloadedItem (create a backup of the values)
        OutfitItem newItem = new OutfitItem(preloadedItem.getJSONObject());

        final OutfitTagButton tag = new OutfitTagButton(getContext(), newItem, new Dimension(getWidth(), getHeight()),
                new Dimension(outfitImage.getBitmap().getWidth(), outfitImage.getBitmap().getHeight()), outfitImage.getScaleFactor(), outfitImage.getOffset());
        tag.setOnTagDestroyListener(new OutfitTagButton.TagDestroyListener() {
            @Override
            public void onTagDestroyed() {
                if(outfitTags != null) {
                    outfitTags.remove(tag);
                }

                // item has changed (destroyed)
                if(mItemChangeListener != null) {
                    mItemChangeListener.onItemChange(outfitTags.size());
                }
            }
        });
        tag.enableTagMoving(true);
        tag.enableEditMode(true);

        outfitTags.add(tag);
        addView(tag);

        // item has changed (added)
        if(mItemChangeListener != null) {
            mItemChangeListener.onItemChange(outfitTags.size());
        }
    }

    /**
     * Sets the preloaded item list which will be shown as soon the image is loaded the first time
     */
    public void setItems(ArrayList<OutfitItem> outfitItems) {
        // Resetting the flag makes the next draw completion place this list. Tags already on the
        // view stay.
        preLoadedOutfitItems = outfitItems;
        preLoadedOutfitItemsGenerated = false;
    }

    /**
     * Sets a new bitmap for the outfit image
     *
     * @param newBitmap  new bitmap to set
     */
    public void setNewBitmap(Bitmap newBitmap) {
        outfitImage.setNewBitmap(newBitmap);
    }

    /**
     * Gets the items set to the Outfit (via tags on the outfit image view)
     *
     * @return Array of Outfit items, null if there is no tag list
     */
    public ArrayList<OutfitItem> getOutfitItems() {
        // Each call builds a new list holding the tags' own OutfitItem objects, in tag order.
        if(outfitTags != null) {
            ArrayList<OutfitItem> outfitItems = new ArrayList<OutfitItem>();
            for(OutfitTagButton outfitTag : outfitTags) {
                // add items to list
                outfitItems.add(outfitTag.getOutfitItem());
            }

            return outfitItems;
        } else {
            return null;
        }
    }

    /**
     * Returns tag count on this view
     *
     * @return the tag count
     */
    public int getTagCount() {
        return outfitTags != null ? outfitTags.size() : 0;
    }

    /**
     * Methods which deletes all Items which are placed on the image
     */
    public void clearItems() {
        // Removes every tag view, then empties the list. The item change listener is not called
        // here.
        if(outfitTags != null) {
            for(final OutfitTagButton tag : outfitTags) {
                if(tag != null) {
                    // delete tag from view (if the tag is placed there)
                    removeView(tag);
                }
            }

            // clear the item list
            outfitTags.clear();
        } else {
            outfitTags = new ArrayList<OutfitTagButton>();
        }
    }

    public void setItemChangeListener(ItemChangeListener itemChangeListener) {
        mItemChangeListener = itemChangeListener;
    }

    /**
     * Returns the bitmap of the outfit image
     * @return Bitmap object of the outfit image
     */
    public Bitmap getBitmap() {
        return outfitImage != null ? outfitImage.getBitmap() : null;
    }

    /**
     * Sets or stops the rotation of the image <br>
     * Use this, if you don't want to rotate the image
     *
     * @param enable flag if to enable or disable the rotating
     */
    public void enableImageRotation(boolean enable) {
        if(outfitImage != null) {
            outfitImage.enableRotation(enable);
        }
    }

    /**
     * Receives the total tag count after each added or destroyed tag.
     */
    public interface ItemChangeListener {
        public void onItemChange(int totalItems);
    }
}

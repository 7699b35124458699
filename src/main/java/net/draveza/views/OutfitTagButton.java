/*
 * A TextView that marks one OutfitItem on an outfit image. It shows the brand as a pointed label,
 * or a round icon for shop-it items, and is placed inside a RelativeLayout through its top-left
 * margins. setTagPosition turns an anchor point into margins, keeps the button inside the view
 * bounds and flips its pointing side near the right edge. It then writes the anchor back to the
 * item in image coordinates through getScaledTagPoint. Optional touch handling drags the tag, and
 * an edit dialog changes type and brand with server-backed autocomplete, while rotate moves the
 * stored point when the image turns.
 */
package net.draveza.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import net.draveza.R;
import net.draveza.api.FFXApiRequests;
import net.draveza.dialogs.BaseDialog;
import net.draveza.dialogs.ItemOptionDialog;
import net.draveza.helper.ImageHelper;
import net.draveza.objects.Dimension;
import net.draveza.objects.OutfitItem;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutfitTagButton extends TextView {

    /**
     * Set through setTextSize(float), so it is in sp; width measuring reads getTextSize(), which
     * returns pixels, so the Paint measures text at the size that is drawn.
     */
    private static final float TEXT_SIZE = 14f;
    LoadBrands mLoadBrands;
    private static final int PADDING_RIGHT = Device.getDP(7);
    /**
     * The 20dp side is always the pointer side: on the left for left-pointing tags and on the
     * right for right-pointing ones, as the padding in updateBackgroundAndTextColor shows.
     */
    private static final int PADDING_LEFT = Device.getDP(20);
    private static final int TAG_DIRECTION_LEFT = 0;
    private static final int TAG_DIRECTION_RIGHT = 1;
    /**
     * Also used as the layout height; both it and height become 40dp for shop-it items, which
     * makes those tags square.
     */
    private int min_width = Device.getDP(25);
    /**
     * Used for vertical clamping and for the anchor's y in getTagPoint, so it must stay equal to
     * the layout height for positions to round-trip.
     */
    private int height = Device.getDP(25);
    private OutfitItem outfitItem;
    /**
     * The button's top-left corner in the parent's pixel coordinates, used directly as the layout
     * margins; it is null until setTagPosition first runs.
     */
    private Point topLeft;
    /**
     * LEFT means the anchor sits on the left edge and the button extends rightward; RIGHT means
     * the anchor is on the right edge.
     */
    private int tagDirection = TAG_DIRECTION_LEFT;
    /**
     * Image-to-view scale; with offset it maps stored item points into view pixels and back in
     * getScaledTagPoint.
     */
    private float scaleFactor = 1f;
    /**
     * Margin of the displayed image inside the view; tags are clamped to stay inside it.
     */
    private Dimension offset;
    /**
     * Full pixel width given to the layout, which is text width plus both paddings, or min_width
     * for shop-it tags.
     */
    private int buttonWidth;
    /**
     * Bounds of the parent area; only read for clamping and never updated by rotate.
     */
    private Dimension viewDimension;
    /**
     * Size of the outfit image in item coordinates; rotate uses its centre as the pivot.
     */
    private Dimension outfitDimension;
    boolean mIsScrolling = false;
    private boolean editMode;
    private AutoCompleteTextView outfitItemType;
    private AutoCompleteTextView outfitItemBrand;
    private BaseDialog editDialog;
    private GestureDetector gestureDetector;
    private TagDestroyListener onTagDestroyedListener;
    private TagClickListener onTagCLickListener;
    private ArrayList<String> outfitItemTypeSuggestions;
    private ArrayList<String> outfitItemBrandSuggestions;
    private ItemOptionDialog itemOptionDialog;
    /**
     * Set by the icon-load callback so the delayed retry in updateBackgroundAndTextColor skips a
     * second load.
     */
    private boolean iconSet = false;
    /**
     * Alias of this for use inside the anonymous listeners, where this names the listener itself.
     */
    private OutfitTagButton thisTag;

    /**
     * Fired by the edit dialog's delete button, only after the tag has been removed from a parent.
     */
    public interface TagDestroyListener {
        public void onTagDestroyed();
    }

    /**
     * Fired on every tap before the tag's own action runs.
     */
    public interface TagClickListener {
        public void onTagClick();
    }

    /**
     * Inflation constructor; it sets no item, dimensions or offset, so the positioning and editing
     * methods have no data to work with on such an instance.
     */
    public OutfitTagButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * offset must be non-null because it is dereferenced before any check; a null scaleFactor
     * keeps the default 1.
     */
    public OutfitTagButton(Context context, final OutfitItem outfitItem, Dimension viewDimension, Dimension outfitDimension, Float scaleFactor, final Dimension offset) {
        super(context);
        thisTag = this;

        // With no item, all setup is skipped and the tag only tries to detach itself from a
        // parent.
        if(outfitItem == null && thisTag != null) {
            ViewGroup vg = (ViewGroup) thisTag.getParent();

            if(vg != null) {
                vg.removeView(this);
            }
        } else {
            this.outfitItem = outfitItem;
            this.viewDimension = viewDimension;
            this.outfitDimension = outfitDimension;
            this.offset = offset;

            if (scaleFactor != null)
                this.scaleFactor = scaleFactor;

            // Shop-it tags show an icon instead of text, so they get a fixed larger square size.
            if(outfitItem.hasShopIt()) {


                min_width = Device.getDP(40);
                height = min_width;

            }

            setMinWidth(min_width);
            setTextSize(TEXT_SIZE);
            // Layout height is min_width, so it matches height in both the 25dp and 40dp cases;
            // setTagPosition relies on this when it halves lp.height.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, min_width);
            setLayoutParams(lp);

            if(!outfitItem.hasShopIt()) setText(outfitItem.getBrand());



            // Asks the item for its anchor in view pixels given the scale and offsets; the tag is
            // only positioned when this is non-null.
            Point tP = this.outfitItem.getTagPoint(this.scaleFactor, this.offset.getWidth(), this.offset.getHeight());
            if (tP != null && this.outfitItem != null) {
                // button width is dependent on text
                Paint p = new Paint();
                // Example: a brand measuring 60px at density 2 gives 60 + 40 + 14 = 114px of
                // width.
                p.setTextSize(getTextSize());
                if(!outfitItem.hasShopIt()) {
                    buttonWidth = (int) (p.measureText(outfitItem.getBrand()) + PADDING_LEFT + PADDING_RIGHT);
                } else {
                    buttonWidth = min_width;
                }
                // isScrolling false means tP is the true anchor, so a right-pointing placement
                // subtracts the width itself.
                setTagPosition(tP, false);
            }

            setGravity(Gravity.CENTER_VERTICAL);
            setSingleLine();
            // Runs after setTagPosition so the background matches any direction flip made during
            // placement.
            updateBackgroundAndTextColor(false);
            // Taps reach this listener through performClick from the gesture detector when moving
            // is enabled, or through normal clicks otherwise.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagCLickListener != null) onTagCLickListener.onTagClick();
                    if (outfitItem != null) {
                        // Items with neither a valid shopping URL nor shop-it open the shopping
                        // screen with the item's JSON under the key "ObjectOutfitItem".
                        if (!outfitItem.hasValidShoppingUrl() && !outfitItem.hasShopIt()) {
                            Bundle bundle = new Bundle();
                            if (outfitItem != null) {
                                bundle.putString("ObjectOutfitItem", outfitItem.getJSONObject().toString());
                            }
                            Jump.intoShopping(bundle);
                        } else {
                            // The option dialog is built once and reused, so its screen position
                            // comes from topLeft at the first tap only.
                            if (itemOptionDialog == null) {
                                itemOptionDialog = new ItemOptionDialog(getContext(), outfitItem);
                                itemOptionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        updateBackgroundAndTextColor(false);
                                    }
                                });

                                // Positions the dialog 42dp up and left of the tag's corner, using
                                // absolute top-left gravity.
                                WindowManager.LayoutParams wmlp = itemOptionDialog.getWindow().getAttributes();
                                wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                                wmlp.y = topLeft.y - Device.getDP(42);
                                wmlp.x = topLeft.x - Device.getDP(42);
                            }

                            // Shows the active look while the dialog is open; the cancel listener
                            // restores the normal look.
                            updateBackgroundAndTextColor(true);
                            itemOptionDialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * tagPoint is the anchor in view pixels, or, when isScrolling is true, a point whose x is
     * already the button's left edge. The method fixes topLeft, may flip tagDirection, applies
     * margins and width, and stores the scaled anchor back into the item.
     */
    private void setTagPosition(Point tagPoint, boolean isScrolling) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, min_width);
        }
        topLeft = new Point();
        topLeft.x = tagPoint.x;
        // Uses the layout height: 25dp, or 40dp for shop-it tags, as the height field does.
        topLeft.y = tagPoint.y - (int) (lp.height / 2.0);

        // Left-pointing: clamp to the left bound, or flip to right-pointing if the button would
        // cross the right bound.
        if (tagDirection == TAG_DIRECTION_LEFT) {
            if (topLeft.x < offset.getWidth()) {
                topLeft.x = offset.getWidth();
            } else if (topLeft.x + buttonWidth > viewDimension.getWidth() - offset.getWidth()) {
                tagDirection = TAG_DIRECTION_RIGHT;

                // While dragging, the x is a left edge rather than an anchor, so the flip pins the
                // button to the right bound instead of swinging it across the anchor.
                if(isScrolling) {
                    topLeft.x = viewDimension.getWidth() - buttonWidth - offset.getWidth();
                } else {
                    // Example: view 1000px wide, offset 0, width 114, anchor x 950: 950 + 114 >
                    // 1000 flips it, and the left edge becomes 836, so the right edge sits on the
                    // anchor.
                    topLeft.x = topLeft.x - buttonWidth;
                }

                // A second clamp keeps the flipped button inside both bounds when the width is
                // large compared to the view.
                if (topLeft.x + buttonWidth > viewDimension.getWidth() - offset.getWidth()) {
                    topLeft.x = viewDimension.getWidth() - offset.getWidth() - buttonWidth;
                } else if (topLeft.x < offset.getWidth()) {
                    topLeft.x = offset.getWidth();
                }

                // The direction changed, so the pointer artwork and padding must swap sides.
                updateBackgroundAndTextColor(isScrolling);
            }
        } else if (tagDirection == TAG_DIRECTION_RIGHT) {

            // Right-pointing anchors are on the right edge, so the left edge is anchor minus
            // width, except when dragging passes a left edge directly.
            if(!isScrolling) {
                topLeft.x = topLeft.x - buttonWidth;
            }

            // Flips back only when more than one button width of free space remains on the right,
            // which leaves a gap so the tag does not flip back and forth. Example: view 1000,
            // offset 0, width 100 flips back once the left edge is below 800.
            if (topLeft.x < viewDimension.getWidth() - offset.getWidth() - buttonWidth * 2) {
                tagDirection = TAG_DIRECTION_LEFT;
                if(!isScrolling) {
                    topLeft.x = tagPoint.x;
                }
                updateBackgroundAndTextColor(isScrolling);
            } else if (topLeft.x + buttonWidth > viewDimension.getWidth() - offset.getWidth()) {
                topLeft.x = viewDimension.getWidth() - buttonWidth - offset.getWidth();
            }
        }

        // Vertical clamping uses the height field, top bound first, so a tag taller than the
        // bounds ends up aligned to the bottom bound.
        if (topLeft.y < offset.getHeight()) {
            topLeft.y = offset.getHeight();
        } else if (topLeft.y + height > viewDimension.getHeight() - offset.getHeight()) {
            topLeft.y = viewDimension.getHeight() - height - offset.getHeight();
        }

        lp.width = buttonWidth;
        lp.setMargins(topLeft.x, topLeft.y, 0, 0);
        setLayoutParams(lp);
        // Each placement, including every drag step, writes the anchor back to the item in image
        // coordinates.
        outfitItem.setTagPoint(getScaledTagPoint());
    }

    /**
     * stateActive only affects text tags; shop-it tags always show the icon, whatever the state.
     */
    private void updateBackgroundAndTextColor(boolean stateActive) {

        if(outfitItem.hasShopIt()) {


            // Loads the icon URL with a 600000 ms cache duration, crops it to a round shape and
            // uses it as the whole background.
            UrlImageViewHelper.loadUrlDrawable(getContext(), outfitItem.getIcon(), 600000L, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                if(loadedBitmap != null) {
                    Bitmap bitmap = ImageHelper.getRoundedShape(loadedBitmap);

                    if (bitmap != null) {
                        setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
                    }



                    iconSet =  true;
                }
                }
            });


            // Retries the same load once after 3000 ms unless the first callback already set
            // iconSet; each call of this method schedules its own retry.
            Handler handler = new Handler();
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    if(!iconSet) {
                        UrlImageViewHelper.loadUrlDrawable(getContext(), outfitItem.getIcon(), 600000L, new UrlImageViewCallback() {
                            @Override
                            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                                if(loadedBitmap != null) {
                                    Bitmap bitmap = ImageHelper.getRoundedShape(loadedBitmap);

                                    if (bitmap != null) {
                                        setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
                                    }



                                    iconSet =  true;
                                }
                            }
                        });
                    }
                }
            };
            handler.postDelayed(run, 3000);



        } else {
            // White text on the active background, black on the normal selector background.
            if (stateActive) {
                setTextColor(Color.WHITE);
            } else {
                setTextColor(Color.BLACK);
            }
            switch (tagDirection) {
                case TAG_DIRECTION_LEFT:
                    if (stateActive) {
                        setBackgroundResource(R.drawable.button_tag_left_active);
                    } else {
                        setBackgroundResource(R.drawable.button_tag_left_selector);
                    }
                    // Large padding on the left leaves room for the pointer where the anchor is.
                    setPadding(PADDING_LEFT, 0, PADDING_RIGHT, 0);
                    break;
                case TAG_DIRECTION_RIGHT:
                    if (stateActive) {
                        setBackgroundResource(R.drawable.button_tag_right_active);
                    } else {
                        setBackgroundResource(R.drawable.button_tag_right_selector);
                    }
                    // Mirrored padding so the pointer side is now on the right.
                    setPadding(PADDING_RIGHT, 0, PADDING_LEFT, 0);
                    break;


            }
        }
    }

    /**
     * Relabels the tag after the brand changes, recomputing the width and placing it again around
     * the same anchor; it does nothing before the first placement.
     */
    private void updateButton(boolean state) {
        if (outfitItem != null && topLeft != null) {
            setText(outfitItem.getBrand());
            Paint p = new Paint();
            p.setTextSize(getTextSize());

            // Read the anchor before buttonWidth changes the result of getTagPoint, so a
            // right-hand anchor is taken with the old width.
            Point tP = new Point(getTagPoint().x, getTagPoint().y);

            // For a right-pointing tag the anchor was read with the old width, so the right edge
            // stays fixed and the button grows or shrinks leftward; left-pointing tags keep their
            // left edge.
            buttonWidth = (int) (p.measureText(outfitItem.getBrand()) + PADDING_LEFT + PADDING_RIGHT);
            setTagPosition(tP, false);
            updateBackgroundAndTextColor(state);

        }
    }

    /**
     * Enabling installs a touch listener that consumes every event and drives a lazily built
     * GestureDetector; disabling only removes the listener and keeps the detector for reuse.
     */
    public void enableTagMoving(boolean enable) {
        if (!enable) {
            setOnTouchListener(null);
        } else {
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }


                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // In edit mode a tap opens the edit dialog; otherwise performClick runs
                        // the constructor's click listener.
                        if (onTagCLickListener != null) onTagCLickListener.onTagClick();
                        if (editMode) {
                            edit();
                        } else {
                            performClick();
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if (topLeft != null) {
                            setTagPosition(new Point(
                                            (int) (topLeft.x + (e2.getX() - e1.getX())),
                                            (int) (topLeft.y + (e2.getY() - e1.getY()) + height / 2.0)
                                    ), true
                            );
                        }
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {

                    }


                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return true;
                    }
                });
            }

            setOnTouchListener(new OnTouchListener() {


                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down raises the tag above its siblings and shows the pressed look; up
                    // restores the normal look.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(thisTag != null) thisTag.bringToFront();
                        updateBackgroundAndTextColor(true);

                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        updateBackgroundAndTextColor(false);
                    }


                    gestureDetector.onTouchEvent(event);
                    // Returning true consumes every event, so the view's own click handling never
                    // runs and taps arrive only through onSingleTapUp.
                    return true;
                }
            });
        }
    }

    public OutfitItem getOutfitItem() {
        return outfitItem;
    }

    /**
     * Builds the dialog on first use even when disabling, so edit() always finds its fields ready.
     */
    public void enableEditMode(boolean enable) {
        this.editMode = enable;
        if (editDialog == null) {
            initEditDialog();
        }
    }


    /**
     * Builds the edit dialog with type and brand autocomplete fields. The context must be an
     * Activity, since several handlers cast it.
     */
    private void initEditDialog() {

        outfitItemTypeSuggestions = new ArrayList<>();
        outfitItemBrandSuggestions = new ArrayList<>();
        editDialog = new BaseDialog(getContext(), 2, getResources().getString(R.string.gallery_item_dialog_title));
        editDialog.setConfirmButtonText(getResources().getString(R.string.ok));
        editDialog.setNoButtonText(getResources().getString(R.string.messaging_delete));

        outfitItemType = Views.getFFXNormalAutoCompleteTextView(getContext(), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP, getResources().getString(R.string.item_type), null);
        outfitItemBrand = Views.getFFXNormalAutoCompleteTextView(getContext(), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP, getResources().getString(R.string.brand), null);

        editDialog.setConfirmButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String mItemNameString = outfitItemType.getText().toString();
                String mBrandNameString = outfitItemBrand.getText().toString();
                // Type is checked before brand, and a toast is shown only while the Activity is
                // not finishing.
                if (mItemNameString.toString().equals("") && !((Activity) getContext()).isFinishing()) {
                    Toast.makeText(getContext(), R.string.missing_item_name, Toast.LENGTH_SHORT).show();
                } else if (mBrandNameString.toString().equals("") && !((Activity) getContext()).isFinishing()) {
                    Toast.makeText(getContext(), R.string.missing_item_brand, Toast.LENGTH_SHORT).show();
                } else {

                    // Type is written to the item only here; the brand was already written live by
                    // its text watcher, so closing the dialog without confirming still keeps brand
                    // edits.
                    if (outfitItem != null) {
                        outfitItem.setType(mItemNameString);
                        outfitItem.setBrand(mBrandNameString);
                    }

                    // Hides the keyboard for both button windows and moves focus off the text
                    // fields before closing.
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editDialog.getConfirmButton().getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(editDialog.getCancelButton().getWindowToken(), 0);

                        editDialog.getCancelButton().requestFocus();
                    }

                    editDialog.cancel();
                }
            }
        });

        // The delete button removes the tag from its parent and notifies the destroy listener,
        // which only happens if a parent exists; the dialog closes either way.
        editDialog.setNoButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(thisTag != null) {
                    ViewGroup vg = (ViewGroup) thisTag.getParent();

                    if (vg != null) {
                        vg.removeView(thisTag);
                        if (onTagDestroyedListener != null) onTagDestroyedListener.onTagDestroyed();
                    }



                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editDialog.getConfirmButton().getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(editDialog.getCancelButton().getWindowToken(), 0);

                        editDialog.getCancelButton().requestFocus();
                    }

                    editDialog.cancel();
                }
            }
        });

        outfitItemType.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action is consumed; only NEXT does something, moving focus to the
                // brand field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (outfitItemBrand != null) {
                        outfitItemBrand.requestFocus();
                    }
                }

                return true;
            }
        });
        outfitItemBrand.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String typeText = outfitItemType.getText().toString();
                String brandText = outfitItemBrand.getText().toString();

                // DONE submits through the confirm button only when both fields are filled;
                // otherwise it is consumed with no effect.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!typeText.equals("") && !brandText.equals("")) {
                        editDialog.getConfirmButton().performClick();
                    }
                }

                return true;
            }
        });

        outfitItemType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty change starts a new lookup on the thread pool. Unlike the brand
                // field, earlier lookups keep running, and each one that finishes replaces the
                // adapter.
                if (s.length() > 0) {
                    LoadItems mLoadItems = new LoadItems(s.toString());
                    mLoadItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        outfitItemBrand.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (outfitItem != null) {
                    // Skips the lookup when the text equals the stored brand, which is the case
                    // when edit() preloads the field. Cancelling the previous task stops its
                    // onPostExecute, so stale results do not replace newer ones.
                    if (s.length() > 0 && !s.toString().equals(outfitItem.getBrand())) {
                        if (mLoadBrands != null) {
                            mLoadBrands.cancel(true);
                        }
                        mLoadBrands = new LoadBrands(s.toString());
                        mLoadBrands.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }

                    // Runs on every change, including an empty field, so the label and width
                    // follow typing live.
                    outfitItem.setBrand(s.toString());
                    updateButton(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editDialog.addChildView(outfitItemType);
        editDialog.addChildView(outfitItemBrand);

    }

    /**
     * Opens the dialog only in edit mode, preloaded with the current brand and type and the cursor
     * at the end. Setting the brand text fires the brand watcher, which rewrites the same brand
     * and repositions the tag.
     */
    public void edit() {
        if (editMode) {
            if (editDialog == null) {
                initEditDialog();
            }

            if (outfitItem != null) {
                if (outfitItem.getBrand() != null && outfitItemBrand != null) {
                    outfitItemBrand.setText(outfitItem.getBrand());
                    outfitItemBrand.setSelection(outfitItem.getBrand().length());
                    outfitItemBrand.clearFocus();
                }

                if (outfitItem.getType() != null && outfitItemType != null) {
                    outfitItemType.setText(outfitItem.getType());
                    outfitItemType.setSelection(outfitItem.getType().length());
                    outfitItemType.clearFocus();
                }
            }

            // Showing a dialog for a finishing Activity is skipped.
            if (getContext() != null && !((Activity) getContext()).isFinishing()) {
                editDialog.show();
            }
        }
    }

    public void setOnTagClickListener(TagClickListener tagClickListener) {
        onTagCLickListener = tagClickListener;
    }

    public void setOnTagDestroyListener(TagDestroyListener tagDestroyListener) {
        onTagDestroyedListener = tagDestroyListener;
    }

    /**
     * Returns the anchor in view pixels: the vertical middle of the left edge for left-pointing
     * tags, of the right edge otherwise, or null before the first placement.
     */
    private Point getTagPoint() {
        Point point;
        if (topLeft != null) {
            point = new Point();
            if (tagDirection == TAG_DIRECTION_LEFT) {
                point.x = topLeft.x;
                point.y = topLeft.y + (int) (height / 2.0);
            } else {
                point.x = topLeft.x + buttonWidth;
                point.y = topLeft.y + (int) (height / 2.0);
            }
        } else {
            point = null;
        }
        return point;
    }

    /**
     * Inverse of the view mapping: subtract the offset, then divide by the scale. Example: anchor
     * x 250, offset width 50, scale 2 gives 100.
     */
    private Point getScaledTagPoint() {
        Point tagPoint;
        if (topLeft != null) {
            tagPoint = getTagPoint();
            tagPoint.x = (int) ((tagPoint.x - offset.getWidth()) / scaleFactor);
            tagPoint.y = (int) ((tagPoint.y - offset.getHeight()) / scaleFactor);
        } else {
            tagPoint = null;
        }
        return tagPoint;
    }

    /**
     * angle is in radians, as Math.cos and Math.sin expect. The stored tag point must be non-null.
     * The point is rotated about the old image centre, shifted for a size change, and the tag is
     * then placed again with the new scale and offset.
     */
    public void rotate(final double angle, float newScaleFactor, final Dimension newOutfitDimension, final Dimension newOffset) {


        if (outfitItem != null && outfitDimension != null) {
            Point center = new Point();
            center.x = (int) (outfitDimension.getWidth() / 2.0);
            center.y = (int) (outfitDimension.getHeight() / 2.0);
            Point oldPoint = outfitItem.getTagPoint();
            Point newTagPoint = new Point();
            // Standard 2D rotation about the centre; the int casts truncate toward zero.
            newTagPoint.x = (int) (center.x + (oldPoint.x - center.x) * Math.cos(angle) - (oldPoint.y - center.y) * Math.sin(angle));
            newTagPoint.y = (int) (center.y + (oldPoint.x - center.x) * Math.sin(angle) + (oldPoint.y - center.y) * Math.cos(angle));
            // Shifts by half the size difference so the point keeps its position relative to the
            // new centre. Example: a 400x600 image with point (300,300) turned by pi/2 gives
            // (200,400); the new size 600x400 adds (100,-100), giving (300,300), which is 100px
            // below the new centre (300,200).
            if (!outfitDimension.equals(newOutfitDimension)) {
                newTagPoint.x += (int) ((newOutfitDimension.getWidth() - outfitDimension.getWidth()) / 2.0);
                newTagPoint.y += (int) ((newOutfitDimension.getHeight() - outfitDimension.getHeight()) / 2.0);
            }
            outfitItem.setTagPoint(newTagPoint);
            scaleFactor = newScaleFactor;
            offset = newOffset;
            outfitDimension = newOutfitDimension;
            // The direction is kept, so setTagPosition decides afresh whether the tag must flip at
            // its new place.
            setTagPosition(outfitItem.getTagPoint(scaleFactor, offset.getWidth(), offset.getHeight()), false);
        }
    }

    /**
     * Fetches item-type suggestions for one query off the main thread and installs them as the
     * type field's dropdown.
     */
    private class LoadItems extends AsyncTask<Void, Void, JSONObject> {
        private String queryString;

        public LoadItems(String query) {
            super();
            queryString = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return FFXApiRequests.getItemNameSuggestions(queryString);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    // Without a Result array the old list is kept, and a new adapter over it is
                    // still set.
                    if (result.has("Result")) {
                        JSONArray myData = result.getJSONArray("Result");

                        // Filters against the field's text at completion time, not the query.
                        // Example: text "Je" keeps "Jeans" but drops "Jacket" (prefix "Ja") and
                        // "J" (shorter than the text).
                        int textlength = outfitItemType.getText().length();
                        outfitItemTypeSuggestions.clear();
                        for (int i = 0; i < myData.length(); i++) {

                            String suggestion = myData.getString(i);
                            if (textlength <= suggestion.length()) {

                                if (outfitItemType.getText().toString().equalsIgnoreCase((String) suggestion.subSequence(0, textlength))) {
                                    outfitItemTypeSuggestions.add(suggestion);
                                }
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Also runs after a JSONException, so a partly filled list can be shown.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_list_item_1, outfitItemTypeSuggestions);

                outfitItemType.setAdapter(adapter);
            }
        }
    }

    /**
     * Same flow as LoadItems for brands; the text watcher cancels the previous instance before
     * starting a new one.
     */
    private class LoadBrands extends AsyncTask<Void, Void, JSONObject> {
        private String queryString;

        public LoadBrands(String query) {
            super();
            queryString = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return FFXApiRequests.getItemBrandSuggestions(queryString);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Also requires the brand field, unlike LoadItems; the same filtering against the
            // current text follows.
            if (outfitItemBrand != null && result != null) {
                try {
                    if (result.has("Result")) {
                        JSONArray myData = result.getJSONArray("Result");

                        int textlength = outfitItemBrand.getText().length();
                        outfitItemBrandSuggestions.clear();

                        for (int i = 0; i < myData.length(); i++) {

                            String mBrandNameString = myData.getString(i);
                            if (textlength <= mBrandNameString.length()) {

                                if (outfitItemBrand.getText().toString().equalsIgnoreCase((String) mBrandNameString.subSequence(0, textlength))) {

                                    outfitItemBrandSuggestions.add(mBrandNameString);
                                }
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_list_item_1, outfitItemBrandSuggestions);

                outfitItemBrand.setAdapter(adapter);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {


        super.finalize();
    }
}

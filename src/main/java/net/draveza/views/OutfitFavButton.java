/*
 * Shows an outfit's favourite toggle as an icon filling the layout, with the favourite count
 * centred over it. setOutfit loads an Outfit, reads its stored status from the local
 * OutfitFavDatabase and redraws. A click by a logged-in user flips the state through toggleStatus,
 * which updates the outfit count, the database row and the user's total at once. It then sends the
 * change to the server through FFXAsyncRequest and rolls everything back if that fails. The count
 * text shrinks to fit a share of the width taken from layout_width, and listeners are told through
 * OutfitFavEventManager.
 */
package net.draveza.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.databases.DatabaseHandler;
import net.draveza.databases.OutfitFavDatabase;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.eventmanagers.OutfitFavEventManager;
import net.draveza.objects.ApiError;
import net.draveza.objects.Outfit;
import net.draveza.utils.Device;

import org.json.JSONObject;

/*
 * OutfitFavButton
 */
public class OutfitFavButton extends RelativeLayout {

    // constants
    private final static float SCALE_FACTOR_TEXT                = 0.45f;

    // context
    private Context context;

    // db
    private OutfitFavDatabase dba;

    // Outfit
    private Outfit outfit                                       = new Outfit();

    // status
    private boolean isFav                                       = false;

    // values
    private int screenWidth                                     = 0;
    /**
     * Starting size handed to getTextSize before any shrinking; init raises it to 15 on tablets.
     */
    private float defaultTextSize                               = 10.0f;
    /**
     * Chooses between the full count and the k-rounded form from getShortNumber; it is read only
     * on the next redraw.
     */
    private boolean useShortNumbers                             = false;

    // UI
    private ImageView mFavIconIV                                = null;
    private TextView mFavCountTV                                = null;

    // =========================================
    // Constructor
    // =========================================

    public OutfitFavButton(Context context) {
        super(context);
        init(context);
        // getWidth returns 0 here because the view has not been laid out yet. As a result,
        // getTextSize skips shrinking and keeps the default size for buttons built in code.
        screenWidth = getWidth();
    }

    public OutfitFavButton(Context context, AttributeSet attributes) {
        super(context, attributes);

        // Use this method to dynamically determine the required size of the view based on the layout params.
        int[] attrsWanted = new int[]{
                android.R.attr.layout_width
        };

        TypedArray theAttrs = context.obtainStyledAttributes(attributes, attrsWanted);
        // getLayoutDimension gives pixels for a fixed width. For match_parent (-1) and
        // wrap_content (-2) it gives a negative value, which is clamped to 0; a missing attribute
        // also yields the default 0. A width of 0 turns the shrink-to-fit off.
        screenWidth = Math.max(0, theAttrs.getLayoutDimension(0, 0));
        // Returns the TypedArray to its pool; it must not be read after this.
        theAttrs.recycle();

        // going on...
        init(context);
    }

    // =========================================
    // Initialize
    // =========================================

    /**
     * init
     * @param context
     */
    private void init(Context context) {

        // set context
        this.context = context;

        // set FavDatabase
        dba = DatabaseHandler.getOutfitFavDatabase();


        // increase text-size on tablets
        if (Device.isTablet()) {
            defaultTextSize = 15f;
        }

        // fav icon
        mFavIconIV = new ImageView(context);
        // The icon fills the whole layout so the centred count can sit on top of it. Because the
        // text view is added after the icon, it is drawn above it.
        mFavIconIV.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // isFavorite
        updateFavStatus();

        // fav count
        mFavCountTV = new TextView(context);
        // Until this view exists, updateFavIcon draws nothing, so the updateFavStatus call above
        // leaves the icon empty. The icon is first drawn when setOutfit or refreshState runs.
        RelativeLayout.LayoutParams lpFavCount = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpFavCount.addRule(RelativeLayout.CENTER_VERTICAL);
        lpFavCount.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mFavCountTV.setLayoutParams(lpFavCount);

        // add views
        this.addView(mFavIconIV);
        this.addView(mFavCountTV);


        // on Click
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check if user is authenticated
                if (!FFXStreetStyleApp.getUser_2().isLoggedIn()) {
                    // When the user is not logged in, only a dialog is shown; no state, database
                    // row or count changes.
                    FFXDialogs.showNotAuthenticatedDialog(getContext());
                }
                // user is authenticated YES
                else {
                    // toggleStatus flips isFav first, so the listeners below receive the new
                    // state.
                    toggleStatus();

                    // notify listeners
                    OutfitFavEventManager.notifiyOnOutfitFav(outfit, isFav);
                }

            }
        });

    }


    // =========================================
    // private methods
    // =========================================

    /**
     * Update Fav Icon
     */
    private void updateFavIcon() {
        // Both views must exist. The white count colour is paired with the active icon and the
        // black one with the inactive icon.
        if (mFavIconIV != null  && mFavCountTV != null) {

            // isFav
            if (isFav) {
                mFavIconIV.setImageResource(R.drawable.ic_fav_active);
                mFavCountTV.setTextColor(Color.WHITE);
            }
            // isFav
            else {
                mFavIconIV.setImageResource(R.drawable.ic_fav_inactive);
                mFavCountTV.setTextColor(Color.BLACK);
            }
        }
    }


    /**
     * Get short nice number. e.g. 1300 = 1.3k
     * @return nice number
     */
    private String getShortNumber() {
        // Below 1000 the plain number is returned. Otherwise it is divided by 1000 and formatted
        // with one decimal and grouping commas: 999 gives "999", 1300 gives "1.3k", 12340 gives
        // "12.3k" and 1234567 gives "1,234.6k".
        int num                             = outfit.getNumFavs();

        if (num < 1000) {
            return ""+num;
        }
        return String.format(Locale.ENGLISH, "%1$,.1f", (double)num/1000d) + "k";
    }


    /**
     * Measures the same string that updateFavCount will display and lowers the size one unit at a
     * time until it fits. For example, a 200-pixel width at density 2 allows 200 / 2 * 0.45 = 45,
     * so a count measuring 60 at the default size shrinks until it measures 45 or less.
     */
    private float getTextSize() {

        String stringText;
        if (useShortNumbers) {
            stringText = getShortNumber();
        } else {
            stringText = ""+ outfit.getNumFavs();
        }

        Paint p = new Paint();
        p.setTextSize(defaultTextSize);
        // When screenWidth is 0 this limit is 0 and the loop below never runs, leaving
        // defaultTextSize in place.
        float sizeOfScreen = ((screenWidth/Device.getDensity())*SCALE_FACTOR_TEXT);

        while (sizeOfScreen > 0 && p.measureText(stringText) > sizeOfScreen)
        {
            p.setTextSize(p.getTextSize()-1.0f);
        }

        return p.getTextSize();
    }


    /**
     * refresh Fav Count
     */
    private void setNewFavCount() {
        // Moves the displayed count one step towards the current isFav, so it must run after isFav
        // has changed. Calling it again after isFav has been restored undoes the earlier step.
        if (isFav) {
            outfit.setNumFavs(outfit.getNumFavs() + 1);
        } else {
            outfit.setNumFavs(outfit.getNumFavs() - 1);
        }
        updateFavCount();
    }

    /**
     * refresh Fav Status
     */
    private void updateFavStatus() {
        // Without an outfit id or a database the button shows as not favourited.
        if (outfit.getId() != null && dba != null) {

            int status = dba.getFavStatus(outfit.getId().intValue());

            // Stored code 1 means favourited, while codes 2 and 3 both mean not favourited; any
            // other code keeps the current isFav.
            switch(status) {
                case 1:
                    isFav = true;
                    break;

                case 2:
                    isFav = false;
                    break;

                case 3:
                    isFav = false;
                    break;

                default:
            }
            updateFavIcon();
        }
        else {
            isFav = false;
            updateFavIcon();
        }
    }

    /**
     * refresh Fav Count
     */
    private void updateFavCount() {
        if (mFavCountTV != null) {
            // The size is computed before the text is set, from the same short or full string
            // chosen below.
            mFavCountTV.setTextSize(getTextSize());

            if (useShortNumbers) {
                mFavCountTV.setText(getShortNumber());
            } else {
                mFavCountTV.setText(""+ outfit.getNumFavs());
            }


        }
    }


    /**
     * Set new Status
     * @param isFav is Favorite status
     */
    private void setFavStatus(final boolean isFav, final boolean oldFav) {

        // Set we new status
        this.isFav = isFav;


        // Only an outfit with an id is stored and sent; otherwise only the field and the icon
        // change.
        if (context != null && outfit != null && outfit.getId() != null) {

            // start fav Task
            FFXAsyncRequest favStatusTask = new FFXAsyncRequest(
                    new FFXAsyncRequest.RequestListener() {

                @Override
                public void before() {

                }

                @Override
                public void after() {

                }

                @Override
                public JSONObject doInBackground() {
                    // isFav here is the final parameter, the requested state, not the field.
                    return FFXApiRequests.setOutfitFav(outfit.getId(), isFav);
                }

                @Override
                public void onResult(JSONObject jObject) {

                    // A missing key, a null response or a parse error lands in the catch and is
                    // treated as a failed request through onError, which rolls the change back.
                    try {

                        // check if we got the Outfit Id back
                        if (jObject.has("Id") && jObject.has("isFav")) {

                            int outfitId     = jObject.getInt("Id");
                            boolean isFavOnServer = jObject.getBoolean("isFav");

                            // Reached only when both keys are present, and counted as a successful
                            // request.
                            GoogleAnalyticsTasks.trackOutfitFav(isFav, true);

                            // check if we need to update the db
                            if (outfit.getId().intValue() != outfitId || isFav != isFavOnServer) {

                                // set variales
                                OutfitFavDatabase fdba = DatabaseHandler.getOutfitFavDatabase();

                                // The row is rewritten under the id the server returned when that
                                // id or the server's state differs from the local one. The value
                                // written is still the requested state: 1 for favourited, 2 for
                                // not.
                                if (isFav && fdba != null) {
                                    fdba.setFavStatus(outfitId, 1);
                                } else if (!isFav && fdba != null) {
                                    fdba.setFavStatus(outfitId, 2);
                                }
                            }
                        }

                    } catch (Exception e) {
                        onError(new ApiError().createNoResultError());
                    }


                }

                @Override
                public void onError(ApiError error) {
                    // Counts the failure, then restores oldFav and writes it back over the
                    // database row that was written before the request started.
                    GoogleAnalyticsTasks.trackOutfitFav(isFav, false);

                    OutfitFavButton.this.isFav = oldFav;

                    if (OutfitFavButton.this.isFav) {

                        if (dba != null)
                        dba.setFavStatus(outfit.getId().intValue(), 1);
                    } else {

                        if (dba != null)
                        dba.setFavStatus(outfit.getId().intValue(), 2);
                    }

                    // refresh UI
                    setNewFavCount();
                    // setNewFavCount just above moves the count one step towards the restored
                    // state, undoing the step that toggleStatus applied.
                    updateFavIcon();

                    if (getContext() != null) {
                        // The toast needs a context; the same general_error text is shown for
                        // every failure.
                        Toast.makeText(getContext(), getResources().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // refresh Db
            if (isFav) {
                // The local row is written before the request starts, so the stored status matches
                // the UI while the server call is pending.
                if (dba != null)
                dba.setFavStatus(outfit.getId().intValue(), 1);
            } else {
                if (dba != null)
                dba.setFavStatus(outfit.getId().intValue(), 2);
            }

            // Started only after the database write above.
            favStatusTask.start();

        }

        // set we new status, also if Outfit is null
        updateFavIcon();
    }


    // =========================================
    // public methods
    // =========================================

    /**
     * get Fav Status
     * @return is favorite status
     */
    public boolean isFav() {
        return isFav;
    }

    /**
     * Toggle Fav Status
     */
    private void toggleStatus() {

        // The user's total favourites are adjusted alongside the outfit count and clamped so that
        // unfavouriting never drives the total below 0.
        int userFav = FFXStreetStyleApp.getUser_2().getNumFavs();

        if (isFav) {
            // The current value is passed as oldFav so that a failed request can restore it.
            setFavStatus(false, isFav);
            userFav--;
        } else {
            setFavStatus(true, isFav);
            userFav++;
        }

        if (userFav < 0) userFav = 0;
        // Runs after setFavStatus has flipped isFav, so the outfit count moves the right way:
        // favouriting an outfit with 10 gives 11, and unfavouriting it gives 9.
        setNewFavCount();
        updateFavIcon();

        // set user Facvcount
        FFXStreetStyleApp.getUser_2().setNumFavs(userFav);
    }


    /**
     * set Default Text Size
     * @param size
     */
    public void setDefaultTextSize(float size) {
        // Not applied until the next updateFavCount, for example through refreshState.
        defaultTextSize = size;
    }


    /**
     * refresh View text Size, isFav and Fav Count
     */
    public void refreshState() {
        // Redraws the count, then reloads isFav from the database and redraws the icon.
        updateFavCount();
        updateFavStatus();
    }

    /**
     * Set new Outfit object
     * @param outfit
     */
    public void setOutfit(Outfit outfit) {
        // A null outfit is ignored and the current one is kept.
        if (outfit != null) {
            this.outfit = outfit;
            refreshState();
        }
    }

    /**
     * Get current Outfit object
     * @return outfit
     */
    public Outfit getOutfit() {
        return outfit;
    }

    /**
     * set if should use short numbers
     * @param shortNumbers true = short, false = long
     */
    public void setUseShortNumbers(boolean shortNumbers) {
        // Takes effect on the next refreshState or count change.
        this.useShortNumbers = shortNumbers;
    }

    /**
     * Check if Outfit is't just an template, or it's valid
     * @return is Favable
     */
    public boolean isFavable() {
        // True only for an outfit that has an id and is not already favourited.
        if (outfit != null && outfit.getId() != null && !isFav) {
            return true;
        } else {
            return false;
        }
    }

}

/*
 * Shows a list of outfits as full-screen pages in a ViewPager, with overlay controls on top: a
 * favourite button, the author's profile area, comment count and icon, an options button, a boost
 * icon and a "new" label. onActivityCreated runs initViews, then initViewListeners, then
 * initGalleryFromArguments. That last step reads the arguments Bundle and builds a
 * GalleryPagerAdapter that either already holds outfits or loads them from a query. From then on,
 * adapter callbacks (total results known, items loaded, first image loaded, ad loaded) and pager
 * callbacks (page selected, scroll settled) drive the overlays, impression tracking and the
 * one-time insertion of a full-screen ad page. Tapping an outfit image cycles the display mode
 * through showDisplayMode, and every overlay method checks mDisplayMode and isAdCurrentlyDisplayed
 * before it changes visibility.
 */
package net.draveza.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import net.draveza.R;
import net.draveza.activities.MainActivity;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.GalleryPagerAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.analytics.INFOnlineTrackingTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.dialogs.OutfitOptionDialog;
import net.draveza.helper.DateHelper;
import net.draveza.helper.StringHelper;
import net.draveza.managers.ObjectStorageManager;
import net.draveza.objects.ApiError;
import net.draveza.objects.Outfit;
import net.draveza.thirdparty.RoundedImageView;
import net.draveza.utils.Jump;
import net.draveza.views.OutfitFavButton;
import net.draveza.views.ZoomImageView;

import org.json.JSONObject;

/**
 * A retained fragment whose callbacks share a small set of fields: the display mode, the ad flags
 * (mFlagAd, mReadyForAdInsert, mAreFullScreenAdsPresent), the first-load flag, and the
 * activity-feed baseline date. Every view field may be null, so each access is guarded before use.
 */
public class Gallery extends BaseFragment {

    /**
     * Tapping an image cycles the modes: from mode 0 or mode 1 it goes to mode 2, and from mode 2
     * back to mode 0. Nothing in this class requests mode 1 on its own; it is reached only through
     * an explicit showDisplayMode call.
     */
    public static final int DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS = 0;
    public static final int DISPLAY_STATUS_ITEMS_ONLY = 1;
    public static final int DISPLAY_STATUS_NO_ITEMS_AND_NO_OUTFIT_OPTIONS = 2;

    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int. It is passed as the range
     * argument to DateHelper.isDateWithinRange.
     */
    public static final int NEW_INDICATOR_INTERVAL = 12 * 60 * 60 * 1000; // 12 hours

    /**
     * Read by the page-selection handler, the double-tap handler and the new-label logic to decide
     * whether overlays may appear. It starts in full mode.
     */
    private int mDisplayMode = DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS;
    /**
     * Set when an ad finishes loading before the adapter reports any results. onTotalResultsSet
     * consumes it and clears it once the ad is inserted.
     */
    private boolean mReadyForAdInsert = false;

    private LinearLayout mProfileAreaLL;
    private TextView mNewOutfitIndicatiorTV;
    private TextView mCommentCountTV;
    private ImageView mCommentIconIV;
    private TextView mProfileNameTV;
    private RoundedImageView mProfilePictureIV;
    private OutfitFavButton mOutfitFavBtn;
    private GalleryPagerAdapter mGalleryPA;
    private ViewPager mGalleryVP;
    private ImageButton mShareIB;
    private ImageButton mBoostIconIB;
    private ImageView mBottomDevider;

    /**
     * Created with the looper of the thread that constructs the fragment. Its only use is the
     * delayed hiding of the action bar.
     */
    private Handler mHandler = new Handler();
    /**
     * Becomes true when the pager lands on the ad page, which hides every overlay. The next non-ad
     * selection then calls showDisplayMode(mDisplayMode) to bring back the controls of the current
     * mode, and clears the flag.
     */
    private boolean mFlagAd = false;

    /**
     * Filled from the "CalledFromActivities" argument. Together with mInitialDate, it decides
     * whether the "new" label is ever evaluated.
     */
    private boolean mCalledFromActivityFeed = false;
    /**
     * Created time of the adapter's first outfit, captured when a positive total result count is
     * reported. It stays null otherwise, which keeps the "new" label untouched.
     */
    private String mInitialDate;

    /**
     * Is set if a ad has been loaded a inserted already.
     */
    private boolean mAreFullScreenAdsPresent = false;

    /**
     * Supplied by the hosting code. It receives real outfit positions on page changes and the
     * adapter's full outfit list after each load.
     */
    private OnViewPagerPositionListener mOnViewPagerPositionListener;

    /**
     * Posted 250 ms after the first outfit image finishes loading. The isVisible check skips the
     * hide if the fragment is no longer shown when the delay runs out.
     */
    private Runnable runHideActionBar = new Runnable() {
        @Override
        public void run() {
            if (isVisible()) {
                showActionbar(false);
            }
        }
    };

    /**
     * Is set while the first page of outfits is being loaded.
     */
    private boolean loadFirstTime = false;

    public Gallery() {
    }

    /**
     * Only inflates the layout. The child views are looked up later in initViews, once getView()
     * returns this hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mGalleryPA and mDisplayMode, across activity
        // recreation. onActivityCreated still runs again, though, so views are looked up anew and
        // a new adapter is built from the same arguments.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: listeners can only attach to views already found, and initAdapters needs
        // mGalleryVP before it can set the adapter. The listeners read mGalleryPA only when an
        // event fires, so they may be attached before it exists.
        initViews();
        initViewListeners();
        initGalleryFromArguments(getArguments());
    }

    /**
     * Initializes the basic views that belong to this Fragment.
     */
    private void initViews() {
        // findViewById returns null for ids missing from the layout. That is why every field is
        // null-checked wherever it is used.
        mCommentCountTV = (TextView) getView().findViewById(R.id.comment_count_tv);
        mCommentIconIV = (ImageView) getView().findViewById(R.id.comment_icon_iv);
        mOutfitFavBtn = (OutfitFavButton) getView().findViewById(R.id.fav_ofb);
        mGalleryVP = (ViewPager) getView().findViewById(R.id.outfit_vp);
        mProfileAreaLL = (LinearLayout) getView().findViewById(R.id.profile_area_ll);
        mProfileNameTV = (TextView) getView().findViewById(R.id.profile_name_tv);
        mProfilePictureIV = (RoundedImageView) getView().findViewById(R.id.profile_picture_iv);
        mShareIB = (ImageButton) getView().findViewById(R.id.more_ib);
        mBottomDevider = (ImageView) getView().findViewById(R.id.bottom_devider_iv);
        mBoostIconIB = (ImageButton) getView().findViewById(R.id.boost_icon_ib);
        mNewOutfitIndicatiorTV = (TextView) getView().findViewById(R.id.new_tv);

        if (mOutfitFavBtn != null) {
            mOutfitFavBtn.setDefaultTextSize(15.0F);
        }
        if (mProfilePictureIV != null) {
            mProfilePictureIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // All controls start hidden. They are revealed once an outfit is available to fill them,
        // either directly in initAdapters or from the adapter callbacks.
        showOutfitOptions(false);
    }

    /**
     * Initializes listeners for events on UI-Elements.
     */
    private void initViewListeners() {
        if (mGalleryVP != null) {
            mGalleryVP.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // The ad page hides all overlays and records an ad screen view instead of an
                    // outfit impression. mFlagAd remembers that the controls must be restored
                    // after the user swipes away.
                    if (isAdCurrentlyDisplayed()) {
                        GoogleAnalyticsTasks.trackScreen("/ads/fullscreen/alviro",
                                false);
                        showOutfitOptions(false);
                        showBoostIcon(false);
                        updateNewOutfitIndicator(false);
                        mFlagAd = true;
                    } else {
                        updateNewOutfitIndicator(true);

                        if (mFlagAd) {
                            // Restores whatever the current mode shows, since the ad branch hid
                            // everything regardless of mode.
                            showDisplayMode(mDisplayMode);
                            mFlagAd = false;
                        }

                        // Translates the pager index into an index in the adapter's outfit list.
                        // Outfit lookups go through this translation because the pager index and
                        // the list index can differ.
                        int realPosition = mGalleryPA.getRealPosition(position);

                        if (mDisplayMode == DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS) {
                            // Details are only rebound in full mode. In the other modes the detail
                            // views are hidden, and showOutfitOptions(true) rebinds them when full
                            // mode returns.
                            setOutfitDetails(realPosition);
                        }

                        if (mGalleryPA != null && mGalleryVP != null) {

                            final Outfit outfit = mGalleryPA.getOutfit(realPosition);
                            if (outfit != null) {
                                // Each non-ad page selection counts as one impression for both
                                // trackers.
                                GoogleAnalyticsTasks.trackOutfitImpression(outfit.getId());
                                INFOnlineTrackingTasks.trackOutfitImpression();

                                // send feedback that the outfit was displayed
                                if (outfit.getSponsored() == 1) {
                                    // The boost icon appears only in full mode. In the other modes
                                    // showDisplayMode has already hidden it.
                                    if (mDisplayMode == DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS) {
                                        showBoostIcon(true);
                                    }
                                    // A one-way notification: every callback is empty, so the
                                    // server's answer and any ApiError are ignored. It is sent on
                                    // every selection of a sponsored page, so revisiting the same
                                    // page sends it again.
                                    FFXAsyncRequest sponsoredOutfitCallbackTask = new FFXAsyncRequest(
                                            new FFXAsyncRequest.RequestListener() {

                                                @Override
                                                public JSONObject doInBackground() {
                                                    // Uses the captured final outfit, so the id sent
                                                    // matches the page that was selected even if the
                                                    // pager moves on before the request runs.
                                                    return FFXApiRequests
                                                            .sendSponsoredOutfitWasDisplayedInAppFeedback(
                                                                    outfit.getId());
                                                }

                                                @Override
                                                public void onResult(JSONObject result) {

                                                }

                                                @Override
                                                public void onError(ApiError error) {
                                                }

                                                @Override
                                                public void before() {

                                                }

                                                @Override
                                                public void after() {

                                                }
                                            });
                                    sponsoredOutfitCallbackTask.start();
                                } else {
                                    if (mDisplayMode == DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS) {
                                        showBoostIcon(false);
                                    }
                                }

                                if (mOnViewPagerPositionListener != null) {
                                    // Reports the real outfit index, not the pager index, so the
                                    // listener can index directly into the list it got through
                                    // onContentChange.
                                    mOnViewPagerPositionListener.onPositionChange(realPosition);
                                }

                            }
                        }


                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The profile picture is reloaded only once the pager settles at
                    // SCROLL_STATE_IDLE, not for pages passed mid-swipe, and never while the ad
                    // page is showing.
                    if (!isAdCurrentlyDisplayed()) {
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            setProfileImage();
                        }
                    }

                }
            });
        }

        if (mBoostIconIB != null) {
            mBoostIconIB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        // Shows only a short toast. The boost button has no other action here.
                        Toast.makeText(getActivity(), "Outfit Boost", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        if (mProfileAreaLL != null) {
            mProfileAreaLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGalleryVP != null && mGalleryPA != null) {
                        // Resolves the outfit on the current page through getRealPosition, then
                        // records the action and opens that outfit's user profile. Nothing happens
                        // if the lookup returns null.
                        Outfit outfit = mGalleryPA
                                .getOutfit(mGalleryPA.getRealPosition(mGalleryVP.getCurrentItem()));
                        if (outfit != null) {
                            GoogleAnalyticsTasks
                                    .trackGalleryActions("UserProfile", outfit.getUserId());
                            Jump.intoProfile(outfit.getUser());
                        }
                    }
                }
            });
        }

        if (mCommentCountTV != null) {
            // Tapping the count text and tapping the comment icon below do the same thing: record
            // an "OutfitComment" action with the outfit id and open the comment screen for the
            // current outfit.
            mCommentCountTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGalleryVP != null && mGalleryPA != null) {
                        int realPosition = mGalleryPA.getRealPosition(mGalleryVP.getCurrentItem());
                        GoogleAnalyticsTasks
                                .trackGalleryActions("OutfitComment",
                                        "" + mGalleryPA.getOutfit(realPosition).getId());
                        Jump.intoOutfitComment(mGalleryPA.getOutfit(realPosition));
                    }
                }
            });
        }

        if (mCommentIconIV != null) {
            mCommentIconIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGalleryVP != null && mGalleryPA != null) {
                        int realPosition = mGalleryPA.getRealPosition(mGalleryVP.getCurrentItem());
                        GoogleAnalyticsTasks
                                .trackGalleryActions("OutfitComment",
                                        "" + mGalleryPA.getOutfit(realPosition).getId());
                        Jump.intoOutfitComment(mGalleryPA.getOutfit(realPosition));
                    }
                }
            });
        }

        if (mShareIB != null) {
            // Opens an OutfitOptionDialog for the outfit on the current page, bound to the hosting
            // activity.
            mShareIB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGalleryPA != null && mGalleryVP != null) {
                        if (getView().getContext() != null) {
                            Outfit outfit = mGalleryPA
                                    .getOutfit(mGalleryPA.getRealPosition(mGalleryVP.getCurrentItem()));

                            if (outfit != null) {

                                OutfitOptionDialog dialog = new OutfitOptionDialog(getActivity(),
                                        outfit);
                                dialog.show();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the parameter out of the given bundle and initialzes the gallery.
     *
     * @param args
     */
    private void initGalleryFromArguments(Bundle args) {

        // With no arguments, nothing is initialised. The pager keeps no adapter, and every
        // handler's null check makes it a no-op.
        if (args != null) {
            // Values left absent keep these defaults: null query, null list, null focus values,
            // and zero counts.
            String queryStringWithoutOffset = null;
            ArrayList<Outfit> outfits = null;
            Integer focusPosition = null;
            Integer focusOutfit = null;
            int totalResultsAvailable = 0;
            int sponsoredOutfitCount = 0;

            if (args.containsKey("queryStringWithoutOffset")) {
                queryStringWithoutOffset = args
                        .getString("queryStringWithoutOffset");
            }
            if (args.containsKey("ObjectOutfits")) {
                // The outfit list is handed over through ObjectStorageManager under a key rather
                // than in the Bundle. It is removed after reading, so each stored list can be
                // taken only once.
                String objectKey = args.getString("ObjectOutfits");
                if (objectKey != null) {
                    outfits = (ArrayList<Outfit>) ObjectStorageManager.getObjects(objectKey);
                    ObjectStorageManager.removeStoredObjects(objectKey);
                    if (outfits == null && mGalleryPA != null) {
                        // When the fragment is retained and onActivityCreated runs again, the
                        // stored list is already gone. The previous adapter's outfits are reused
                        // so the gallery is not rebuilt empty.
                        outfits = mGalleryPA.getOutfits();
                    }
                }
            }
            if (args.containsKey("focusedOutfit")) {
                // "focusedOutfit" is a pager position, while "FocusedOutfit" (different case) is a
                // value later passed to findOutfitPosition. Both keys may be present.
                focusPosition = args.getInt("focusedOutfit");
            }
            if (args.containsKey("FocusedOutfit")) {
                focusOutfit = args.getInt("FocusedOutfit");
            }
            if (args.containsKey("totalResultsAvailable")) {
                totalResultsAvailable = args.getInt("totalResultsAvailable");
            }
            if (args.containsKey("SponsoredOutfitCount")) {
                sponsoredOutfitCount = args.getInt("SponsoredOutfitCount");
            }
            if (args.containsKey("CalledFromActivities")) {
                mCalledFromActivityFeed = args
                        .getBoolean("CalledFromActivities");
            }

            initAdapters(queryStringWithoutOffset, outfits, totalResultsAvailable, focusPosition,
                    focusOutfit, sponsoredOutfitCount);
        }
    }

    /**
     * Initializes the Gallery with the given parameters.
     *
     * @param queryStringWithoutOffset
     * @param outfits
     * @param totalResultsAvailable
     * @param focusPosition
     * @param focusOutfit
     * @param sponsoredOutfitCount
     */
    private void initAdapters(String queryStringWithoutOffset, ArrayList<Outfit> outfits,
                              int totalResultsAvailable, Integer focusPosition, final Integer focusOutfit,
                              int sponsoredOutfitCount) {
        // An adapter is built only when there is a non-empty query to load from or a ready list of
        // outfits; otherwise the gallery stays empty.
        if (!StringHelper.isNullOrEmpty(queryStringWithoutOffset) || outfits != null) {
            if (mGalleryVP != null) {
                // init outfit adapter
                mGalleryPA = new GalleryPagerAdapter(getActivity(), outfits);
                mGalleryPA.setQueryString(queryStringWithoutOffset);
                mGalleryPA.setTotalResultsAvailable(totalResultsAvailable);
                mGalleryPA.setSponsoredOutfitCount(sponsoredOutfitCount);
                // Fires for the first outfit image that finishes loading. The listener then
                // unregisters itself, so the delayed action-bar hide is scheduled only once per
                // adapter.
                mGalleryPA.setOnOutfitLoadCompleteListener(new UrlImageViewCallback() {

                    @Override
                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
                                         boolean loadedFromCache) {
                        mHandler.postDelayed(runHideActionBar, 250);
                        if (mGalleryPA != null) {
                            mGalleryPA.setOnOutfitLoadCompleteListener(null);
                        }
                    }
                });
                mGalleryPA.setOutfitListener(new ZoomImageView.ZoomImageViewListener() {

                    @Override
                    public void onZoom(float zoomScale) {

                    }

                    @Override
                    public void onDoubleClick() {
                        // A double tap favourites the outfit only in full mode, and only when the
                        // fav button reports it can be favourited. performClick sends it through
                        // the button's own click handling, so the favourite logic stays there.
                        if (mDisplayMode == DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS) {
                            if (mOutfitFavBtn != null && mOutfitFavBtn.isFavable()) {
                                Animation favDoubleTapAnimation = AnimationUtils.loadAnimation(
                                        getActivity(), R.anim.outfit_fav_double_click);
                                mOutfitFavBtn.startAnimation(favDoubleTapAnimation);
                                mOutfitFavBtn.performClick();
                                GoogleAnalyticsTasks.trackGalleryActions("OutfitFav", "DoubleClick");
                            }
                        }
                    }

                    @Override
                    public void onClick() {
                        // A single tap cycles the display mode, for example from full mode to the
                        // image-only mode.
                        showNextDisplayMode();
                    }
                });
                mGalleryPA.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
                    @Override
                    public void onTotalResultsSet(int totalResultsAvailable) {
                        // Zero or negative totals do nothing. The options stay hidden, and a
                        // pending ad stays pending until a positive total arrives.
                        if (totalResultsAvailable > 0) {

                            if (mGalleryPA != null && mCalledFromActivityFeed) {
                                // set initial date for new indicator
                                Outfit outfit = mGalleryPA.getOutfit(0);
                                if (outfit != null) {
                                    mInitialDate = outfit.getCreatedTime();
                                }
                            }

                            // show outfit options when media available already
                            if (!isAdCurrentlyDisplayed()
                                    && mDisplayMode == DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS) {
                                showOutfitOptions(true);
                            }

                            // insert an ad that was loaded before any results were available
                            if (mReadyForAdInsert) {
                                if (mGalleryVP != null && mGalleryPA != null) {
                                    mGalleryPA.insertAd();
                                    mGalleryPA.notifyDataSetChanged();
                                    // Clearing the pending flag and setting the present flag
                                    // together ensures onAdLoaded cannot insert a second ad. The
                                    // activity's own ad area is hidden while the gallery carries a
                                    // full-screen ad.
                                    mReadyForAdInsert = false;
                                    mAreFullScreenAdsPresent = true;
                                    if (getActivity() != null
                                            && getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).showAdArea(false);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onItemsLoaded(int loadedCount) {

                        //send feedback to parent fragment
                        if(mGalleryPA != null && mOnViewPagerPositionListener != null) {
                            // Sends the adapter's whole current list after each load, not just the
                            // newly loaded items.
                            mOnViewPagerPositionListener.onContentChange(mGalleryPA.getOutfits());
                        }

                        if (mGalleryPA != null && mGalleryVP != null) {
                            // Only the first load after initAdapters moves the pager. Later page
                            // loads leave the position alone because loadFirstTime is cleared
                            // below.
                            if (loadFirstTime) {
                                int focusedOutfitIndex = mGalleryPA.findOutfitPosition(focusOutfit);

                                if (focusOutfit != null
                                        && mDisplayMode == DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS) {
                                    showOutfitOptions(true);
                                    setOutfitDetails(focusedOutfitIndex);
                                    setProfileImage();
                                }

                                // setCurrentItem to the index the pager already shows does not
                                // call onPageSelected. So when the focus lands on index 0, the
                                // impression for the first outfit is recorded here instead.
                                if (focusedOutfitIndex == 0 && mGalleryPA.getCount() > 0) {
                                    Outfit outfit = mGalleryPA.getOutfit(0);

                                    if (outfit != null) {
                                        GoogleAnalyticsTasks.trackOutfitImpression(outfit.getId());
                                    }
                                    INFOnlineTrackingTasks.trackOutfitImpression();
                                }

                                // Jumps without animation. For an index other than 0,
                                // onPageSelected then binds details and records the impression for
                                // that page.
                                mGalleryVP.setCurrentItem(focusedOutfitIndex, false);
                                loadFirstTime = false;
                            }
                        }
                    }
                });
                mGalleryPA.setAdListener(new GalleryPagerAdapter.AdapterAdListener() {

                    @Override
                    public void onAdLoaded(boolean successful) {
                        // A failed load is ignored. An ad is inserted only once per adapter; if no
                        // results are known yet, the insert is deferred to onTotalResultsSet
                        // through mReadyForAdInsert.
                        if (successful) {
                            // if insert is not possible yet - wait until you can
                            if (!mAreFullScreenAdsPresent) {
                                if (mGalleryVP != null && mGalleryPA != null
                                        && mGalleryPA.getTotalResultsAvailable() > 0) {
                                    mGalleryPA.insertAd();
                                    mGalleryPA.notifyDataSetChanged();
                                    mAreFullScreenAdsPresent = true;
                                    if (getActivity() != null
                                            && getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).showAdArea(false);
                                    }
                                } else {
                                    mReadyForAdInsert = true;
                                }
                            }
                        }
                    }
                });
                // The adapter is attached before any loading starts, so the pager is already bound
                // when the load callbacks arrive.
                mGalleryVP.setAdapter(mGalleryPA);

                // load outfits if no outfits are currently available
                if (mGalleryPA.getCount() == 0) {
                    loadFirstTime = true;
                    FFXDialogs.startLoadingDialog(getActivity());
                    mGalleryPA.loadOutfits();
                } else {
                    if (focusOutfit == null) {
                        if (focusPosition == null) {
                            focusPosition = 0;
                        }
                        // show status because the textviews needs to be set
                        if (focusPosition == 0) {
                            setOutfitDetails(focusPosition);
                            setProfileImage();
                            showOutfitOptions(true);

                            if (mGalleryPA != null) {
                                Outfit outfit = mGalleryPA.getOutfit(0);
                                if (outfit != null) {
                                    GoogleAnalyticsTasks.trackOutfitImpression(outfit.getId());
                                }
                                INFOnlineTrackingTasks.trackOutfitImpression();
                            }
                        } else {
                            if (mGalleryVP != null) {
                                mGalleryVP.setCurrentItem(focusPosition, false);
                            }
                            showOutfitOptions(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onOutfitFav(Outfit outfit, boolean wasFavByUser) {
        // Reacts only while this fragment is not visible. If the favourited outfit is the one on
        // the fav button, only the button is refreshed; otherwise, if the outfit appears anywhere
        // in the adapter's list, all pages are rebound. Both checks depend on Outfit.equals.
        super.onOutfitFav(outfit, wasFavByUser);
        if (!isVisible()) {
            if (outfit != null) {
                if (mOutfitFavBtn != null && mOutfitFavBtn.getOutfit() != null
                        && mOutfitFavBtn.getOutfit().equals(outfit)) {
                    // only refresh state of favorite
                    mOutfitFavBtn.refreshState();
                } else if (mGalleryPA != null && mGalleryPA.getOutfits() != null
                        && mGalleryPA.getOutfits().contains(outfit)) {
                    // refresh whole gallery
                    mGalleryPA.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows or hides the actionbar.
     *
     * @param show
     */
    private void showActionbar(boolean show) {
        // Checks isShowing before toggling, so repeated calls with the same value change nothing.
        // Without an activity or action bar, the call is a no-op.
        if (getActivity() != null && getActivity().getActionBar() != null) {
            if (show && !getActivity().getActionBar().isShowing()) {
                getActivity().getActionBar().show();
            } else if (!show && getActivity().getActionBar().isShowing()) {
                getActivity().getActionBar().hide();
            }
        }
    }

    /**
     * Shows or hides outfit options.
     *
     * @param show
     */
    private void showOutfitOptions(boolean show) {
        // Showing also rebinds the details and profile picture of the current page, so revealed
        // controls never display another outfit's data. The boost icon and "new" label are not
        // touched here; they are handled by their own methods.
        if (show) {
            if (mOutfitFavBtn != null) {
                mOutfitFavBtn.setVisibility(View.VISIBLE);
            }
            if (mProfileAreaLL != null) {
                mProfileAreaLL.setVisibility(View.VISIBLE);
            }
            if (mCommentCountTV != null) {
                mCommentCountTV.setVisibility(View.VISIBLE);
            }
            if (mCommentIconIV != null) {
                mCommentIconIV.setVisibility(View.VISIBLE);
            }
            if (mShareIB != null) {
                mShareIB.setVisibility(View.VISIBLE);
            }
            if (mBottomDevider != null) {
                mBottomDevider.setVisibility(View.VISIBLE);
            }
            if (mGalleryVP != null && mGalleryPA != null) {
                int position = mGalleryPA.getRealPosition(mGalleryVP.getCurrentItem());
                setOutfitDetails(position);
                setProfileImage();
            }
        } else {
            // INVISIBLE rather than GONE keeps the hidden controls' layout space, so surrounding
            // views do not shift when the mode changes.
            if (mOutfitFavBtn != null) {
                mOutfitFavBtn.setVisibility(View.INVISIBLE);
            }
            if (mProfileAreaLL != null) {
                mProfileAreaLL.setVisibility(View.INVISIBLE);
            }
            if (mCommentCountTV != null) {
                mCommentCountTV.setVisibility(View.INVISIBLE);
            }
            if (mCommentIconIV != null) {
                mCommentIconIV.setVisibility(View.INVISIBLE);
            }
            if (mShareIB != null) {
                mShareIB.setVisibility(View.INVISIBLE);
            }
            if (mBottomDevider != null) {
                mBottomDevider.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Displays the next display mode available.
     */
    public void showNextDisplayMode() {
        // A mode value outside the three constants matches no case and leaves everything
        // unchanged.
        switch (mDisplayMode) {
            case DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS:
            case DISPLAY_STATUS_ITEMS_ONLY:
                showDisplayMode(DISPLAY_STATUS_NO_ITEMS_AND_NO_OUTFIT_OPTIONS);
                break;
            case DISPLAY_STATUS_NO_ITEMS_AND_NO_OUTFIT_OPTIONS:
                showDisplayMode(DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS);
                break;
        }
    }

    /**
     * Switches away from any current displaymode to the next one
     *
     * @param mode One of the constants DISPLAY_STATUS_...
     */
    public void showDisplayMode(int mode) {
        // Sets the mode, adjusts the overlays and the boost icon, then tells the adapter whether
        // outfit items should be drawn. An unknown mode matches no case: mDisplayMode stays
        // unchanged, but displayItems remains false and the adapter is still told to hide items.
        boolean displayItems = false;
        switch (mode) {
            case DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS:
                mDisplayMode = DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS;
                showOutfitOptions(true);
                updateNewOutfitIndicator(true);
                displayItems = true;

                if (mGalleryPA != null && mGalleryVP != null) {
                    Outfit outfit = mGalleryPA.getOutfit(mGalleryPA.getRealPosition(mGalleryVP.getCurrentItem()));
                    // In full mode, the boost icon reflects the sponsored flag of the outfit on
                    // the current page, using the same real-position lookup as page selection.
                    if(outfit.getSponsored() == 1) {
                        showBoostIcon(true);
                    } else {
                        showBoostIcon(false);
                    }
                } else {
                    showBoostIcon(false);
                }

                break;
            case DISPLAY_STATUS_ITEMS_ONLY:
                mDisplayMode = DISPLAY_STATUS_ITEMS_ONLY;
                showOutfitOptions(false);
                showBoostIcon(false);
                updateNewOutfitIndicator(false);
                displayItems = true;
                break;
            case DISPLAY_STATUS_NO_ITEMS_AND_NO_OUTFIT_OPTIONS:
                mDisplayMode = DISPLAY_STATUS_NO_ITEMS_AND_NO_OUTFIT_OPTIONS;
                showOutfitOptions(false);
                showBoostIcon(false);
                updateNewOutfitIndicator(false);
                displayItems = false;
                break;
        }
        if (mGalleryPA != null) {
            mGalleryPA.showOutfitItems(displayItems);
        }
    }

    /**
     * Displays a "new" indicator if outfit was created after initial dates passed, not older than
     * defined interval.
     *
     * @param show
     */
    private void updateNewOutfitIndicator(boolean show) {
        // Nothing changes unless the gallery came from the activity feed and the baseline date is
        // set; otherwise the label keeps whatever visibility it has. It is shown only in full
        // mode, and only when DateHelper.isDateWithinRange holds for the baseline, the current
        // outfit's created time and the 12-hour interval.
        if (mNewOutfitIndicatiorTV != null) {
            if (mCalledFromActivityFeed && mInitialDate != null) {
                // A false argument always hides the label, as long as the activity-feed conditions
                // above hold.
                if (!show) {
                    mNewOutfitIndicatiorTV.setVisibility(View.INVISIBLE);
                } else {
                    // Only full mode can show the label. Any other mode hides it even when show is
                    // true.
                    switch (mDisplayMode) {
                        case DISPLAY_STATUS_ITEMS_AND_OUTFIT_OPTIONS:
                            if (mGalleryPA != null && mGalleryVP != null) {
                                Outfit outfit = mGalleryPA.getOutfit(mGalleryVP.getCurrentItem());

                                if (outfit != null) {
                                    if (DateHelper.isDateWithinRange(mInitialDate,
                                            outfit.getCreatedTime(), NEW_INDICATOR_INTERVAL)) {
                                        mNewOutfitIndicatiorTV.setVisibility(View.VISIBLE);
                                    } else {
                                        mNewOutfitIndicatiorTV.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    mNewOutfitIndicatiorTV.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                mNewOutfitIndicatiorTV.setVisibility(View.INVISIBLE);
                            }
                            break;
                        default:
                            mNewOutfitIndicatiorTV.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Apply details of the outfit to the details area below the outfit gallery.
     */
    private void setOutfitDetails(int position) {
        // The position is an index in the outfit list, not the pager. If no outfit is found at
        // that index, every detail view keeps its previous content.
        if (mGalleryPA != null) {
            Outfit outfit = mGalleryPA.getOutfit(position);
            if (outfit != null) {
                if (mOutfitFavBtn != null) {
                    mOutfitFavBtn.setOutfit(outfit);
                }
                if (mCommentCountTV != null) {
                    // Concatenating with "" passes a String, because setText(int) would treat the
                    // count as a string resource id.
                    mCommentCountTV.setText("" + outfit.getNumComments());
                }
                if(outfit.getUser() != null) {
                    if(mProfileNameTV != null) {
                        mProfileNameTV.setText(outfit.getUser().getName());
                    }
                }
                // Re-evaluates the "new" label each time details are bound, so it follows the
                // outfit now displayed.
                updateNewOutfitIndicator(true);
            }
        }
    }

    /**
     * Checks if an ad is on the currently currently selected page.
     *
     * @return True if ad is currently displayed.
     */
    private boolean isAdCurrentlyDisplayed() {
        // The ad position is null until an ad has been inserted, which makes this false. Otherwise
        // the Integer is unboxed and compared with the raw pager index; for example, an ad at 5
        // with current item 5 gives true.
        return mGalleryPA != null && mGalleryVP != null && mGalleryPA.getAdPosition() != null
                && mGalleryPA.getAdPosition() == mGalleryVP.getCurrentItem();
    }

    /**
     * Sets the profile picture for the currently selected outfit in the viewpager.
     */
    private void setProfileImage() {
        // Loads the current outfit author's thumbnail into the round image view, passing null as
        // the default drawable. Nothing happens without an outfit or a user.
        if (mGalleryVP != null && mGalleryPA != null && mProfilePictureIV != null) {
            int position = mGalleryPA.getRealPosition(mGalleryVP.getCurrentItem());
            Outfit outfit = mGalleryPA.getOutfit(position);
            if (outfit != null) {
                if (outfit.getUser() != null) {
                    // cache timeout of ten minutes for the profile picture
                    UrlImageViewHelper.setUrlDrawable(mProfilePictureIV,
                            outfit.getUser().getImageThumbURL(), null, 10 * 60 * 1000L);
                }
            }
        }
    }

    /**
     * @param show true == Show boost icon.
     */
    private void showBoostIcon(boolean show) {
        if (mBoostIconIB != null) {
            if (show) {
                // INVISIBLE keeps the button's space in the layout, matching how the other
                // overlays are hidden.
                mBoostIconIB.setVisibility(View.VISIBLE);
            } else {
                mBoostIconIB.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Checks if a ad has been injected into the gallery adapter.
     *
     * @return True if ad has been injected at least once.
     */
    public boolean areAdsInjected() {
        // Becomes true on the first ad insertion. Nothing in this class resets it, even when a new
        // adapter is built.
        return mAreFullScreenAdsPresent;
    }

    @Override
    public void onBecomeVisibleFromBackstack() {
        super.onBecomeVisibleFromBackstack();
        // Coming back from the back stack does not select a page, so the impression for the page
        // on screen is recorded here again.
        if (mGalleryPA != null && mGalleryVP != null) {
            Outfit outfit = mGalleryPA.getOutfit(mGalleryVP.getCurrentItem());
            if (outfit != null) {
                GoogleAnalyticsTasks.trackOutfitImpression(outfit.getId());
            }
            INFOnlineTrackingTasks.trackOutfitImpression();
        }
    }

    /**
     * Sets the listener for position changes.
     * @param onViewPagerPositionListener
     */
    public void setOnViewPagerPositionListener(
            OnViewPagerPositionListener onViewPagerPositionListener) {
        // The listener may be set before or after the adapter exists, because it is read only when
        // a callback fires.
        this.mOnViewPagerPositionListener = onViewPagerPositionListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Listener for position and content changes of the gallery.
     */
    public interface OnViewPagerPositionListener {
        /**
         * Is called every time the content of the pager adapter changes.
         * @param outfits
         */
        void onContentChange(ArrayList<Outfit> outfits);

        /**
         * Is called every time the position of the view pager changes.
         *
         * @param position
         */
        void onPositionChange(Integer position);
    }


}

package net.draveza.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.EditOutfitDialog;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.Dimension;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Outfit;
import net.draveza.objects.User;
import net.draveza.thirdparty.RoundedImageView;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;
import net.draveza.views.OutfitFavButton;
import net.draveza.views.UrlImageView;

import org.json.JSONObject;

/**
 * Adapter class for outfit items.
 *
 */
public class OutfitStaggedGridViewAdapter extends FFXBaseAdapter {
    // ======================================================
    // CONSTANTS
    // ======================================================

    /**
     * This mode is designed for the current user's own outfits and shows the outfit options
     */
    public static final int MODE_OUTFITS_OWN = 1;
    /**
     * This mode is designed for user profiles when the current user views other
     * outfits
     */
    public static final int MODE_OUTFITS_OTHER = 2;


    // ======================================================
    // GLOBAL VALUES
    // ======================================================

    /**
     * Current activity context
     */
    private Context mContext;
    /**
     * Height ratios cached per adapter position, so a cell keeps the same height every time it is
     * rebound. clear() empties this cache together with the outfit list.
     */
    private final SparseArray<Double> mItemPositionHeightRatios = new SparseArray<Double>();
    /**
     * Positions are stored as decimal strings, such as "12", and matched with contains(). A
     * position in this list no longer plays the fade-in animation.
     */
    private final ArrayList<String> mInitializedAdapterPositions = new ArrayList<String>();
    /**
     * Outfits deleted on the server stay in mOutfits and are only listed here. They are matched
     * through Outfit.equals via contains().
     */
    private final ArrayList<Outfit> mDeletedOutfits = new ArrayList<Outfit>();
    private final ArrayList<Outfit> mOutfits = new ArrayList<Outfit>();
    /**
     * The mode is read only when a row view is inflated. A later setMode() therefore affects only
     * rows inflated afterwards, not recycled ones.
     */
    private int mOutfitItemMode = MODE_OUTFITS_OTHER;
    private LayoutInflater mLayoutInflator;
    /**
     * Property name handed to Outfit.getImageUrl to pick the image quality.
     */
    private String mOutfitImageQualityURL = "imagePreviewURL";
    /**
     * Sent as filter[previousSponsoredOutfitCount] with the next page request.
     */
    private int mPreviousSponsoredOutfitCount = 0;

    // ======================================================
    // LISTENER
    // ======================================================
    
    /**
     * This listener is fired when the data set changes.
     */
    public static interface DataSetChangeListener {
    	/**
    	 * This method is fired when the data set changes.
    	 * @param currentDataSetSize The data set size which is actual loaded
    	 * @param totalResultsAvailable The total results available for the current dataset
    	 * @param sponsoredOutfitCount The number sponsored outfits the last request
    	 */
    	public void onDataSetChange(int currentDataSetSize,int totalResultsAvailable, int sponsoredOutfitCount);
    }
    private DataSetChangeListener dataSetChangedListener;

    // ======================================================
    // RUNNABLES
    // ======================================================
    private final FFXAsyncRequest mLoadOutfitTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

        @Override
        public void onResult(JSONObject inputObject) {
            // The total is stored before the outfits are added. That way the DataSetChangeListener
            // fired from addOutfits already sees the new total.
            setTotalResultsAvailable(FFXApiResultHelper.getTotalResultsAvailable(inputObject));
            addOutfits(ObjectFactory.getOutfits(FFXApiResultHelper.getResultSet(inputObject)),true);
        }

        @Override
        public JSONObject doInBackground() {
            // The query is built when the request runs, so its offset equals the number of outfits
            // loaded at that moment.
            return FFXApiRequests.send(getFullQueryString());
        }

        @Override
        public void onError(ApiError error) {

        }

        @Override
        public void before() {
            setLoadingInProgress(true);
        }

        @Override
        public void after() {
            FFXDialogs.stopLoadingDialog();
            if(adapterListener != null){
                adapterListener.onItemsLoaded(getCount());
            }
            // The loading flag is cleared last, after adapterListener has received the new count.
            setLoadingInProgress(false);
        }
    });

    // =====================================================
    // CONVERT FUNCTIONS
    // =====================================================

    /**
     * This class is a view holder to help performance.
     *
     */
    private static class ViewHolder {
        /**
         * A field is set to null when its view is hidden for the mode or device. The binding code
         * then skips it through its null check.
         */
        private RelativeLayout mOutfitContainerViewRL;
        private OutfitFavButton mOutfitFavBtn;
        private RelativeLayout mMoreOptionsViewRL;
        private UrlImageView mOutfitUIV;
        private RoundedImageView mUserProfileIconRIV;
        private TextView mUserNameTV;
    }

    /**
     * One listener per bind, holding that outfit's user. With a null user a click does nothing.
     */
    private class ProfileClickListener implements View.OnClickListener {

        private User mUser;

        public ProfileClickListener(User user) {
            mUser = user;
        }

        @Override
        public void onClick(View v) {
            if (mUser != null) {
                GoogleAnalyticsTasks.trackGalleryActions("UserProfile", mUser.getId() + "");
                Jump.intoProfile(mUser);
            }
        }
    }

    // =======================================================
    // CONSTRUCTORS
    // =======================================================

    /**
     * Constructor which setups the adapter
     *
     * @param context       The current {@link Context}. If context is null the adapter will
     *                      use the global context from {@link FFXStreetStyleApp}
     * @param outfitList    The initial {@link Outfit} list which should be used
     */
    public OutfitStaggedGridViewAdapter(Context context, final ArrayList<Outfit> outfitList) {
        // A null context falls back to the application context, so mContext is never null after
        // construction.
        if (context != null) {
            mContext = context;
        } else {
            mContext = FFXStreetStyleApp.getInstance().getApplicationContext();
        }

        mLayoutInflator = LayoutInflater.from(mContext);

        // Elements are copied into the adapter's own list. Later changes to outfitList itself are
        // not seen.
        if (outfitList != null) {
            mOutfits.addAll(outfitList);
        }
    }

    // ===========================================
    // METHODS
    // ===========================================

    @Override
    public int getCount() {
        return mOutfits.size();
    }

    @Override
    public Outfit getItem(int position) {
        // Out-of-range positions yield null instead of an IndexOutOfBoundsException.
        return (isPositionValid(position)) ? mOutfits.get(position) : null;

    }

    @Override
    public long getItemId(int position) {
        // 0 is returned when the outfit or its id is missing, so several rows can share id 0.
        long result = 0;
        Outfit outfit = getItem(position);
        if (outfit != null && outfit.getId() != null) {
            result = outfit.getId();
        }
        return result;
    }

    private boolean isPositionValid(int position) {
        return (position >= 0 && position < mOutfits.size()) ? true : false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (mLayoutInflator != null) {
                convertView = mLayoutInflator.inflate(R.layout.adapter_outfit_gridview_item, parent, false);

                viewHolder.mOutfitContainerViewRL = (RelativeLayout) convertView.findViewById(R.id.outfit_list_item_root_rl);
                viewHolder.mOutfitUIV = (UrlImageView) convertView.findViewById(R.id.friends_list_item_thumb_webiv);
                viewHolder.mOutfitFavBtn = (OutfitFavButton) convertView.findViewById(R.id.fav_icon_iv);
                viewHolder.mUserProfileIconRIV = (RoundedImageView) convertView.findViewById(R.id.user_webiv);
                viewHolder.mUserNameTV = (TextView) convertView.findViewById(R.id.profile_name_tv);
                viewHolder.mMoreOptionsViewRL = (RelativeLayout) convertView.findViewById(R.id.outfit_options_rl);


                if(viewHolder.mOutfitUIV != null){
                    viewHolder.mOutfitUIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                if (viewHolder.mOutfitFavBtn != null) {
                    viewHolder.mOutfitFavBtn.setUseShortNumbers(true);
                }

                // Views not used in the current mode are hidden once, at inflation. Recycled rows
                // keep this layout.
                switch (getMode()) {
                    case MODE_OUTFITS_OWN:

                        if(viewHolder.mUserProfileIconRIV != null){
                            viewHolder.mUserProfileIconRIV.setVisibility(View.GONE);
                            // Nulling the holder field makes every later bind skip the profile
                            // icon for this row.
                            viewHolder.mUserProfileIconRIV = null;
                        }

                        break;
                    default:
                        if(viewHolder.mMoreOptionsViewRL != null){
                            viewHolder.mMoreOptionsViewRL.setVisibility(View.GONE);
                            viewHolder.mMoreOptionsViewRL = null;
                        }

                        break;
                }

                // On smartphones the user name is hidden in both modes.
                if (Device.isSmartPhone() && viewHolder.mUserNameTV != null) {
                    viewHolder.mUserNameTV.setVisibility(View.GONE);
                    viewHolder.mUserNameTV = null;
                }


                convertView.setTag(viewHolder);
            } else {
                return convertView;
            }
        } else {
            // A recycled view carries the holder, including the fields nulled at inflation.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Outfit outfit = getItem(position);

        if (outfit != null && convertView != null) {

            /*
             * LOAD IMAGE
             */
            if (viewHolder.mOutfitUIV != null) {
                // The ratio comes from the per-position cache, so rebinding never changes the cell
                // height.
                viewHolder.mOutfitUIV.getImageView().setHeightRatio(getOutfitHeightRatioByPosition(position));

                // The fade-in plays only on the first bind of a position. Later binds set the
                // animation to null, otherwise a reused view would keep the previous animation.
                if (!mInitializedAdapterPositions.contains(position + "")) {
                    if (mContext != null) {
                        viewHolder.mOutfitUIV.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in_gridview_items));
                    }

                    mInitializedAdapterPositions.add(position + "");
                } else {
                    viewHolder.mOutfitUIV.setInAnimation(null);
                }

                // Deleted outfits are drawn at half opacity. Every other outfit resets alpha to 1,
                // because a recycled view may still carry 0.5.
                if (mDeletedOutfits.contains(outfit)) {
                    viewHolder.mOutfitUIV.setAlpha(0.5f);
                } else {
                    viewHolder.mOutfitUIV.setAlpha(1f);
                }

                viewHolder.mOutfitUIV.loadImage(outfit.getImageUrl(mOutfitImageQualityURL));
            }

            /*
             * LOAD USER PROFILE ICON/NAME
             */
            ProfileClickListener profileClickListener = new ProfileClickListener(outfit.getUser());

            // A user without a thumbnail gets the default thumbnail URL.
            if (viewHolder.mUserProfileIconRIV != null && outfit.getUser() != null) {
                String userProfileIconURL = outfit.getUser().getImageThumbURL();

                if (userProfileIconURL == null) {
                    userProfileIconURL = "http://media.example/profiles/thumb_default.jpg";
                }

                // The last argument is the cache duration in milliseconds: 600000 ms is ten
                // minutes.
                UrlImageViewHelper.setUrlDrawable(viewHolder.mUserProfileIconRIV, userProfileIconURL, null, 600000L);
                viewHolder.mUserProfileIconRIV.setOnClickListener(profileClickListener);
            }

            if (viewHolder.mUserNameTV != null && outfit.getUser() != null) {
                String userName = outfit.getUser().getName();

                // An empty name is set rather than skipped, so a recycled row never shows the
                // previous user's name.
                if (userName == null) {
                    userName = "";
                }

                viewHolder.mUserNameTV.setText(userName);
                viewHolder.mUserNameTV.setOnClickListener(profileClickListener);
            }

            // =====================================================
            // FAV BTN
            // ===================================================
            if (viewHolder.mOutfitFavBtn != null) {
                // The fav button is shown only for outfits not deleted.
                if (!mDeletedOutfits.contains(outfit)) {
                    if (viewHolder.mOutfitFavBtn.getVisibility() != View.VISIBLE) {
                        viewHolder.mOutfitFavBtn.setVisibility(View.VISIBLE);
                    }

                    viewHolder.mOutfitFavBtn.setOutfit(outfit);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    viewHolder.mOutfitFavBtn.setVisibility(View.INVISIBLE);
                }
            }

            /*
             * OUTFIT OPTION BUTTON
             */
            if (viewHolder.mMoreOptionsViewRL != null) {
                if (!mDeletedOutfits.contains(outfit)) {
                    if (viewHolder.mMoreOptionsViewRL.getVisibility() != View.VISIBLE) {
                        viewHolder.mMoreOptionsViewRL.setVisibility(View.VISIBLE);
                    }
                    // A new listener is set on each bind, capturing this bind's position and
                    // outfit.
                    viewHolder.mMoreOptionsViewRL.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final EditOutfitDialog dlg = new EditOutfitDialog(mContext,viewHolder.mOutfitContainerViewRL, position, getMode(), outfit);
                            dlg.setOnOutfitDeleteListener(new EditOutfitDialog.OutfitDeleteListener() {

                                @Override
                                public void onOutfitDelete(int adapterPosition) {
                                    // The outfit is looked up again from the position the dialog
                                    // reports. This yields null if that position is no longer
                                    // valid.
                                    final Outfit outfit = getItem(adapterPosition);

                                    if (mContext != null && outfit != null) {
                                        FFXAsyncRequest deleteTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

                                            @Override
                                            public void onResult(JSONObject inputObject) {
                                                GoogleAnalyticsTasks.trackProfileActions("DeleteStyles", "DeleteStylesSuccess");
                                                // The outfit is only marked deleted, not removed
                                                // from mOutfits. The positions and cached height
                                                // ratios of later rows therefore stay aligned.
                                                mDeletedOutfits.add(outfit);
                                                // Keeps the current user's outfit count in step with
                                                // the server-side delete.
                                                FFXStreetStyleApp.getUser_2().setNumOutfits(FFXStreetStyleApp.getUser_2().getNumOutfits() - 1);
                                                notifyDataSetChanged();
                                                // The dialog is closed only on success. On error it
                                                // stays open and a toast shows the error message.
                                                dlg.cancel();
                                                Toast.makeText(mContext, mContext.getResources().getString(R.string.outfit_successfully_deleted) + "\n\n" + mContext.getResources().getString(R.string.changes_delay), Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onError(ApiError error) {
                                                GoogleAnalyticsTasks.trackProfileActions("DeleteStyles", "DeleteStylesFailed");
                                                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public JSONObject doInBackground() {
                                                return FFXApiRequests.deleteOutfit(outfit.getId());
                                            }

                                            @Override
                                            public void before() {
                                                FFXDialogs.startLoadingDialog(mContext);
                                            }

                                            @Override
                                            public void after() {
                                                FFXDialogs.stopLoadingDialog();
                                            }
                                        });

                                        deleteTask.start();
                                    }
                                }
                            });
                            dlg.show();
                        }
                    });
                } else {
                    viewHolder.mMoreOptionsViewRL.setVisibility(View.INVISIBLE);
                }
            }

            // Reaching a position near the end triggers the next page load from inside getView.
            if (isReadyToLoadMoreItems(position)) {
                loadNextItems();
            }
        }
        return convertView;
    }

    private double getOutfitHeightRatioByPosition(int position) {
        // 0 marks a position that has not been cached yet.
        double heightRatio = mItemPositionHeightRatios.get(position, 0d);

        if (heightRatio == 0) {
            heightRatio = getOutfitHeightRatioByObject(getItem(position));

            if (heightRatio == 0) {
                // Without a usable image size the height is taken as 1.5 times the width.
                heightRatio = 1.5d;
            }

            // Every ratio stored here is non-zero, so this position is computed only once.
            mItemPositionHeightRatios.append(position, heightRatio);
        }

        return heightRatio;
    }

    private double getOutfitHeightRatioByObject(Outfit outfit) {
        if (outfit != null && outfit.getImageStandardSize() != null) {
            Dimension dimension = outfit.getImageStandardSize();
            // A zero height or width returns 0, avoiding a division by zero and a zero-height
            // cell.
            if (dimension.getHeight() != 0 && dimension.getWidth() != 0) {
                // Example: a 900 high by 600 wide image gives a ratio of 1.5.
                return (double) dimension.getHeight() / dimension.getWidth();
            }
        }

        return 0d;
    }

    // -------------------------------------------------------
    // GETTER/SETTER
    // -------------------------------------------------------

    /**
     * Sets the outfit image quality.
     * Default value is <b>imagePreviewURL</b>
     *
     * @param apiImageUrlProperty The image quality property
     */
    public void setImageQuality(String apiImageUrlProperty) {
        mOutfitImageQualityURL = apiImageUrlProperty;
    }

    /**
     * Sets the mode for this adapter
     *
     * @param adapterMode The new adapter mode. Valid modes are:
     *                    <ul>
     *                    <li>{@link #MODE_OUTFITS_OWN}</li>
     *                    <li>{@link #MODE_OUTFITS_OTHER}</li>
     *                    </ul>
     */
    public void setMode(int adapterMode) {
        mOutfitItemMode = adapterMode;
    }

    /**
     * Returns the current mode of the adapter. The modes can be:
     * <ul>
     * <li>{@link #MODE_OUTFITS_OWN}</li>
     * <li>{@link #MODE_OUTFITS_OTHER}</li>
     * </ul>
     *
     * @return The current mode
     */
    public int getMode() {
        return mOutfitItemMode;
    }
    
    /**
     * Saves the number of sponsored outfits at the current position of the {@link #getCount()}. <br>
     * This information is used for the next request of new loaded items from the api
     * @param outfitCount The number of the sponsored outfits the last request
     */
    public void setSponsoredOutfitCount(int outfitCount){
    	mPreviousSponsoredOutfitCount = outfitCount;
    }
    
    /**
     * Returns the number of sponsored outfits the last request. <br>
     * @return The number of the sponsored outfits of the last request
     */
    public int getSponsoredOutfitCount(){
    	return mPreviousSponsoredOutfitCount;
    }

    // -------------------------------------------------------
    // HELPER
    // -------------------------------------------------------
    private void loadNextItems() {
        // Without a base query string no request is started.
        if (!StringHelper.isNullOrEmpty(getFullQueryString())) {
            mLoadOutfitTask.start();
        }
    }

    private String getFullQueryString(){
        // Example: base "q" with 40 outfits loaded and 2 sponsored gives
        // "q&offset=40&filter[previousSponsoredOutfitCount]=2".
        return  !StringHelper.isNullOrEmpty(getQueryStringWithoutOffset()) ?
                    getQueryStringWithoutOffset() + "&offset=" + getCount()+
                    "&filter[previousSponsoredOutfitCount]=" + getSponsoredOutfitCount():
                null;

    }

    /**
     * Starts loading the next items.
     */
    public void load(){
        loadNextItems();
    }
    
    /**
     * Adds the given {@link ArrayList} of {@link Outfit} to the end of the current list.
     * If the list is null nothing will happen
     *
     * @param outfits The new {@link ArrayList} of {@link Outfit} which should added
     * @param notifyDataSetChangedAfterwards Whether {@link #notifyDataSetChanged()} is called afterwards
     */
    public void addOutfits(ArrayList<Outfit> outfits, boolean notifyDataSetChangedAfterwards) {
        if (outfits != null) {
            this.mOutfits.addAll(outfits);

            if(notifyDataSetChangedAfterwards){
                notifyDataSetChanged();
            }
        }
    }
    
    /* (non-Javadoc)
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
    @Override
    public void notifyDataSetChanged() {
    	// The adapter observers are notified first, then the listener with the count, the total
    	// and the sponsored count.
    	super.notifyDataSetChanged();
    	
    	if(dataSetChangedListener != null){
    		dataSetChangedListener.onDataSetChange(getCount(),getTotalResultsAvailable(),getSponsoredOutfitCount());
    	}
    }
    
    /**
     * Clears the current Outfit list and all cached height values
     * @param notifyDataSetChangedAfterwards Whether {@link #notifyDataSetChanged()} is called afterwards
     */
    public void clear(boolean notifyDataSetChangedAfterwards){
        // The deleted-outfit list, the visited positions and the sponsored count are kept.
        mOutfits.clear();
        mItemPositionHeightRatios.clear();

        if(notifyDataSetChangedAfterwards){
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the listener which is fired if the underlying data set changes
     * @param itemChangeListener The listener for the data-set changed
     */
    public void setOnDataSetChangeListener(DataSetChangeListener itemChangeListener){
    	this.dataSetChangedListener = itemChangeListener;
    }
    
    /**
     * Get all {@link Outfit} in the adapter
     *
     * @return The {@link ArrayList} with all current Outfits
     */
    public ArrayList<Outfit> getOutfits() {
        // The live internal list is returned. Changes made through it show only after
        // notifyDataSetChanged().
        return mOutfits;
    }

    /**
     * Removes all current Outfits in the adapter and sets the new Outfit list.<br>
     * Important: This method does not call {@link #notifyDataSetChanged()}
     *
     * @param outfits The {@link ArrayList} which will be used as new list.
     */
    public void setOutfits(ArrayList<Outfit> outfits) {
        this.mOutfits.clear();

        if (outfits != null) {
            this.mOutfits.addAll(outfits);
        }
    }

    /**
     * Outfits which have been deleted from the server are stored in this
     * list. They are shown faded out and without options.
     *
     * @return The {@link ArrayList} of {@link Outfit} which were deleted already
     */
    public ArrayList<Outfit> getDeletedOutfitList() {
        // The live internal list is returned. An outfit added here is drawn as deleted on its next
        // bind.
        return mDeletedOutfits;
    }

    /**
     * Sets the given position to an already initialized which removes the image fade in action.<br>
     * Modifies a internal list
     *
     * @param position The position which is already initialized
     */
    public void setPositionVisited(int position) {
        // A position can be added more than once; contains() still matches it.
        mInitializedAdapterPositions.add(position + "");
    }
}

/*
 * Shows User objects as grid cells or list rows and pages further users in from the API as the
 * list scrolls. Users come from either constructor and from addUsers, all into one list. While
 * binding a row, getView asks the inherited isReadyToLoadMoreItems whether to start the single
 * shared request. That request's query is the stored query plus an offset equal to the current
 * user count, so each page continues after the users already held. Results are appended with a
 * notify, and after each load the listener is told the new count.
 */
package net.draveza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.Locale;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.User;
import net.draveza.thirdparty.RoundedImageView;
import net.draveza.views.FollowUserButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAdapter extends FFXBaseAdapter {
    
    /* Different styles of the adapter view */
    public final static int STYLE_GRIDVIEW = 1;
    /**
     * Any style other than STYLE_LIST_VIEW is drawn with the grid item layout.
     */
    public final static int STYLE_LIST_VIEW = 2;
    private Context mContext;
    private LayoutInflater mLayoutInflator;
    private boolean enableFollowButton = true;
    private String imageQualityURL = "imageThumbnailURL";
    private int mAdapterViewStyle = STYLE_GRIDVIEW;
    /**
     * Mutated in place and never replaced; getUsers hands out this same list.
     */
    private final ArrayList<User> mUsers = new ArrayList<User>();
    /**
     * One request object serves every page load, and its query string is computed when the
     * background work runs.
     */
    private final FFXAsyncRequest mUserRequest = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

        @Override
        public void onResult(JSONObject result) {
            // The total is set before the users are appended, so it is current when the data
            // change is notified.
            setTotalResultsAvailable(FFXApiResultHelper.getTotalResultsAvailable(result));
            addUsers(ObjectFactory.getUsers(FFXApiResultHelper.getResultSet(result)), true);
        }

        @Override
        public void onError(ApiError error) {

            // Only error code 1300 shows an alert; every other error code produces no message
            // here.
            switch (error.getCode()) {
                case 1300:
                    FFXDialogs.showAlert(mContext, "Ooops ...", "It seems that your facebook account is already used as a separate Draveza login.\n\nIn this case the current feature is not available.\n\n"
                            + " Sorry.", false);
                    break;
            }
        }

        @Override
        public JSONObject doInBackground() {
            // The offset in the query is the count at the moment the background work runs.
            return FFXApiRequests.send(getFullQueryString());
        }

        @Override
        public void before() {
            setLoadingInProgress(true);
        }

        @Override
        public void after() {
            // Clears the loading dialog and flag whether the load succeeded or failed, then
            // reports how many users are now held.
            FFXDialogs.stopLoadingDialog();
            setLoadingInProgress(false);

            if (adapterListener != null) {
                adapterListener.onItemsLoaded(getCount());
            }
        }
    });

    private static class ViewHolder {
        private TextView mUserFollowerAmountTV;
        private TextView mUserLocationTV;
        private TextView mUserNameTV;
        private TextView mUserStylesAmountTV;
        private RoundedImageView mUserProfilePictureRIV;
        private FollowUserButton mFollowBtn;
    }

    public UserAdapter(Context context, JSONArray resultSet, int style) {
        init(context, ObjectFactory.getUsers(resultSet), style);
    }

    public UserAdapter(Context context, ArrayList<User> users, int style) {
        init(context, users, style);
    }

    /**
     * Users are copied into mUsers, so later changes to the passed list do not affect the adapter.
     */
    private void init(Context context, ArrayList<User> users, int style) {
        if (users != null) {
            mUsers.addAll(users);
        }

        if (context != null) {
            mContext = context;
        } else {
            // Without a context the application context is used, so the inflater is always
            // created.
            mContext = FFXStreetStyleApp.getInstance().getApplicationContext();
        }

        mLayoutInflator = LayoutInflater.from(mContext);

        mAdapterViewStyle = style;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Views and their child lookups are created once and cached in the tag; recycled views
        // reuse the cached holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            if (mLayoutInflator == null) {
                return convertView;
            }

            switch (mAdapterViewStyle) {
                case STYLE_LIST_VIEW:
                    convertView = mLayoutInflator.inflate(R.layout.adapter_user_list_item, null);
                    break;

                case STYLE_GRIDVIEW:
                default:
                    convertView = mLayoutInflator.inflate(R.layout.adapter_user_gridview_item, null);
                    break;

            }

            viewHolder.mUserNameTV = (TextView) convertView.findViewById(R.id.friends_list_item_username);
            viewHolder.mUserStylesAmountTV = (TextView) convertView.findViewById(R.id.friends_list_item_styles);
            viewHolder.mUserFollowerAmountTV = (TextView) convertView.findViewById(R.id.friends_list_item_friends);
            viewHolder.mUserProfilePictureRIV = (RoundedImageView) convertView.findViewById(R.id.friends_list_item_thumb_webiv);
            viewHolder.mUserLocationTV = (TextView) convertView.findViewById(R.id.friends_list_item_countryname);
            viewHolder.mFollowBtn = (FollowUserButton) convertView.findViewById(R.id.user_follow);

            if (viewHolder.mFollowBtn != null) {
                // Draws the follow button above its sibling views in the row.
                viewHolder.mFollowBtn.bringToFront();
            }

            if (viewHolder.mUserProfilePictureRIV != null) {
                viewHolder.mUserProfilePictureRIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        User user = getItem(position);
        if (user != null) {
            if (viewHolder.mUserProfilePictureRIV != null) {
                // The last argument sets the image cache duration to 600000 ms, which is ten
                // minutes.
                UrlImageViewHelper.setUrlDrawable(viewHolder.mUserProfilePictureRIV, user.getImageUrl("imageThumbnailURL"), null, 600000L);
            }

            if (viewHolder.mUserLocationTV != null) {

                String country = user.getCountry();

                if (country != null && !country.isEmpty()) {
                    // The country code is used as the region of an English locale, and its name is
                    // shown in the device's language. For example, country "DE" and city " Berlin
                    // " show "Berlin / Germany" on an English device.
                    Locale locale = new Locale("en", user.getCountry());

                    String city = user.getCity();
                    city = city != null && !city.trim().isEmpty() ? city.trim() + " / " : "";
                    viewHolder.mUserLocationTV.setText(city + locale.getDisplayCountry(Locale.getDefault()));
                } else {
                    // Recycled rows would otherwise keep the previous user's location.
                    viewHolder.mUserLocationTV.setText("");
                }
            }

            if (viewHolder.mUserStylesAmountTV != null) {
                viewHolder.mUserStylesAmountTV.setText(mContext.getString(R.string.friends_styles, user.getNumOutfits()));
            }

            if (viewHolder.mUserFollowerAmountTV != null) {
                viewHolder.mUserFollowerAmountTV.setText(mContext.getResources().getString(R.string.follower_amount, user.getNumFollowers()));
            }

            if (viewHolder.mUserNameTV != null) {
                if (user.getName() != null) {
                    viewHolder.mUserNameTV.setText(user.getName());
                } else {
                    viewHolder.mUserNameTV.setText("");
                }
            }

            if (viewHolder.mFollowBtn != null) {
                if (enableFollowButton == false) {
                    viewHolder.mFollowBtn.setVisibility(View.GONE);
                } else {
                    viewHolder.mFollowBtn.init(user);
                }
            }

            // Binding a row near the end of the list can start the next page load.
            if (isReadyToLoadMoreItems(position)) {
                loadNextItems();
            }
        }

        return convertView;
    }

    public void enableFollowButton(boolean enable) {
        enableFollowButton = enable;
    }

    public void loadNextItems() {
        // Without a stored query there is nothing to page, so no request starts.
        if (!StringHelper.isNullOrEmpty(getFullQueryString())) {
            mUserRequest.start();
        }
    }

    public void load() {
        loadNextItems();
    }

    private String getFullQueryString() {
        // For example, query "a=1" with 40 users held gives "a=1&offset=40"; with no query the
        // result is null.
        return !StringHelper.isNullOrEmpty(getQueryStringWithoutOffset()) ? getQueryStringWithoutOffset() + "&offset=" + getCount() : null;
    }

    /**
     * Passing notify as false lets a caller add several batches before a single refresh.
     */
    public void addUsers(ArrayList<User> users, boolean notify) {
        if (users != null) {
            mUsers.addAll(users);

            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public User getItem(int position) {
        return isPositionValid(position) ? mUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // An invalid position or a user without an id both give 0.
        return isPositionValid(position) && mUsers.get(position).getId() != null ? Long.valueOf((long) mUsers.get(position).getId()) : 0;
    }

    private boolean isPositionValid(int position) {
        return position < 0 || position >= mUsers.size() ? false : true;
    }

    public void setImageQuality(String quality) {
        imageQualityURL = quality;
    }

    public String getImageQuality() {
        return imageQualityURL;
    }

    /**
     * Clearing also resets the offset of the next page request to 0, since the offset is taken
     * from getCount.
     */
    public void clear(boolean notify) {
        mUsers.clear();

        if (notify) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<User> getUsers() {
        return mUsers;
    }

    /**
     * Null users never match, whether passed in or in the list; the comparison uses User.equals.
     */
    public boolean contains(User user) {
        if (user != null) {

            for (User userCheck : mUsers) {
                if (userCheck != null && user.equals(userCheck)) {
                    return true;
                }
            }
        }

        return false;
    }
}

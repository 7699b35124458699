/*
 * Shows one list row per UserList: a title, as many rounded profile thumbnails as fit the screen
 * width, and a follow-all button for that list's users. Rows come from the lists given to the
 * constructor and from load(), which runs mRequestTask in the background and appends the parsed
 * lists to mUserLists. getView reuses row views through ViewHolder tags and rebuilds the thumbnail
 * strip on every bind. contains() searches every held list for a user, and clear() empties the
 * backing list, with an optional refresh.
 */
package net.draveza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import net.draveza.R;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.objects.ApiError;
import net.draveza.objects.User;
import net.draveza.objects.UserList;
import net.draveza.thirdparty.RoundedImageView;
import net.draveza.utils.Device;
import net.draveza.views.FollowAllUsersButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for Interest User
 */
public class UserInterestAdapter extends FFXBaseAdapter {
    /**
     * Backing store for all rows; every count and lookup reads it, and it is only appended to or
     * cleared.
     */
    private final ArrayList<UserList> mUserLists = new ArrayList<UserList>();
    /**
     * doInBackground fetches the data, then onResult or onError updates the adapter, and after()
     * closes the loading dialog in either case.
     */
    private final FFXAsyncRequest mRequestTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
        @Override
        public void before() {
        }

        @Override
        public void onResult(final JSONObject obj) {
            // A null result set adds no rows, but the total is still updated below.
            final JSONArray res = FFXApiResultHelper.getResultSets(obj);
            final ArrayList<UserList> users = new ArrayList<UserList>();

            // PARSE RESULTS
            if (res != null) {
                for (int i = 0; i < res.length(); i++) {
                    try {
                        // An entry that fails to parse is skipped silently, so three entries with
                        // one bad one add two rows.
                        users.add(new UserList(res.getJSONObject(i)));
                    } catch (final JSONException e) {
                    }
                }
            }

            // ADD RESULT
            addUserLists(users, true);

            // Uses the whole adapter size as the total, including lists held before this response,
            // so a second load() appends its lists after the first and the total grows with them.
            setTotalResultsAvailable(getCount());
        }

        @Override
        public void onError(final ApiError error) {
            // On failure the total is set to the rows already held, the same as after a success.
            setTotalResultsAvailable(getCount());
        }

        @Override
        public JSONObject doInBackground() {
            return FFXApiRequests.getUserInterests(false);
        }

        @Override
        public void after() {
            FFXDialogs.stopLoadingDialog();
        }
    });
    /**
     * Stays null when the constructor gets a null context; createProfileView then returns null and
     * no thumbnails are added.
     */
    private Context mContext;

    private LayoutInflater mLayoutInflator;

    /**
     * Copies the given lists into mUserLists, so the adapter holds its own list; a null argument
     * starts it empty.
     */
    public UserInterestAdapter(final Context c, final ArrayList<UserList> users) {
        if (users != null) {
            mUserLists.addAll(users);
        }

        if (c != null) {
            mContext = c;
            mLayoutInflator = LayoutInflater.from(c);
        }
    }

    @Override
    public int getCount() {
        return mUserLists.size();
    }

    /**
     * Appends the lists and, when asked, refreshes the view; a null argument does nothing, not
     * even a refresh.
     */
    private void addUserLists(final ArrayList<UserList> userListsToAddToAdapter,
            final boolean isToNotifyAdaptor) {
        if (userListsToAddToAdapter != null) {
            mUserLists.addAll(userListsToAddToAdapter);

            if (isToNotifyAdaptor) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public UserList getItem(final int position) {
        // An out-of-range position returns null; getView then leaves that row's views unchanged.
        if (position < 0 || position >= mUserLists.size()) {
            return null;
        }

        return mUserLists.get(position);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ViewHolder holder;

        // HOLDER
        if (view == null) {
            holder = new ViewHolder();

            // CREATE VIEW
            view = mLayoutInflator.inflate(R.layout.adapter_user_interest_list_item, null);

            // INIT HOLDER
            holder.mTitleTV = (TextView) view.findViewById(R.id.title_tv);
            holder.mUserProfileImageAreaLL = (LinearLayout) view.findViewById(R.id.profile_area_ll);
            holder.mFollowAllBtn = (FollowAllUsersButton) view.findViewById(R.id.follow_all_btn);

            view.setTag(holder);
        } else { // VIEW HOLDER
            // A recycled row keeps its holder in the tag, so the child lookups run only once per
            // inflated view.
            holder = (ViewHolder) view.getTag();
        }

        // FILL

        final UserList userList = getItem(position);

        if (userList != null) {
            if (holder.mTitleTV != null) {
                holder.mTitleTV.setText(getItem(position).getTitle());
            }

            if (holder.mUserProfileImageAreaLL != null) {
                // A recycled row still holds the previous item's thumbnails, so they are removed
                // before new ones are added.
                holder.mUserProfileImageAreaLL.removeAllViews();
                final ArrayList<User> users = userList.getUsers();

                if (users != null && !users.isEmpty()) {
                    // calculate how many user image views fit into space
                    final int maxWidth = Device.getWidth() - Device.getDP(130); // 130
                                                                                // dp
                                                                                // for
                                                                                // button
                                                                                // and
                                                                                // a
                                                                                // little
                                                                                // space
                                                                                // left
                    int entryWidth;

                    // Each thumbnail slot is 65dp wide on tablets and 45dp otherwise; the slot
                    // includes the 5dp right margin set in createProfileView.
                    if (Device.isTablet()) {
                        entryWidth = Device.getDP(65);
                    } else {
                        entryWidth = Device.getDP(45);
                    }

                    // Adds thumbnails while the next whole slot still fits. With maxWidth 690px
                    // and a 135px slot, five fit (675 ≤ 690) and the sixth (810) ends the loop,
                    // even if the list has more users.
                    for (int i = 0; i < getItem(position).getUsers().size()
                            && (i + 1) * entryWidth <= maxWidth; i++) {
                        final User user = getItem(position).getUsers().get(i);

                        if (user != null) {
                            // The image side is the slot width minus 5dp, and that 5dp becomes the
                            // right margin, so image plus margin fill exactly one slot.
                            final RoundedImageView iv = createProfileView(user, entryWidth
                                    - Device.getDP(5), Device.getDP(5));

                            if (iv != null && holder.mUserProfileImageAreaLL != null) {
                                holder.mUserProfileImageAreaLL.addView(iv);
                            }
                        }
                    }
                }
            }

            if (holder.mFollowAllBtn != null) {
                // The button gets every user in the list, not only those whose thumbnails fit.
                holder.mFollowAllBtn.init(userList.getUsers());
            }

        }

        return view;
    }

    /**
     * Builds a square view of the given side with a right margin and loads the user's thumbnail
     * URL into it through UrlImageViewHelper, with no default drawable and a 600000 ms cache
     * duration. Returns null when there is no context or no user.
     */
    private RoundedImageView createProfileView(final User user, final int entrySizeWithoutMargin,
            final int entryMarginRight) {
        RoundedImageView iv;

        if (mContext != null && user != null) {
            iv = new RoundedImageView(mContext);

            // PARAMS
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    entrySizeWithoutMargin, entrySizeWithoutMargin);
            layoutParams.setMargins(0, 0, entryMarginRight, 0);
            iv.setLayoutParams(layoutParams);

            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A corner radius of half the side makes the square look round, e.g. a 40px side gets
            // radius 20, while oval mode stays off.
            iv.setCornerRadius((int) (entrySizeWithoutMargin / 2.0));
            iv.setBorderWidth(Device.getDP(1));
            iv.setBorderColor(Color.LTGRAY);
            iv.setOval(false);

            // SET IMAGE
            UrlImageViewHelper.setUrlDrawable(iv, user.getImageThumbURL(), null, 600000L);
        } else {
            iv = null;
        }

        return iv;
    }

    /**
     * Loads data
     */
    public void load() {
        // Results are appended, so calling clear() first replaces the rows instead of adding to
        // them.
        mRequestTask.start();
    }

    /**
     * Clears adapter and notifies changes if requested
     * 
     * @param notifyDataSetChangedAfterwards
     */
    public void clear(final boolean notifyDataSetChangedAfterwards) {
        // Leaves mRequestTask alone, so a response that arrives after the clear is still appended.
        mUserLists.clear();

        if (notifyDataSetChangedAfterwards) {
            notifyDataSetChanged();
        }
    }

    /**
     * Scans every user of every list with User.equals; a null user, a null list or a null entry
     * never matches.
     */
    public boolean contains(final User user) {
        if (user != null) {
            for (final UserList list : mUserLists) {
                if (list != null && list.getUsers() != null) {
                    for (final User toCheck : list.getUsers()) {
                        if (toCheck != null && user.equals(toCheck)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Caches a row's child views; any of them is null if the layout lacks that id, and getView
     * checks each one before use.
     */
    private static class ViewHolder {
        private TextView mTitleTV;
        private LinearLayout mUserProfileImageAreaLL;
        private FollowAllUsersButton mFollowAllBtn;
    }
}

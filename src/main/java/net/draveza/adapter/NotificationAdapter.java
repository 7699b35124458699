/*
 * Shows notifications as a list, one row per entry, and grows that list in batches fetched from
 * the notification history API. The constructor seeds the list, and load() starts the shared
 * request. That request's result handler turns each JSON entry into a Notification, registers it
 * with NotificationManager, appends the batch and broadcasts the new unread count. getView binds
 * each row from its Notification, showing unread ones in bold on a gray background, and starts the
 * same request again when isReadyToLoadMoreItems allows it for the position being drawn. After
 * each response, success or error, the base adapter's listener gets the item count and the total.
 */
package net.draveza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.eventmanagers.NotificationEventManager;
import net.draveza.helper.FFXDateFormatter;
import net.draveza.managers.NotificationManager;
import net.draveza.objects.ApiError;
import net.draveza.objects.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends FFXBaseAdapter {

    /**
     * ArrayList contains all Notification objects
     */
    private final ArrayList<Notification> mNotificationList = new ArrayList<Notification>();
    private LayoutInflater mLayoutInflator;
    private Context mContext;

    /**
     * Initialize instance of the adapter. Given item list will take as starting point
     * for the displayed list content.
     *
     * @param notifications
     */
    public NotificationAdapter(Context context, ArrayList<Notification> notifications) {
        // A null context falls back to the application context, so the inflater below is always
        // built from some context.
        if (context != null) {
            mContext = context;
        } else {
            mContext = FFXStreetStyleApp.getInstance().getApplicationContext();
        }
        if (notifications != null) {
            // The caller's list is copied into this adapter's own list, so later appends and
            // clears do not touch the caller's list.
            mNotificationList.addAll(notifications);
        }

        mLayoutInflator = LayoutInflater.from(mContext);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        Notification notification = null;

        if (view == null) {
            viewHolder = new ViewHolder();

            if (mLayoutInflator == null) {
                return view;
            }

            view = mLayoutInflator.inflate(R.layout.adapter_notification_list_item, null);
            viewHolder.mNotificationItemContainerRL = (RelativeLayout) view.findViewById(R.id.notification_item_rl);
            viewHolder.mNotificationMessageTV = (TextView) view.findViewById(R.id.notification_list_item_message);
            viewHolder.mNotificationDateTV = (TextView) view.findViewById(R.id.notification_list_item_date);
            viewHolder.mNotificationIconIV = (ImageView) view.findViewById(R.id.notification_list_item_icon);
            view.setTag(viewHolder);

        } else {
            // A recycled row already carries the holder it got from setTag when it was first
            // inflated, so its views are not looked up again.
            viewHolder = (ViewHolder) view.getTag();
        }

        notification = getItem(position);

        // For an out-of-range position getItem returns null, and the view is returned without
        // rebinding.
        if (notification != null && viewHolder != null) {

            if (viewHolder.mNotificationMessageTV != null) {
                // Both branches always set a typeface because rows are recycled; without the
                // DEFAULT branch a read notification could keep the bold style of the unread row
                // that last used the view.
                if (notification.isOpened()) {
                    viewHolder.mNotificationMessageTV.setTypeface(Typeface.DEFAULT);
                } else {
                    viewHolder.mNotificationMessageTV.setTypeface(Typeface.DEFAULT_BOLD);
                }
                String notificationMessage = notification.getMessage();
                // A missing message is shown as an empty string, so a recycled row does not keep
                // the previous row's text.
                if (notificationMessage == null) {
                    notificationMessage = "";
                }
                viewHolder.mNotificationMessageTV.setText(notificationMessage);
            }

            if (viewHolder.mNotificationItemContainerRL != null) {
                // The read/unread background is set on every bind for the same recycling reason as
                // the typeface: opened rows clear the gray, unread rows get it.
                if (notification.isOpened()) {
                    // fully transparent white
                    viewHolder.mNotificationItemContainerRL.setBackgroundColor(0x00FFFFFF);
                } else {
                    viewHolder.mNotificationItemContainerRL.setBackgroundColor(Color.parseColor("#EEEEEE"));
                }
            }

            if (viewHolder.mNotificationDateTV != null) {
                viewHolder.mNotificationDateTV.setText(FFXDateFormatter.getFormattedElapsedTimeAsStringNew(notification
                        .getCreatedTime()));
            }

            if (viewHolder.mNotificationIconIV != null) {
                // UrlImageViewHelper loads the thumbnail from its URL into the icon view each time
                // the row is bound.
                UrlImageViewHelper.setUrlDrawable(viewHolder.mNotificationIconIV, notification.getImageThumbnailURL());
            }

            // start loading next items if necessary
            if (isReadyToLoadMoreItems(position)) {
                // This is the same request instance that load() starts, so paging and the first
                // load share one result handler and one item count.
                mGetNotificationsTaks.start();
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        int size = 0;

        if (mNotificationList != null) {
            size = mNotificationList.size();
        }

        return size;
    }

    @Override
    public Notification getItem(int position) {
        Notification notificationObj = null;

        if (isPositionValid(position)) {
            notificationObj = mNotificationList.get(position);
        }

        return notificationObj;
    }

    @Override
    public long getItemId(int i) {
        Notification notification = getItem(i);
        long id = 0;
        if (notification != null && notification.getId() != null) {
            // The notification's id becomes the row id, and rows without a notification or id
            // report 0.
            id = Long.valueOf(notification.getId());
        }
        return id;
    }

    /**
     * Accepts 0 through size-1; for a list of 3, positions -1 and 3 are rejected and getItem
     * returns null.
     */
    private boolean isPositionValid(int position) {
        if (position >= 0 && position < mNotificationList.size()) {
            return true;
        }

        return false;
    }

    private static class ViewHolder {
        private RelativeLayout mNotificationItemContainerRL;
        private TextView mNotificationMessageTV;
        private ImageView mNotificationIconIV;
        private TextView mNotificationDateTV;
    }

    /**
     * Appends the given Notification items to the current content of the
     * adapter and take as new content.
     * <p/>
     * If the <code>notifyDataSetChandedAfterwards</code> parameter is set to
     * true, a update within the list view will be force via
     * <code>notifiyDataSetChanged</code>
     *
     * @param notifications                   to append to the current
     * @param notifyDataSetChandedAfterwards
     */
    public void addNotifications(ArrayList<Notification> notifications, boolean notifyDataSetChandedAfterwards) {
        // A null batch is ignored and no refresh is sent, even when notifyDataSetChandedAfterwards
        // is true.
        if (notifications != null) {
            mNotificationList.addAll(notifications);
            if (notifyDataSetChandedAfterwards) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Triggers the first loading of the items
     */
    public void load() {
        loadNextItems();
    }

    /**
     * One request object serves every load; its handlers feed into this adapter's list, the base
     * adapter's loading flag and its listener.
     */
    private final FFXAsyncRequest mGetNotificationsTaks = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

        @Override
        public void onResult(JSONObject result) {

            // The total comes from the response, not from the list size, and the base adapter uses
            // it to decide whether more pages exist.
            setTotalResultsAvailable(FFXApiResultHelper.getTotalResultsAvailable(result));

            JSONArray array = FFXApiResultHelper.getResultSet(result);

            if (array != null) {
                // Entries are collected into a separate batch first, so the list view is notified
                // once per response rather than once per entry.
                ArrayList<Notification> notifications = new ArrayList<Notification>();
                for (int i = 0; i < array.length(); i++) {
                    // An element that getJSONObject cannot read as an object is skipped, and the
                    // other entries in the array still load.
                    try {
                        JSONObject notificationJSONObject = array.getJSONObject(i);
                        Notification notification = new Notification(notificationJSONObject);
                        if (notification != null) {
                            // Each parsed notification is also registered in NotificationManager,
                            // whose unread count is broadcast once the batch has been appended.
                            NotificationManager.addNotification(notification);
                            notifications.add(notification);
                        }
                    } catch (JSONException e) {
                        // Exception ignored
                    }
                }
                addNotifications(notifications, true);
                NotificationEventManager.notifiyUnreadNotifications(NotificationManager.getUnreadedNotificationsCount());
            }
            if (adapterListener != null) {
                adapterListener.onItemsLoaded(getCount());
                adapterListener.onTotalResultsSet(getTotalResultsAvailable());
            }
        }

        @Override
        public void onError(ApiError error) {

            // Errors still report the unchanged count and total, so a listener waiting on a load
            // hears back either way.
            if (adapterListener != null) {
                adapterListener.onItemsLoaded(getCount());
                adapterListener.onTotalResultsSet(getTotalResultsAvailable());
            }
        }

        @Override
        public JSONObject doInBackground() {
            // getCount() is read at call time, so with 60 notifications already held the call
            // passes 30, 60 and false; the second argument rises as batches are appended.
            return FFXApiRequests.getNotificationHistory(30, getCount(), false);
        }

        @Override
        public void before() {
            // Marks loading as in progress in the base adapter before the request runs; after()
            // clears the flag again.
            setLoadingInProgress(true);
        }

        @Override
        public void after() {
            // Dismisses any loading dialog and clears the in-progress flag set in before().
            FFXDialogs.stopLoadingDialog();
            setLoadingInProgress(false);
        }
    });

    private void loadNextItems() {
        mGetNotificationsTaks.start();
    }

    /**
     * Clears the data of the adapter
     *
     * @param notifyDataSetChangedAfterwards
     */
    public void clear(boolean notifyDataSetChangedAfterwards) {
        // Once cleared, getCount() is 0, so the next load requests history from 0 again.
        mNotificationList.clear();
        if (notifyDataSetChangedAfterwards) {
            notifyDataSetChanged();
        }

    }
}

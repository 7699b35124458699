/*
 * Shows the user's notifications in a pull-to-refresh staggered grid and keeps them marked as read
 * while the screen is open. When the activity is created, the fragment finds its views, registers
 * a NotificationEventManager listener, marks everything read both locally and through a background
 * API request, attaches the adapter, and fills it with a copy of NotificationManager's list.
 * Incoming notification events and returns from the back stack rebuild the adapter from a fresh
 * copy. Pulling to refresh empties both the manager and the adapter and asks the adapter to load
 * again. onDestroy unregisters the listener and drops the view references.
 */
package net.draveza.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import net.draveza.R;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.NotificationAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.eventmanagers.NotificationEventManager;
import net.draveza.managers.NotificationManager;
import net.draveza.notification.NotificationHandler;
import net.draveza.objects.ApiError;
import net.draveza.objects.Notification;
import net.draveza.views.Views;

import org.json.JSONObject;

public class Notifications extends BaseFragment {

    //ApiRequests
	private FFXAsyncRequest markAllAsReadRequest = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

		public void onResult(JSONObject queryResult) {

		}

		public void onError(ApiError coreError) {

		}

		public void before() {
		}

		public void after() {
		}

		public JSONObject doInBackground() {
			return FFXApiRequests.markNotificationHistoryAsRead(true);
		}

	});

    //EventManager
	private NotificationEventManager.NotificationEventListener mNotificationListener;

	//Views
	private NotificationAdapter mNotificationAdapter;
	private RelativeLayout mContainerRL;
	private PullToRefreshGridView mNotificationGV;
	private TextView mNoNotifcationsYetTV;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_notifications, container, false);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance survives a configuration change, so onActivityCreated can run again
		// on the same object with a listener already registered.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The order matters: initAdapter uses mNotificationGV without a null check, and
		// initNotifications calls the adapter when the list is non-empty, so views must exist
		// before the adapter, and the adapter before the notifications.
		initViews();
		initViewListeners();
		
		markAllNotificationsAsRead();
		initAdapter();
		initNotifications();
		
		GoogleAnalyticsTasks.trackScreen("/notifications", true);
	}
	
	private void markAllNotificationsAsRead() {
		// The local flags are cleared first, then the server request starts, so the list shows as
		// read without waiting for the network.
		NotificationManager.markAllNotificationsAsRead(true);
		if(markAllAsReadRequest != null)
			markAllAsReadRequest.start();
	}

	private void initViews() {
		mContainerRL =		(RelativeLayout) getView().findViewById(R.id.root_rl);
		mNotificationGV = (PullToRefreshGridView) getView().findViewById(R.id.notification_lv);
		mNoNotifcationsYetTV = (TextView) getView().findViewById(R.id.no_notifications_yet_tv);
	}

	private void initViewListeners() {
		
		// Removing the previous listener keeps a re-run, as after a retained-instance recreate,
		// from registering two listeners that would each refresh the adapter.
		if(mNotificationListener != null) NotificationEventManager.removeNotificationEventListener(mNotificationListener);
		mNotificationListener = new NotificationEventManager.NotificationEventListener() {
			
			public void onUnreadNotifications(int unreadNotifications) {
				
			}

			public void onNotificationReceived(Notification notification) {
				
				initNotifications();
				
				// Marking read and rebuilding happen only while the fragment is on screen; a
				// hidden fragment catches up in onBecomeVisibleFromBackstack.
				if(isVisible()) {
					markAllNotificationsAsRead();
					refreshNotificationAdapter();
				}
				
			}

			public void onNotificationRead(Notification notification) {
				
				refreshNotificationAdapter();
				
			}

			public void onNotificationOpened(Notification notificaton) {
				
				refreshNotificationAdapter();
				
			}
			
		};
		NotificationEventManager.addNotificationEventListener(mNotificationListener);

		if(mNotificationGV != null) {
			
			mNotificationGV.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					
					if(mNotificationAdapter != null && mNotificationAdapter.getItem(position) != null) {
						Notification notifcation = mNotificationAdapter.getItem(position);
						// handleNotification returns the Intent to open for this notification, or
						// null when it cannot build one, and null leads to the error toast
						// instead.
						Intent notificationIntent = NotificationHandler.handleNotification(getActivity(), notifcation, false);
						if(notificationIntent != null) startActivity(notificationIntent);
						else FFXDialogs.showErrorToast(getActivity());
					}
					
				}
				
			});
			
			mNotificationGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
				
				public void onRefresh(final PullToRefreshBase<StaggeredGridView> refreshView) {
					
					// The empty label is hidden during the reload; onItemsLoaded shows it again if
					// the reload returns zero items.
					if (mNoNotifcationsYetTV != null) mNoNotifcationsYetTV.setVisibility(View.GONE);

                    if(mNotificationAdapter != null) {
                        // The manager's list and the adapter are both emptied, and the total is
                        // reset to 0, so load starts from nothing rather than appending to the old
                        // rows.
                        NotificationManager.removeAllNotifications();
                        mNotificationAdapter.clear(true);
                        mNotificationAdapter.setTotalResultsAvailable(0);
                        mNotificationAdapter.load();
                    }
					
				}
				
			});
			
		}
		
	}

	private void refreshNotificationAdapter() {
		if (mNotificationAdapter != null) {
			// The adapter is cleared before the fresh copy is added, so notifications already
			// shown are not added a second time.
			mNotificationAdapter.clear(false);
			mNotificationAdapter.addNotifications(getClonedNotificationList(), true);
		}
	}
	
	private void initAdapter() {

		mNotificationAdapter = new NotificationAdapter(getActivity(), null);
		mNotificationAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			public void onTotalResultsSet(int amount) {

			}
			
			public void onItemsLoaded(int size) {
				
				// For example, a reload that returns 0 items shows the "no notifications yet"
				// label, while 4 items hide it.
				if (size == 0) {
					if(mNoNotifcationsYetTV != null) mNoNotifcationsYetTV.setVisibility(View.VISIBLE);
				} else {
					if (mNoNotifcationsYetTV != null) mNoNotifcationsYetTV.setVisibility(View.GONE);
				}

				// This stops the pull-to-refresh spinner once items arrive, whatever their count.
				if (mNotificationGV != null) mNotificationGV.onRefreshComplete();

			}

		});

		mNotificationGV.getRefreshableView().setAdapter(mNotificationAdapter);
		
	}

	private void initNotifications() {
		
		ArrayList<Notification> clonedNotifications = getClonedNotificationList();
		
        // The adapter's total is the copy's size; for 3 notifications it is set to 3 before they
        // are added. A null list leaves the total unchanged.
        if(clonedNotifications != null && mNotificationAdapter != null)
            mNotificationAdapter.setTotalResultsAvailable(clonedNotifications.size());

		if(clonedNotifications != null && clonedNotifications.size() > 0) {
			mNotificationAdapter.addNotifications(clonedNotifications, true);
		} else {
			if (mNoNotifcationsYetTV != null) mNoNotifcationsYetTV.setVisibility(View.VISIBLE);
		}
		
	}
	
	// Shallow copy of the managed notification list, or null if there is none
	private ArrayList<Notification> getClonedNotificationList() {
		
		ArrayList<Notification> originalNotifications = NotificationManager.getNotifications();
		ArrayList<Notification> clonedNotifications = new ArrayList<Notification>();
		
		// Null is passed on rather than turned into an empty list; callers treat a null list and
		// an empty list the same and show the empty label for both.
		if(originalNotifications == null) {
			clonedNotifications = null;
		} else {
			for (Notification notification : originalNotifications) {
				clonedNotifications.add(notification);
			}
		}
		
		return clonedNotifications;
	}
	
	public void onBecomeVisibleFromBackstack() {
		super.onBecomeVisibleFromBackstack();
		
		GoogleAnalyticsTasks.trackScreen("/notifications", true);
		
		// This catches up on notifications that arrived while the fragment was hidden, since
		// onNotificationReceived skipped marking and refreshing then.
		markAllNotificationsAsRead();
		refreshNotificationAdapter();
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void onDestroy() {
		super.onDestroy();

		// Unregistering stops events from reaching a destroyed fragment whose views are about to
		// be nulled.
		if(mNotificationListener != null) NotificationEventManager.removeNotificationEventListener(mNotificationListener);
		
		if(mNotificationAdapter != null) {
			mNotificationAdapter.clear(true);
			mNotificationAdapter = null;
		}

		// The drawables are unbound from the root layout before the field holding it is nulled.
		Views.unbindDrawables(mContainerRL);
		mContainerRL =			    null;
		mNotificationGV =			null;
		mNoNotifcationsYetTV =		null;
	}

}

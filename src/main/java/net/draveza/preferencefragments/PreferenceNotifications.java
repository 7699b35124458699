/*
 * Shows the notification settings in a pull-to-refresh list backed by a
 * NotificationSettingAdapter, which starts empty and fetches its own data through
 * loadNotificationSettings. The adapter's listener ends the list's refresh state whenever items
 * finish loading. Pulling the list empties the adapter and loads the settings again.
 */
package net.draveza.preferencefragments;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.draveza.R;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.NotificationSettingAdapter;
import net.draveza.dialogs.FFXDialogs;

import org.json.JSONArray;

public class PreferenceNotifications extends PreferenceFragment  {

	private NotificationSettingAdapter mNotificationAdapter;
	private PullToRefreshListView mNotificationListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View result = inflater.inflate(
				R.layout.preference_fragment_notifications, container, false);

		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// update title
		ActionBar ab = this.getActivity().getActionBar();
		if (ab != null) {
			ab.setTitle(this.getActivity().getResources()
					.getString(R.string.notifications));
		}

		// initiate list view and adapter
		mNotificationListView = (PullToRefreshListView) getView().findViewById(
				R.id.notification_lv);
		// Created with a null JSONArray, so the list has no rows until loadNotificationSettings
		// delivers them.
		mNotificationAdapter = new NotificationSettingAdapter((Context) getActivity(),
				(JSONArray) null);
		// The listener is registered before the first load, so its onItemsLoaded also covers the
		// initial fetch. The onRefreshComplete call is what stops the pull indicator.
		mNotificationAdapter
				.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
					@Override
					public void onItemsLoaded(int totalAmount) {
						// on load complete
						if (mNotificationListView != null) {
							mNotificationListView.onRefreshComplete();
						}
					}

					@Override
					public void onTotalResultsSet(int totalResults) {
						// do nothing
					}
				});

		// Event Listener for ListView
		if (mNotificationListView != null) {

			// Set a listener to be invoked when the list should be refreshed.
			mNotificationListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							if (mNotificationAdapter != null) {
								// Each pull empties the adapter first and only then requests the
								// settings again.
								mNotificationAdapter.clear(true);
								mNotificationAdapter.loadNotificationSettings();
							}
						}
					});

			mNotificationListView.setAdapter(mNotificationAdapter);

			// Get the Data
			FFXDialogs.startLoadingDialog(getActivity());
			mNotificationAdapter.loadNotificationSettings();
		}

	}

}

/*
 * Shows a pull-to-refresh grid of users, a follow-all button and a rotating outfit show for those
 * users. The users come from the fragment arguments, either as a list parked in
 * ObjectStorageManager under a key or as a query string that the adapter loads itself. The
 * fragment listens to the adapter: each loaded page refreshes the follow-all button, and the
 * arrival of the total count ends the refresh spinner. Once the adapter exists it is the single
 * source of users for the grid, the follow-all button and the outfit request. Because the instance
 * is retained, a recreated activity reattaches that adapter instead of reading the arguments
 * again.
 */
package net.draveza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import net.draveza.R;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.UserAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.managers.ObjectStorageManager;
import net.draveza.objects.ApiError;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.User;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;
import net.draveza.views.FollowAllUsersButton;
import net.draveza.views.OutfitShowView;

import org.json.JSONObject;

public class Users extends BaseFragment {

	private OutfitShowView		mOutfitShowView;

	private PullToRefreshGridView mUsersGV;
	private FollowAllUsersButton	mFollowAllBtn;

	/**
	 * Stays null until initUsers runs; a non-null value tells onActivityCreated that the arguments
	 * were already consumed.
	 */
	private UserAdapter				mUserAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_users, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so the fields survive, but
		// onActivityCreated runs again and reattaches the kept adapter to the new views.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initViews must run before the listeners and the adapter setup, because both read the
		// view fields it fills.
		initViews();
		initViewListeners();
		if (mUserAdapter == null)
		{
			initUsersFromArguments(getArguments());
		}
		else
		{
			// Retained instance: the stored users were already taken, so the kept adapter is reused.
			if (mUsersGV != null)
			{
				mUsersGV.setAdapter(mUserAdapter);
			}
			if (mFollowAllBtn != null)
			{
				mFollowAllBtn.init(mUserAdapter.getUsers());
			}
			initOutfitShow();
		}

		// Analytics
		GoogleAnalyticsTasks.trackScreen("/interests/users", true);
	}

	/**************************************************************************************************
	 * View init
	 **************************************************************************************************/
	private void initViews() {
		// Each lookup may yield null if the layout lacks that id, which is why every later use of
		// these fields is null-checked.
		mUsersGV = (PullToRefreshGridView) getView().findViewById(R.id.users_gv);
		mFollowAllBtn = (FollowAllUsersButton) getView().findViewById(R.id.follow_all_btn);
		mOutfitShowView = (OutfitShowView) getView().findViewById(R.id.outfit_show_view);

		if (mFollowAllBtn != null)
		{
			mFollowAllBtn.setFollowAllDrawableResourceActive(R.drawable.rounded_green_white);
			mFollowAllBtn.setFollowAllDrawableResourceInactive(R.drawable.rounded_ffx_white);
		}
	}

	private void initViewListeners() {
		if (mUsersGV != null)
		{
			mUsersGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					// With no adapter, this retries building it from the arguments; this only
					// happens when the arguments were null, in which case initUsersFromArguments
					// again does nothing.
					if (mUserAdapter == null)
					{
						initUsersFromArguments(getArguments());
					}
					else if (mUserAdapter.getQueryStringWithoutOffset() != null)
					{
						// Empties the adapter and loads again from its stored query; the
						// listener's onTotalResultsSet then ends the refresh.
						mUserAdapter.clear(true);
						mUserAdapter.load();
					}
					else if (mUsersGV != null)
					{
						// The adapter was built from handed-over users with no query, so there is
						// nothing to reload and only the spinner is stopped.
						mUsersGV.onRefreshComplete();
					}
				}
			});

			mUsersGV.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mUserAdapter != null && mUserAdapter.getItem(position) != null)
					{
						Jump.intoProfile(mUserAdapter.getItem(position));
						if (mOutfitShowView != null)
						{
							// Leaving for a profile pauses the show; onBecomeVisibleFromBackstack
							// restarts it on return.
							mOutfitShowView.stopShow();
						}
					}
				}
			});
		}
	}

	/**************************************************************************************************
	 * Activity callback
	 **************************************************************************************************/
	@Override
	public void onBecomeVisibleFromBackstack() {
		super.onBecomeVisibleFromBackstack();
		if (mOutfitShowView != null)
		{
			mOutfitShowView.startShow();
		}

		// Analytics
		GoogleAnalyticsTasks.trackScreen("/interests/users", true);
	}

	/**************************************************************************************************
	 * Logic
	 **************************************************************************************************/
	private void initUsersFromArguments(Bundle args) {
		// With null arguments nothing is built and mUserAdapter stays null.
		if (args != null)
		{
			// Init defaults
			int totalResultsAvailable = 0;
			String queryString = null;
			ArrayList<User> users = null;

			// Get users
			if (args.containsKey("ObjectUsers"))
			{
				String storedKey = args.getString("ObjectUsers");
				if (storedKey != null)
				{
					users = (ArrayList<User>) ObjectStorageManager.getObjects(storedKey);
					// The stored list is removed right after it is read, so this key works only
					// once; the retained adapter keeps the users across activity recreation.
					ObjectStorageManager.removeStoredObjects(storedKey);
				}
			}

			// Get total results
			if (args.containsKey("totalResultsAvailable"))
			{
				totalResultsAvailable = args.getInt("totalResultsAvailable", 0);
			}

			// Get query strings
			if (args.containsKey("queryStringWithoutOffset"))
			{
				queryString = args.getString("queryStringWithoutOffset");
			}

			initUsers(users, queryString, totalResultsAvailable);
		}
	}

	private void initUsers(ArrayList<User> users, String queryString, int totalResultsAvailable) {
		// users may be null here, in which case the adapter starts empty and waits for load().
		mUserAdapter = new UserAdapter(getActivity(), users, 1);
		mUserAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {

			@Override
			public void onTotalResultsSet(int totalResults) {
				if (mUsersGV != null)
				{
					// Receiving the total count marks the end of a load, so it also ends any
					// pull-to-refresh in progress.
					mUsersGV.onRefreshComplete();
				}
			}

			@Override
			public void onItemsLoaded(int count) {
				// Follow all users
				if (mFollowAllBtn != null && mUserAdapter != null)
				{
					// Rebuilt after every loaded page so the button reflects the whole current
					// list.
					mFollowAllBtn.init(mUserAdapter.getUsers());
				}
			}
		});
		// Totals and query are set before the adapter is attached and before load() runs, so the
		// first request uses them.
		mUserAdapter.setTotalResultsAvailable(totalResultsAvailable);
		mUserAdapter.setQueryStringWithoutOffset(queryString);

		if (mUsersGV != null)
		{
			mUsersGV.setAdapter(mUserAdapter);
		}

		// Initialize follow all button
		if (mFollowAllBtn != null && mUserAdapter != null)
		{
			mFollowAllBtn.init(mUserAdapter.getUsers());
		}

		// Start show
		initOutfitShow();

		// Start loading
		if (users == null && queryString != null)
		{
			// Show loading dialog
			FFXDialogs.startLoadingDialog(getActivity());
			// Load users
			mUserAdapter.load();
		}
	}

	private void initOutfitShow() {
		if (mOutfitShowView != null)
		{
			// Large tablets show 5 outfit views at once, other devices 3.
			if (Device.isLargeTablet())
			{
				mOutfitShowView.setNumViews(5);
			}
			else
			{
				mOutfitShowView.setNumViews(3);
			}

			// Asynchronously initialize show
			FFXAsyncRequest outfitShowRequest = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

				@Override
				public void before() {
				}

				@Override
				public JSONObject doInBackground() {
					// With no adapter or no users, null is returned and no request is made.
					if (mUserAdapter != null && mUserAdapter.getUsers() != null)
					{
						return FFXApiRequests.getOutfits(mUserAdapter.getUsers(), 30, 0, false, null, false);
					}
					return null;
				}

				@Override
				public void after() {
				}

				@Override
				public void onResult(JSONObject result) {
					if (mOutfitShowView != null)
					{
						mOutfitShowView.startShow(ObjectFactory.getOutfits(FFXApiResultHelper.getResultSet(result)));
					}
				}

				@Override
				public void onError(ApiError error) {
				}
			});
			// Runs on first setup and again each time a retained instance is reattached, so the
			// show is rebuilt from the adapter's current users.
			outfitShowRequest.start();
		}
	}

	/**************************************************************************************************
	 * Event callback
	 **************************************************************************************************/
	@Override
	public void onFollowUser(User user, boolean isNowFollowed) {
		// Update user item if it's visible in the list
		super.onFollowUser(user, isNowFollowed);
		// Rows are redrawn only when the followed user is part of this list.
		if (mUserAdapter != null && mUserAdapter.getUsers().contains(user))
		{
			mUserAdapter.notifyDataSetChanged();
		}
		// Update follow all button
		if (mFollowAllBtn != null && mUserAdapter != null)
		{
			// The button is reinitialised even for users outside the list, since it reads follow
			// state from the adapter's users each time.
			mFollowAllBtn.init(mUserAdapter.getUsers());
		}
	}

	/**************************************************************************************************
	 * Cleanup
	 **************************************************************************************************/
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mOutfitShowView != null)
		{
			// With a retained instance this runs only when the fragment is finally destroyed, not
			// on rotation, so the show is stopped and its view released here.
			mOutfitShowView.stopShow();
		}
		mOutfitShowView = null;
	}
}

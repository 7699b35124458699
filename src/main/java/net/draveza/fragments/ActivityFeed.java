/*
 * Shows the signed-in user's activity feed in a pull-to-refresh WebView. On large tablets only, it
 * also shows a pull-to-refresh list of the users they follow. When the activity is created, the
 * views are bound, listeners are attached and a background request runs; its after() step loads
 * the feed URL into the WebView, and the loading overlay and pull indicator are cleared when the
 * page finishes. The followings list uses a paging UserAdapter that switches to a general users
 * query when the user follows nobody, and onDestroy stops the request and drops every view
 * reference.
 */
package net.draveza.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.UserAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiUrls;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.ImageChooserDialog;
import net.draveza.objects.ApiError;
import net.draveza.objects.User;
import net.draveza.utils.ActivityFeedWebViewClient;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;
import net.draveza.views.Views;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFeed extends BaseFragment {

	private RelativeLayout mContainerRL;
	private PullToRefreshWebView mActivityFeedPTRWV;
	private RelativeLayout mLoadingActivityFeedPB;
	
	private ImageChooserDialog mImageChooserDialog;
	
	private boolean mFirstLoading = true;
	private PullToRefreshListView mUsersLV;
	private UserAdapter mUsersLVAdapter;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_activities, container, false);
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so fields such as mFirstLoading
		// survive while onActivityCreated runs again and rebinds the views.
		setRetainInstance(true);
		setHasOptionsMenu(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		initViewListeners();
		
		// true shows the full-screen overlay on the first load; pull-to-refresh passes false
		// because the pull header already shows progress.
		loadActivityFeed(true);
		
		if(Device.isLargeTablet()) {
			initFollowings(true);
		}
		
		GoogleAnalyticsTasks.trackScreen("/activities", true);
	}
    
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		mContainerRL = (RelativeLayout) getView().findViewById(R.id.root_rl);
		mActivityFeedPTRWV = (PullToRefreshWebView) getView().findViewById(R.id.webview);
		mLoadingActivityFeedPB = (RelativeLayout) getView().findViewById(R.id.progressDialog);
		
		if(Device.isLargeTablet()) {
			mUsersLV = (PullToRefreshListView) getView().findViewById(R.id.followings_lv);
		}
		
		// The feed is a web page that needs JavaScript and DOM storage; caching is turned off and
		// the cache cleared so every load fetches the current page.
		if(mActivityFeedPTRWV != null && mActivityFeedPTRWV.getRefreshableView() != null) {
			mActivityFeedPTRWV.getRefreshableView().getSettings().setJavaScriptEnabled(true);
			mActivityFeedPTRWV.getRefreshableView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mActivityFeedPTRWV.getRefreshableView().getSettings().setAppCacheEnabled(false);
			mActivityFeedPTRWV.getRefreshableView().getSettings().setDomStorageEnabled(true);
			mActivityFeedPTRWV.getRefreshableView().clearCache(true);
			final ActivityFeedWebViewClient activityFeedWVC = new ActivityFeedWebViewClient(getActivity());
			activityFeedWVC.setStatusListener(new ActivityFeedWebViewClient.StatusListener() {
				
				@Override
				public void onPageStarted() {	}
				
				@Override
				public void onPageFinished() {
					if(mLoadingActivityFeedPB != null) {
						mLoadingActivityFeedPB.setVisibility(View.INVISIBLE);
					}
					
					if(mActivityFeedPTRWV != null) {
						mActivityFeedPTRWV.onRefreshComplete();
					}
				}
			});
			mActivityFeedPTRWV.getRefreshableView().setWebViewClient(activityFeedWVC);
		}
	}

	private void initViewListeners() {
		if(mActivityFeedPTRWV != null) {
			mActivityFeedPTRWV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
				
				@Override
				public void onRefresh(PullToRefreshBase<WebView> refreshView) {
					loadActivityFeed(false);
				}
			});
		}
		
		if(Device.isLargeTablet() && mUsersLV != null) {
			mUsersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(mUsersLVAdapter != null) {
						// The adapter index is one behind the list position, so position 0 is
						// skipped; for example, tapping position 3 opens the user at adapter index
						// 2.
						int _position = position - 1;
						
						if(_position >= 0) {
							User user = mUsersLVAdapter.getItem(_position);
							
							Jump.intoProfile(user);
						}
					}
				}
			});
			
			mUsersLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					if(mUsersLVAdapter != null) {
						// Clears the users, resets the query to the first page of followings and
						// sets mFirstLoading again, so the empty-followings switch can happen
						// again.
						mUsersLVAdapter.clear(true);
						mUsersLVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUserFollowings(FFXStreetStyleApp.getUser_2().getId(), 30, 0, "lastActivity", true), true));
						mFirstLoading = true;
						mUsersLVAdapter.load();
					} else {
						// With no adapter, one is built without loading and then loaded here once
						// mFirstLoading is set.
						initFollowings(false);
						mFirstLoading = true;
						mUsersLVAdapter.load();
					}
				}
			});
		}
	}
	
	/**
	 * before() reads this, so loadActivityFeed sets it before starting the task.
	 */
	private boolean showAFProgressBar = true;
	//ACTIVITY FEED
	private void loadActivityFeed(boolean showProgressBar){
		showAFProgressBar = showProgressBar;
		loadActivityTask.stop();
		loadActivityTask.start();
	}
	
	private final FFXAsyncRequest loadActivityTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

        @Override
		public void onResult(JSONObject result) {
			
		}

        @Override
		public void onError(ApiError apiError) {
			
		}

        @Override
		public JSONObject doInBackground() {
			// Runs in the background; the feed page itself is loaded in after().
			return FFXApiRequests.getFriendStatus(FFXStreetStyleApp.getUser_2().getId());
		}

        @Override
		public void before() {
			if(mLoadingActivityFeedPB != null && showAFProgressBar) {
				mLoadingActivityFeedPB.setVisibility(View.VISIBLE);
			}
		}

        @Override
		public void after() {
			if(mActivityFeedPTRWV.getRefreshableView() != null) {
				mActivityFeedPTRWV.getRefreshableView().loadUrl(FFXApiUrls.getActivityFeedUrl(false, false));
			}
		}
	});
	
	private void initFollowings(boolean loadAfterwards) {
		// Built empty, with follow buttons off, and queries pages of 30 followings ordered by
		// lastActivity.
		mUsersLVAdapter = new UserAdapter((Context) getActivity(), (JSONArray) null, 2);
		mUsersLVAdapter.enableFollowButton(false);
		mUsersLVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUserFollowings(FFXStreetStyleApp.getUser_2().getId(), 30, 0, "lastActivity", true), true));
		mUsersLVAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			@Override
			public void onTotalResultsSet(int totalResults) {
				// On the first callback with results, this only completes the refresh. On a first
				// callback with zero results, it switches to a users query of 30 sorted by
				// followers and loads again. mFirstLoading is false by then, so the second
				// callback falls to the else branch, which ends the pull. For example, a user
				// following nobody gets 0, the switched query returns users, and the last branch
				// completes the refresh.
				if(totalResults != 0 && mFirstLoading) {
					if(mUsersLV != null) {
						mUsersLV.onRefreshComplete();
					}
					mFirstLoading = false;
				} else if(totalResults == 0 && mFirstLoading) {
					mUsersLVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUsers(null, 30, 0, false, "followers", true), true));
					mUsersLVAdapter.load();
					mFirstLoading = false;
				} else {
					if(mUsersLV != null) {
						mUsersLV.onRefreshComplete();
					}
				}
			}
			
			@Override
			public void onItemsLoaded(int currentAmount) { }
		});
		
		if(mUsersLV != null) {
			mUsersLV.setAdapter(mUsersLVAdapter);
		}
		
		// onActivityCreated passes true; the refresh path passes false and calls load itself after
		// setting mFirstLoading.
		if(loadAfterwards) {
			mUsersLVAdapter.load();
		}
	}
	
	@Override
	public void onBecomeVisibleFromBackstack() {
		super.onBecomeVisibleFromBackstack();
		
		GoogleAnalyticsTasks.trackScreen("/activities", true);
	}
	
	@Override
	public void onFollowUser(User user, boolean follow) {
		super.onFollowUser(user, follow);
		
		// Redraws only while the fragment is hidden and the changed user is in the list, so rows
		// are rebuilt from current data when it is shown again.
		if(!isVisible() && user != null && mUsersLVAdapter != null && mUsersLVAdapter.contains(user)) {
			mUsersLVAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public String getFragmentIdentifier() {
		return getClass().getName();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Stops the feed request so its callbacks do not reach views that are nulled below.
    	if(loadActivityTask != null) {
    		loadActivityTask.stop();
    	}
    	
    	if(mImageChooserDialog != null) {
    		mImageChooserDialog.cancel();
    		mImageChooserDialog = null;
    	}
    	
    	if(mUsersLVAdapter != null) {
			mUsersLVAdapter.clear(true);
			mUsersLVAdapter = null;
		}
    	
    	// Releases the drawables of the whole view tree before the references are dropped.
    	Views.unbindDrawables(mContainerRL);
    	mContainerRL = null;
    	
    	mActivityFeedPTRWV = null;
		mLoadingActivityFeedPB = null;
		mUsersLV = null;
    }
    
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
    
}

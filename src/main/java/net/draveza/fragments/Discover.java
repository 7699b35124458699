/*
 * A fragment that lists users in four pull-to-refresh grids inside a ViewFlipper: a genuine tab
 * filtered on verified, a top tab, a new tab filtered on n_outfits, and name-search results. Each
 * tab's grid has its own UserAdapter, built from the current user's global gender and location
 * filters plus a field name string passed to FFXApiRequests.getUsers. onActivityCreated finds the
 * views, wires listeners, shows the genuine tab and loads it. The other tab adapters are built the
 * first time their tab is clicked, and the search adapter the first time a query is submitted.
 * Every tab change goes through setViewFlipperPosition, which switches the child, highlights one
 * divider and tracks a screen name; onDetach and onDestroy drop the adapters.
 */
package net.draveza.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.HashMap;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.UserAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequests;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.objects.User;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;
import net.draveza.views.Views;

import org.json.JSONArray;

public class Discover extends BaseFragment {
	/**
	 * These indices double as ViewFlipper child positions. initViews maps view1 to view4 in this
	 * order, and setViewFlipperPosition and onBecomeVisibleFromBackstack compare
	 * getDisplayedChild() against them, so the layout's child order must match.
	 */
	private static final int TAB_BLOGGER_GENUINE = 0;
	private static final int TAB_BLOGGER_TOP = 1;
	private static final int TAB_BLOGGER_NEW = 2;
	private static final int TAB_BLOGGER_SEARCH = 3;
	
	/**
	 * Root layout, used only in onDestroy to unbind drawables before the reference is dropped.
	 */
	private LinearLayout mContainerLL;
	
	private ViewFlipper mViewFlipper;
	
	/**
	 * Each adapter stays null until its init method runs, and the tab click listeners treat null
	 * as "never loaded". They are cleared and set back to null in both onDetach and onDestroy.
	 */
	private UserAdapter mTopBloggersGVAdapter;
	private UserAdapter mGenuineBloggersGVAdapter;
	private UserAdapter mNewBloggersGVAdapter;
	private UserAdapter mUserSearchGVAdatper;
	
	private RelativeLayout mTabGenuineBloggersRL;
	private RelativeLayout mTabTopBloggersRL;
	private RelativeLayout mTabNewBloggersRL;
	
	/**
	 * The selected tab's divider gets holo_blue_light and the others transparent; the search
	 * position highlights none of them.
	 */
	private ImageView mTabGenuineBloggersDeviderIV;
	private ImageView mTabTopBloggersDeviderIV;
	private ImageView mTabNewBloggerDevidersIV;
	
	private PullToRefreshGridView mTopBloggersGV;
	private PullToRefreshGridView mGenuineBloggersGV;
	private PullToRefreshGridView mNewBloggersGV;
	private PullToRefreshGridView mUsersSearchResultGV;
	
	/**
	 * Assigned only in onCreateOptionsMenu, so it is null until the menu is built, and
	 * initSearchView does nothing while it is null.
	 */
	private SearchView mSearchView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discover, container, false);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance skips onCreate and onDestroy when the activity is recreated, but
		// onDetach and onActivityCreated still run. Views and the genuine adapter are therefore
		// rebuilt in onActivityCreated, not here.
		setRetainInstance(true);
		// Without this flag onCreateOptionsMenu would not be called, and the search view would
		// never get its listener.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up before listeners are wired because every listener is attached only
		// to a non-null view. The flipper is then positioned before loading, so the genuine tab is
		// highlighted and tracked even while its adapter is still empty.
		initViews();
		initViewListeners();
		
		setViewFlipperPosition(TAB_BLOGGER_GENUINE);
		initGenuineBlogger(true);
	}
	
	private void initViews() {
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		mContainerLL = (LinearLayout) getView().findViewById(R.id.root_ll);
		mViewFlipper = (ViewFlipper) getView().findViewById(R.id.viewflipper_blogger);
		
		mGenuineBloggersGV = (PullToRefreshGridView) getView().findViewById(R.id.view1);
		mTopBloggersGV = (PullToRefreshGridView) getView().findViewById(R.id.view2);
		mNewBloggersGV = (PullToRefreshGridView) getView().findViewById(R.id.view3);
		mUsersSearchResultGV = (PullToRefreshGridView) getView().findViewById(R.id.view4);
		
		mTabGenuineBloggersRL = (RelativeLayout) getView().findViewById(R.id.tabBloggerGenuineRL);
		mTabTopBloggersRL = (RelativeLayout) getView().findViewById(R.id.tabBloggerTopRL);
		mTabNewBloggersRL = (RelativeLayout) getView().findViewById(R.id.tabBloggerNewRL);
		
		mTabGenuineBloggersDeviderIV = (ImageView) getView().findViewById(R.id.tabBloggerGeniuneDeviderIV);
		mTabTopBloggersDeviderIV = (ImageView) getView().findViewById(R.id.tabBloggerTopDeviderIV);
		mTabNewBloggerDevidersIV = (ImageView) getView().findViewById(R.id.tabBloggerNewDeviderIV);
	}
	
	private void initViewListeners(){
		// Every grid gets two listeners: a click opens the profile of the item at the clicked
		// position, and a pull-to-refresh reloads that grid's adapter.
		if(mTopBloggersGV != null){
			mTopBloggersGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
					if(mTopBloggersGVAdapter != null)
						Jump.intoProfile(mTopBloggersGVAdapter.getItem(arg2));
				}
			});
			
			mTopBloggersGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					// An existing adapter is cleared and reloaded with its stored query string,
					// which this path does not rebuild. If there is no adapter yet, one is built
					// with loadAfterwards false, so no loading dialog appears over the pull
					// indicator, and is then loaded here.
					if(mTopBloggersGVAdapter != null){
						mTopBloggersGVAdapter.clear(true);
						mTopBloggersGVAdapter.load();
					}else{
						initTopBlogger(false);
						mTopBloggersGVAdapter.load();
					}
				}
			});
		}
		
		if(mGenuineBloggersGV != null){
			mGenuineBloggersGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
					if(mGenuineBloggersGVAdapter != null)
						Jump.intoProfile(mGenuineBloggersGVAdapter.getItem(arg2));
				}
			});
			
			mGenuineBloggersGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					if(mGenuineBloggersGVAdapter != null){
						mGenuineBloggersGVAdapter.clear(true);
						mGenuineBloggersGVAdapter.load();
					}else{
						initGenuineBlogger(false);
						mGenuineBloggersGVAdapter.load();
					}
				}
			});
		}
		
		if(mNewBloggersGV != null){
			mNewBloggersGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
					if(mNewBloggersGVAdapter != null)
						Jump.intoProfile(mNewBloggersGVAdapter.getItem(arg2));
				}
			});
			
			mNewBloggersGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					if(mNewBloggersGVAdapter != null){
						mNewBloggersGVAdapter.clear(true);
						mNewBloggersGVAdapter.load();
					}else{
						initNewBlogger(false);
						mNewBloggersGVAdapter.load();
					}
				}
			});
		}
		
		if(mUsersSearchResultGV != null){
			mUsersSearchResultGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
					if(mUserSearchGVAdatper != null)
						Jump.intoProfile(mUserSearchGVAdatper.getItem(arg2));
				}
			});
			
			mUsersSearchResultGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					if(mUserSearchGVAdatper != null){
						mUserSearchGVAdatper.clear(true);
						mUserSearchGVAdatper.load();
					}else{
						// The search grid has no query until one is submitted, so a pull without
						// an adapter only ends the refresh indicator.
						mUsersSearchResultGV.onRefreshComplete();
					}
				}
			});
		}
		
		// A tab click switches the flipper first and builds the adapter only on the first visit.
		// Later visits show the content already loaded, without a new request.
		if(mTabGenuineBloggersRL != null){
			mTabGenuineBloggersRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewFlipperPosition(TAB_BLOGGER_GENUINE);
					
					if(mGenuineBloggersGVAdapter == null)
						initGenuineBlogger(true);
				}
			});
		}
		
		if(mTabTopBloggersRL != null){
			mTabTopBloggersRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewFlipperPosition(TAB_BLOGGER_TOP);
					
					if(mTopBloggersGVAdapter == null)
						initTopBlogger(true);
				}
			});
		}
		
		if(mTabNewBloggersRL != null){
			mTabNewBloggersRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewFlipperPosition(TAB_BLOGGER_NEW);
					
					if(mNewBloggersGVAdapter == null)
						initNewBlogger(true);
				}
			});
		}
	}
	
	private void initGenuineBlogger(boolean loadAfterwards){
		// Calling this again replaces the previous adapter in the field, and the grid is pointed
		// at the new one below.
		mGenuineBloggersGVAdapter = new UserAdapter((Context) getActivity(), (JSONArray) null, 1);
		HashMap<String, String> filter = new HashMap<String, String>();
		// putAll runs after the put, so a global filter that also uses the key "verified" would
		// overwrite the value "1".
		filter.put("verified", "1");
		filter.putAll(FFXStreetStyleApp.getUser_2().getGlobalGenderFilter());
		filter.putAll(FFXStreetStyleApp.getUser_2().getGlobalLocationFilter());
		// The query is built once, from the global filters as they are at this moment. A change to
		// those filters reaches this tab only when the adapter is rebuilt, for example after
		// onDetach nulls it.
		mGenuineBloggersGVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUsers(filter, 30, 0, false, "lastActivity", true), true));
		
		// Only tablets get the "imagePreviewURL" image quality; phones keep the adapter's default.
		if(Device.isTablet())
			mGenuineBloggersGVAdapter.setImageQuality("imagePreviewURL");
		
		// onItemsLoaded ends the pull-to-refresh animation once a load delivers items; the
		// total-results callback is ignored.
		mGenuineBloggersGVAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			@Override
			public void onTotalResultsSet(int totalResults) {
				
			}
			
			@Override
			public void onItemsLoaded(int currentAmount) {
				if(mGenuineBloggersGV != null)
					mGenuineBloggersGV.onRefreshComplete();
			}
		});
		
		if(mGenuineBloggersGV != null)
			mGenuineBloggersGV.setAdapter(mGenuineBloggersGVAdapter);
		
		// The loading dialog is shown only on this path. The refresh path passes false and relies
		// on the pull indicator instead.
		if(loadAfterwards){
			FFXDialogs.startLoadingDialog(getActivity());
			mGenuineBloggersGVAdapter.load();
		}
	}
	
	private void initTopBlogger(boolean loadAfterwards){
		mTopBloggersGVAdapter = new UserAdapter((Context) getActivity(), (JSONArray) null, 1);
		HashMap<String, String> filter = new HashMap<String, String>();
		// Unlike the genuine tab, no key is added before the global filters; the tab differs only
		// in the "followers" field string passed to getUsers.
		filter.putAll(FFXStreetStyleApp.getUser_2().getGlobalGenderFilter());
		filter.putAll(FFXStreetStyleApp.getUser_2().getGlobalLocationFilter());
		mTopBloggersGVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUsers(filter, 30, 0, false, "followers", true), true));
		
		if(Device.isTablet())
			mTopBloggersGVAdapter.setImageQuality("imagePreviewURL");
		
		mTopBloggersGVAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			@Override
			public void onTotalResultsSet(int totalResults) {
				
			}
			
			@Override
			public void onItemsLoaded(int currentAmount) {
				if(mTopBloggersGV != null)
					mTopBloggersGV.onRefreshComplete();
			}
		});
		
		if(mTopBloggersGV != null)
			mTopBloggersGV.setAdapter(mTopBloggersGVAdapter);
		
		if(loadAfterwards){
			FFXDialogs.startLoadingDialog(getActivity());
			mTopBloggersGVAdapter.load();
		}
	}
	
	private void initNewBlogger(boolean loadAfterwards){
		mNewBloggersGVAdapter = new UserAdapter((Context) getActivity(), (JSONArray) null, 1);
		
		HashMap<String, String> filter = new HashMap<String, String>();
		// The range string "[1 TO *]" is the only filter added beyond the global ones, and the
		// field string is "date".
		filter.put("n_outfits", "[1 TO *]");
		filter.putAll(FFXStreetStyleApp.getUser_2().getGlobalGenderFilter());
		filter.putAll(FFXStreetStyleApp.getUser_2().getGlobalLocationFilter());
		mNewBloggersGVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUsers(filter, 30, 0, false, "date", true), true));
		
		if(Device.isTablet())
			mNewBloggersGVAdapter.setImageQuality("imagePreviewURL");
		
		mNewBloggersGVAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			@Override
			public void onTotalResultsSet(int totalResults) {
				
			}
			
			@Override
			public void onItemsLoaded(int currentAmount) {
				if(mNewBloggersGV != null)
					mNewBloggersGV.onRefreshComplete();
			}
		});
		
		if(mNewBloggersGV != null)
			mNewBloggersGV.setAdapter(mNewBloggersGVAdapter);
		
		if(loadAfterwards){
			FFXDialogs.startLoadingDialog(getActivity());
			mNewBloggersGVAdapter.load();
		}
	}
	
	private void initSearchAdapter(){
		// No query string or global filters are set here; onQueryTextSubmit sets a new query on
		// every submit.
		mUserSearchGVAdatper = new UserAdapter((Context) getActivity(), (JSONArray) null, 1);
		
		if(Device.isTablet())
			mUserSearchGVAdatper.setImageQuality("imagePreviewURL");
		
		mUserSearchGVAdatper.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			@Override
			public void onTotalResultsSet(int totalResults) {
				
			}
			
			@Override
			public void onItemsLoaded(int currentAmount) {
				if(mUsersSearchResultGV != null)
					mUsersSearchResultGV.onRefreshComplete();
			}
		});
		
		if(mUsersSearchResultGV != null)
			mUsersSearchResultGV.setAdapter(mUserSearchGVAdatper);
	}
	
	/**
	 * An out-of-range position leaves the displayed child unchanged but still updates the dividers
	 * and tracking. For example, 3 with four children shows the search grid, while 5 keeps the
	 * current child and falls to the default branch, which highlights and tracks the genuine tab.
	 */
	private void setViewFlipperPosition(int viewPosition){
		if(mViewFlipper != null){
			if(viewPosition >= 0 && viewPosition < mViewFlipper.getChildCount())
				mViewFlipper.setDisplayedChild(viewPosition);
			
			// All three dividers must be present. If any is null, neither the highlight nor the
			// screen tracking happens, although the child was already switched above.
			if(mTabGenuineBloggersDeviderIV != null && mTabNewBloggerDevidersIV != null && mTabTopBloggersDeviderIV != null){
				switch (viewPosition) {
				case TAB_BLOGGER_GENUINE:	mTabGenuineBloggersDeviderIV.setImageResource(R.color.holo_blue_light);
											mTabTopBloggersDeviderIV.setImageResource(android.R.color.transparent);
											mTabNewBloggerDevidersIV.setImageResource(android.R.color.transparent);
											GoogleAnalyticsTasks.trackScreen("/discover/genuine", true);
											break;
				case TAB_BLOGGER_NEW:		mTabGenuineBloggersDeviderIV.setImageResource(android.R.color.transparent);
											mTabTopBloggersDeviderIV.setImageResource(android.R.color.transparent);
											mTabNewBloggerDevidersIV.setImageResource(R.color.holo_blue_light);
											GoogleAnalyticsTasks.trackScreen("/discover/new", true);
											break;
				case TAB_BLOGGER_TOP:		mTabGenuineBloggersDeviderIV.setImageResource(android.R.color.transparent);
											mTabTopBloggersDeviderIV.setImageResource(R.color.holo_blue_light);
											mTabNewBloggerDevidersIV.setImageResource(android.R.color.transparent);
											GoogleAnalyticsTasks.trackScreen("/discover/top", true);
											break;
				case TAB_BLOGGER_SEARCH:	mTabGenuineBloggersDeviderIV.setImageResource(android.R.color.transparent);
											mTabTopBloggersDeviderIV.setImageResource(android.R.color.transparent);
											mTabNewBloggerDevidersIV.setImageResource(android.R.color.transparent);
											GoogleAnalyticsTasks.trackScreen("/discover/search", true);
											break;
											
				default:					mTabGenuineBloggersDeviderIV.setImageResource(R.color.holo_blue_light);
											mTabTopBloggersDeviderIV.setImageResource(android.R.color.transparent);
											mTabNewBloggerDevidersIV.setImageResource(android.R.color.transparent);
											GoogleAnalyticsTasks.trackScreen("/discover/genuine", true);
											break;
				}
			}
		}
	}
	
	/**
	 * A submit collapses the search view, shows the search grid, creates the adapter if needed,
	 * then clears it, installs the new query, shows the loading dialog and loads.
	 */
	private void initSearchView(){
		if(mSearchView != null){
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					mSearchView.onActionViewCollapsed();
					setViewFlipperPosition(TAB_BLOGGER_SEARCH);
					
					mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
					
					if(mUserSearchGVAdatper == null)
						initSearchAdapter();
					// Clearing before the new query string is set keeps the previous query's
					// results out of the new list.
					mUserSearchGVAdatper.clear(true);
					// Uses the same fixed 30 and 0 arguments as the tab queries, but passes null
					// where the tabs pass a field name string.
					mUserSearchGVAdatper.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUsersByName(
							query, 
							30, 
							0, 
							false, 
							null, 
							true), true));
					
					FFXDialogs.startLoadingDialog(getActivity());
					mUserSearchGVAdatper.load();
					
					// Returning false lets the SearchView apply its default submit handling after
					// this listener runs.
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing triggers no request; only a submit searches.
					return false;
				}
			});
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu can be created more than once, so mSearchView is replaced each time and its
		// listener wired again.
		inflater.inflate(R.menu.discover, menu);
		
		MenuItem mSearchItem = menu.findItem(R.id.menu_item_search);
		mSearchView = (SearchView) mSearchItem.getActionView();
		initSearchView();
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Friend finder is handled here and reports true; any other item is passed to the
		// superclass, and its result is returned.
		boolean retValue = true;
		
		switch (item.getItemId()) {
		case R.id.menu_item_friend_finder:	Jump.intoFriendFinder(null);
											break;

		default:							retValue = super.onOptionsItemSelected(item);
			break;
		}
		
		return retValue;
	}
	
	@Override
	public void onBecomeVisibleFromBackstack() {
		super.onBecomeVisibleFromBackstack();
		
		if(mViewFlipper != null){
			switch (mViewFlipper.getDisplayedChild()) {
			case TAB_BLOGGER_GENUINE:	GoogleAnalyticsTasks.trackScreen("/discover/genuine", true);
										break;
			case TAB_BLOGGER_TOP:		GoogleAnalyticsTasks.trackScreen("/discover/top", true);
										break;
			case TAB_BLOGGER_NEW:		GoogleAnalyticsTasks.trackScreen("/discover/new", true);
										break;
			case TAB_BLOGGER_SEARCH:	GoogleAnalyticsTasks.trackScreen("/discover/search", true);
										break;
										
			default:					GoogleAnalyticsTasks.trackScreen("/discover/genuine", true);
										break;
			}
		}
	}
	
	@Override
	public void onFollowUser(User user, boolean follows) {
		super.onFollowUser(user, follows);
		
		//top blogger
		if(mViewFlipper != null && (!isVisible() || mViewFlipper.getDisplayedChild() != TAB_BLOGGER_TOP)){
			if(user != null && mTopBloggersGVAdapter != null && mTopBloggersGVAdapter.contains(user))
				mTopBloggersGVAdapter.notifyDataSetChanged();
		}
		//genuine blogger
		if(mViewFlipper != null && (!isVisible() || mViewFlipper.getDisplayedChild() != TAB_BLOGGER_GENUINE)){
			if(user != null && mGenuineBloggersGVAdapter != null && mGenuineBloggersGVAdapter.contains(user))
				mGenuineBloggersGVAdapter.notifyDataSetChanged();
		}
		//new blogger
		if(mViewFlipper != null && (!isVisible() || mViewFlipper.getDisplayedChild() != TAB_BLOGGER_NEW)){
			if(user != null && mNewBloggersGVAdapter != null && mNewBloggersGVAdapter.contains(user))
				mNewBloggersGVAdapter.notifyDataSetChanged();
		}
		//search result
		if(mViewFlipper != null && (!isVisible() || mViewFlipper.getDisplayedChild() != TAB_BLOGGER_SEARCH)){
			if(user != null && mUserSearchGVAdatper != null && mUserSearchGVAdatper.contains(user))
				mUserSearchGVAdatper.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		if(mTopBloggersGVAdapter != null){
			mTopBloggersGVAdapter.clear(true);
			mTopBloggersGVAdapter = null;
		}
		if(mGenuineBloggersGVAdapter != null){
			mGenuineBloggersGVAdapter.clear(true);
			mGenuineBloggersGVAdapter = null;
		}
		if(mNewBloggersGVAdapter != null){
			mNewBloggersGVAdapter.clear(true);
			mNewBloggersGVAdapter = null;
		}
		if(mUserSearchGVAdatper != null){
			mUserSearchGVAdatper.clear(true);
			mUserSearchGVAdatper = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Views.unbindDrawables(mContainerLL);
		mContainerLL = null;
		
		mTabGenuineBloggersRL = null;
		mTabTopBloggersRL = null;
		mTabNewBloggersRL = null;
		
		mTabGenuineBloggersDeviderIV = null;
		mTabTopBloggersDeviderIV = null;
		mTabNewBloggerDevidersIV = null;
		
		mViewFlipper = null;
		
		mTopBloggersGV = null;
		mGenuineBloggersGV = null;
		mNewBloggersGV = null;
		mUsersSearchResultGV = null;
		
		mSearchView = null;
		
		if(mTopBloggersGVAdapter != null){
			mTopBloggersGVAdapter.clear(true);
			mTopBloggersGVAdapter = null;
		}
		if(mGenuineBloggersGVAdapter != null){
			mGenuineBloggersGVAdapter.clear(true);
			mGenuineBloggersGVAdapter = null;
		}
		if(mNewBloggersGVAdapter != null){
			mNewBloggersGVAdapter.clear(true);
			mNewBloggersGVAdapter = null;
		}
		if(mUserSearchGVAdatper != null){
			mUserSearchGVAdatper.clear(true);
			mUserSearchGVAdatper = null;
		}
	}
}

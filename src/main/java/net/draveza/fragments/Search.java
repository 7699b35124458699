/*
 * Shows search results in three tabs (outfits, members and brands), switched by a ViewFlipper
 * whose child index equals the search type. The query and starting tab come from the fragment
 * arguments or from the action-bar SearchView. doSearch starts a SearchTask for the current tab
 * only when that tab's adapter is null. The task sends one request on a thread pool, then on the
 * UI thread builds that tab's adapter and attaches it to the grid. Queries containing
 * "country_code" switch to a country mode that hides the brands tab, the search box and the
 * shopping item. The adapter fields are shared state: a null adapter means the tab must be fetched
 * again, so the code that changes the query resets them.
 */
package net.draveza.fragments;

import android.os.AsyncTask;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.draveza.R;
import net.draveza.adapter.OutfitStaggedGridViewAdapter;
import net.draveza.adapter.UserAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequests;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.helper.Logger;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Outfit;
import net.draveza.objects.OutfitItem;
import net.draveza.objects.User;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;
import net.draveza.views.Views;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that hosts the three search tabs. The SEARCH_TYPE constants serve three roles:
 * mSearchType values, indices into the ViewFlipper's children, and the cases that pick which
 * request SearchTask builds. Keep their values matched to the flipper's child order in the layout.
 */
public class Search extends BaseFragment {		
	
	// constants
	private static final int	SEARCH_TYPE_OUTFITS		= 0;
	private static final int	SEARCH_TYPE_MEMBERS		= 1;
	private static final int	SEARCH_TYPE_BRANDS		= 2;
	
	// views
	private PullToRefreshGridView	mOutfitsGV;
	/**
	 * Each grid shows one tab's results and receives its adapter from SearchTask.onPostExecute.
	 * The grids are set to null in onDestroy, so every later use checks them for null first.
	 */
	private PullToRefreshGridView	mMembersGV;
	private PullToRefreshGridView	mDesignersGV;
	private ViewFlipper				mSearchViewFlipper;	
	/**
	 * Divider images under the tabs. The selected tab's divider is tinted with the light blue
	 * colour and the other two are set transparent.
	 */
	private ImageView				mTabOutfitsDeviderIV;
	private ImageView				mTabMembersDeviderIV;
	private ImageView				mTabBrandsDeviderIV;	
	private RelativeLayout			mTabOutfitsRL;
	private RelativeLayout			mTabMembersRL;
	private RelativeLayout			mTabBrandsRL;
	private SearchView				mSearchView;
	/**
	 * Kept so that initSearchView can hide the search and shopping items when the query is a
	 * country query.
	 */
	private MenuItem				mSearchItem;
	private MenuItem				mShoppingItem;
	
	private LinearLayout mContainerLL;
	
	// adapter
	private OutfitStaggedGridViewAdapter 	mOutfitsAdapter;
	/**
	 * Brand results reuse the outfit grid adapter. For all three adapters, null means that tab has
	 * no results for the current query, which is the condition doSearch uses to start a fetch.
	 */
	private OutfitStaggedGridViewAdapter 	mDesignersAdapter;
	private UserAdapter 			mMembersAdapter;
	
	// task
	private SearchTask mSearchTask;
	
	// other data
	private int 	mSearchType = SEARCH_TYPE_OUTFITS;
	/**
	 * Either free text or a colon-separated country query that contains "country_code", e.g.
	 * "country_code:FR:Paris", where the second part is the country code and the optional last
	 * part is the city. Kept in sync with the SearchView text by onQueryTextChange.
	 */
	private String 	mQueryString = "";
	
	// ////////////////////////////////////////////////////////////////////
	// INIT FRAGMENT
	// ////////////////////////////////////////////////////////////////////
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// Only inflates the layout here; the child views are looked up later in initViews, once
		// getView() returns this view.
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps mQueryString, mSearchType and a running mSearchTask across
		// activity recreation, but the views are inflated anew each time.
		this.setRetainInstance(true);
		// Makes the framework call onCreateOptionsMenu, which is the only place the SearchView is
		// obtained and initSearchView is run.
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs first so that initActionBar and doSearch see the query and tab taken from the
		// arguments rather than the defaults.
		analyseArguments();
		// Newly inflated grid views have no adapter, so retained adapters are dropped and refilled.
		mOutfitsAdapter = null;
		mMembersAdapter = null;
		mDesignersAdapter = null;
		// Must come before the listener and action-bar setup, because both only act on the fields
		// that initViews fills and skip any that are null.
		initViews();
		initViewListeners();
		initActionBar();		
		// With an empty query this starts nothing and leaves the grids empty until the user
		// submits text.
		doSearch();
	}
	
	
	private void initViews(){
		// getView() is non-null here because onCreateView returned the inflated layout before
		// onActivityCreated runs.
		mContainerLL = (LinearLayout) this.getView().findViewById(R.id.root_ll);
		
		mOutfitsGV = (PullToRefreshGridView) this.getView().findViewById(R.id.gridview_outfits);
		mMembersGV = (PullToRefreshGridView) this.getView().findViewById(R.id.gridview_members);
		mDesignersGV = (PullToRefreshGridView) this.getView().findViewById(R.id.gridview_designers);
		
		mSearchViewFlipper = (ViewFlipper) this.getView().findViewById(R.id.view_flipper); 
		
		mTabOutfitsRL = (RelativeLayout) this.getView().findViewById(R.id.tabOutfitsRL);
		mTabMembersRL = (RelativeLayout) this.getView().findViewById(R.id.tabMembersRL);
		mTabBrandsRL = (RelativeLayout) this.getView().findViewById(R.id.tabBrandsRL);
		
		mTabOutfitsDeviderIV = (ImageView) this.getView().findViewById(R.id.tabOutfitsDeviderIV);
		mTabMembersDeviderIV = (ImageView) this.getView().findViewById(R.id.tabMembersDeviderIV);
		mTabBrandsDeviderIV = (ImageView) this.getView().findViewById(R.id.tabBrandsDeviderIV);
	}

	/** 
	 * Set required position for viewflipper
	 * @param pPosition Position to set in view flipper. For example Search.SEARCH_TYPE_OUTFITS, Search.SEARCH_TYPE_MEMBERS or Search.SEARCH_TYPE_BRANDS.
	 */
	private void setViewFlipperPositon(int pPosition){
		if (mSearchViewFlipper != null){		
			// An out-of-range position leaves the flipper on its current child, but the dividers
			// are still updated below and fall to the default case, which highlights outfits.
			if (pPosition >= 0 && pPosition < mSearchViewFlipper.getChildCount()){
				// set viewflipper position
				mSearchViewFlipper.setDisplayedChild(pPosition);
			}
			
			if (mTabOutfitsDeviderIV != null && mTabMembersDeviderIV != null && mTabBrandsDeviderIV != null) {
				// select right divider 
				switch (pPosition) {
					case SEARCH_TYPE_BRANDS:					
						mTabOutfitsDeviderIV.setImageResource(android.R.color.transparent);
						mTabMembersDeviderIV.setImageResource(android.R.color.transparent);
						mTabBrandsDeviderIV.setImageResource(R.color.holo_blue_light);
					
						// Each tab selection, including the one made in initActionBar, reports a
						// screen view with that tab's path.
						GoogleAnalyticsTasks.trackScreen("/search/brands", true);						
						
						break;
					case SEARCH_TYPE_MEMBERS:					
						mTabOutfitsDeviderIV.setImageResource(android.R.color.transparent);
						mTabMembersDeviderIV.setImageResource(R.color.holo_blue_light);
						mTabBrandsDeviderIV.setImageResource(android.R.color.transparent);
						
						GoogleAnalyticsTasks.trackScreen("/search/members", true);
						
						break;
					case SEARCH_TYPE_OUTFITS:					
						mTabOutfitsDeviderIV.setImageResource(R.color.holo_blue_light);
						mTabMembersDeviderIV.setImageResource(android.R.color.transparent);
						mTabBrandsDeviderIV.setImageResource(android.R.color.transparent);
						
						GoogleAnalyticsTasks.trackScreen("/search/outfits", true);						
						
						break;
					// Any value other than the three types is treated as the outfits tab for both
					// the divider and the tracked screen.
					default:
						mTabOutfitsDeviderIV.setImageResource(R.color.holo_blue_light);
						mTabMembersDeviderIV.setImageResource(android.R.color.transparent);
						mTabBrandsDeviderIV.setImageResource(android.R.color.transparent);
						
						GoogleAnalyticsTasks.trackScreen("/search/outfits", true);						
						
						break;
				}	

			}
		}
	}
	
	// ////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// ////////////////////////////////////////////////////////////////////

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts an entry into outState before the superclass saves, so the bundle is never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling makes isCancelled() true, so the task's onPostExecute work is skipped and
		// does not touch the views that are released below.
		if (mSearchTask != null){
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
		
		if (mOutfitsAdapter != null) {
			mOutfitsAdapter.clear(true);
			mOutfitsAdapter = null;
		}
		
		if (mMembersAdapter != null) {
			mMembersAdapter.clear(true);
			mMembersAdapter = null;
		}
		
		if (mDesignersAdapter != null) {
			mDesignersAdapter.clear(true);
			mDesignersAdapter = null;
		}			
		
		// Releases the drawables under the root layout before the reference to it is dropped.
		Views.unbindDrawables(mContainerLL);
		
		mContainerLL = null;		
		mSearchView = null;
		mSearchViewFlipper = null;
		mOutfitsGV = null;
		mMembersGV = null;
		mDesignersGV = null;
	}

	private void initViewListeners(){
		// member gridview
		if (mMembersGV != null) {
			// Only the members grid gets its item listener here. The outfit and brand grids get
			// theirs in onPostExecute, where each is tied to the adapter that was just created.
			mMembersGV.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pID) {					
					if (mMembersAdapter != null) {
						// The click position is used directly as the adapter index of the user
						// whose profile is opened.
						Jump.intoProfile(mMembersAdapter.getItem(pPosition));						
					}
				}
			});
		}
		
		// tabs
		if (mTabOutfitsRL != null) {
			// All three tab handlers follow the same pattern. Because doSearch only fetches when
			// the tab's adapter is null, switching back to a tab that already has results shows
			// them without a new request.
			mTabOutfitsRL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setViewFlipperPositon(SEARCH_TYPE_OUTFITS);
					// The flipper, divider and mSearchType switch even with an empty query; the
					// search only runs when there is a query.
					mSearchType = SEARCH_TYPE_OUTFITS;
					if (!mQueryString.equals("")){
						doSearch();
					}										
				}
			});
		}
		
		if (mTabMembersRL != null) {
			mTabMembersRL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setViewFlipperPositon(SEARCH_TYPE_MEMBERS);
					mSearchType = SEARCH_TYPE_MEMBERS;
					if (!mQueryString.equals("")){
						doSearch();
					}										
				}
			});
		}
		
		if (mTabBrandsRL != null) {
			mTabBrandsRL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setViewFlipperPositon(SEARCH_TYPE_BRANDS);
					mSearchType = SEARCH_TYPE_BRANDS;
					if (!mQueryString.equals("")){
						doSearch();
					}										
				}
			});
		}
	}
	
	/**
	 * Sets up country mode when the query contains "country_code", then selects the tab from
	 * mSearchType, which also records the first screen view.
	 */
	private void initActionBar(){
		// country code search
		if (mQueryString.contains("country_code")) {
			
			// hide brands tab
			if (mTabBrandsRL != null) {
				// Brand search has no country handling in SearchTask, so the tab is hidden in
				// country mode.
				mTabBrandsRL.setVisibility(View.GONE);
			}
			
			// set title ex: Search Paris
			String city = separateCity(mQueryString);
			
			// Builds the title prefix. For "country_code:FR:Paris" the city is "Paris" and becomes
			// "Paris, ". For "country_code:FR" it is null and becomes an empty string, so the
			// title shows the country alone.
			if (city == null) {
				city = "";
			}else{
				city += ", ";
			}
			
			// Only the country part of the Locale matters here. getDisplayCountry names the
			// country in the device's default language, so "FR" gives "France" on an English
			// device and the title reads "Search: Paris, France".
			Locale mLocale = new Locale("en", separateCountryCode(mQueryString));
			String mCountryName = mLocale.getDisplayCountry(Locale.getDefault());
			
			if (getActivity() != null) {
				// update title
				if (getActivity().getActionBar() != null) {
					getActivity().getActionBar().setTitle(getResources().getString(R.string.search) + ": " + city + mCountryName);
				}				
			}
			
		}
                
        // select tab
        setViewFlipperPositon(mSearchType);
	}
	
	/**
	 * A missing bundle or missing key leaves the defaults, which are an empty query and the
	 * outfits tab. An unrecognised SearchType value also leaves mSearchType unchanged.
	 */
	private void analyseArguments(){
		// get arguments
		Bundle arguments = getArguments();		
		if (arguments != null){
			// get search string parameter
			if (arguments.containsKey("SEARCH_STRING")){
				mQueryString = arguments.getString("SEARCH_STRING");
			}
			// get search type
			if (arguments.containsKey("SearchType")){
				String mSearchTypeFromIntent = arguments.getString("SearchType");
				if (mSearchTypeFromIntent.equals("SearchTypeOutfits")){
					mSearchType = SEARCH_TYPE_OUTFITS;
				}
				if (mSearchTypeFromIntent.equals("SearchTypeUser")){
					mSearchType = SEARCH_TYPE_MEMBERS;
				}
				if (mSearchTypeFromIntent.equals("SearchTypeDesignerOutfits")){
					mSearchType = SEARCH_TYPE_BRANDS;
				}
			}
		}
	}
	
	
	/**
	 * Called from onCreateOptionsMenu, which can run after onActivityCreated, so the query read
	 * from the arguments is already in mQueryString when it is copied into the box.
	 */
	private void initSearchView(){
		if (mSearchView == null){ return; }
		
		if (StringHelper.isNullOrEmpty(mQueryString)){
			// With no query the box opens expanded, so the user can type straight away.
			mSearchView.setIconified(false);
		}
		
		// getResources() needs the fragment to be attached to a live activity, hence the check.
		if (!this.getActivity().isFinishing() && this.isAdded()){
			mSearchView.setQueryHint(getResources().getString(R.string.search_terms));
		}
		
		
		// In country mode the query is never placed in the box or edited. Instead both menu items
		// are hidden, so the country results cannot be replaced from here.
		if (!mQueryString.contains("country_code")) {
			mSearchView.setQuery(mQueryString, false);
	
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {			
				@Override
				public boolean onQueryTextSubmit(String pQueryString) {
					// set IME options and close search
					mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);		
					// Collapses the search view after submit, so the results grid is visible.
					mSearchView.onActionViewCollapsed();
					mQueryString = pQueryString;
					
					// reset adapter and gridviews
					mOutfitsAdapter = null;
					mOutfitsGV.setAdapter(null);
					mOutfitsGV.invalidate();
					mDesignersAdapter = null;
					mDesignersGV.setAdapter(null);
					mDesignersGV.invalidate();
					mMembersAdapter = null;
					mMembersGV.setAdapter(null);
					mMembersGV.invalidate();
					
					// do search
					doSearch();
					
					// update title
					if (getActivity().getActionBar() != null) {
						getActivity().getActionBar().setTitle(getResources().getString(R.string.search) + ": " + mQueryString);
					}
					
					// Returning false tells the SearchView the submit was not fully handled, so it
					// may also perform its default action.
					return false;
				}
				@Override
				public boolean onQueryTextChange(String pNewText) {
					// mQueryString follows every keystroke, so switching to a tab with a null
					// adapter searches the typed but unsubmitted text. Tabs that already hold
					// results keep showing the old query's results.
					mQueryString = pNewText;
					return false;
				}
			});
		} else {
			if (mSearchItem != null) {
				mSearchItem.setVisible(false);
			}		
			
			if (mShoppingItem != null) {
				mShoppingItem.setVisible(false);
			}						
		}
		
	}
	
	// ////////////////////////////////////////////////////////////////////
	// OPTIONSMENU
	// ////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreateOptionsMenu(Menu pMenu, MenuInflater pMenuInflater) {
		// After inflating, the two items are looked up. The SearchView exists only if the search
		// item is in the menu, and initSearchView runs only then.
		pMenuInflater.inflate(R.menu.search, pMenu);
				
		mSearchItem = pMenu.findItem(R.id.menu_item_search);
		mShoppingItem = pMenu.findItem(R.id.menu_item_shopping);
		if (mSearchItem != null) {
			mSearchView = (SearchView) mSearchItem.getActionView();
			initSearchView();
		}		
		super.onCreateOptionsMenu(pMenu, pMenuInflater);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_shopping:
				// Opens shopping only when the box is non-empty. It sends an item whose type is
				// mQueryString and whose brand is empty, passed as a JSON string under
				// "ObjectOutfitItem".
				if (mSearchView != null && mSearchView.getQuery() != null && !(mSearchView.getQuery().toString().isEmpty()) ) {
					OutfitItem mOutfitItem = new OutfitItem();
					mOutfitItem.setType(mQueryString);
					mOutfitItem.setBrand("");		
					
					Bundle mBundle = new Bundle();
					mBundle.putString("ObjectOutfitItem", mOutfitItem.getJSONObject().toString());
					
					Jump.intoShopping(mBundle);
				}				
				break;

			default:
				break;
		}		
		// Every selection, including the shopping item, is also passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	// ////////////////////////////////////////////////////////////////////
	// OVERRIDE METHODS OF BASEFRAGMENT
	// ////////////////////////////////////////////////////////////////////
	
	@Override
    public void onBecomeVisibleFromBackstack() {
		super.onBecomeVisibleFromBackstack();
		// On return from the back stack, the screen view is re-reported for whichever flipper
		// child is showing, with unknown indices tracked as outfits.
		if (mSearchViewFlipper != null) {
			// tracking
			switch (mSearchViewFlipper.getDisplayedChild()) {
				case SEARCH_TYPE_BRANDS:
					GoogleAnalyticsTasks.trackScreen("/search/brands", true);
					break;
				
				case SEARCH_TYPE_MEMBERS:
					GoogleAnalyticsTasks.trackScreen("/search/members", true);
					break;
				
				case SEARCH_TYPE_OUTFITS:
					GoogleAnalyticsTasks.trackScreen("/search/outfits", true);
					break;
				
				default:
					GoogleAnalyticsTasks.trackScreen("/search/outfits", true);
					break;
			}
		}					
    }
	
	/** Callback Method: onFollowUser
	 * Called when an particular user is followed/unfollowed in other gui.
	 * @param pUser {@code User} that is changed
	 * @param pState {@code boolean} state of follow
	 * callback
	 */
	@Override
	public void onFollowUser(User pUser, boolean pState) {
		super.onFollowUser(pUser, pState);
		// only when the page is currently not resumed and in view, we refresh the search list for user favorites
		if (mSearchViewFlipper == null || (isVisible() && mSearchViewFlipper.getDisplayedChild() == SEARCH_TYPE_MEMBERS)) {
			return;
		}else{
			// Redraws the members grid only when the changed user is among its items, so its
			// follow state reflects the change.
			if (pUser != null) {	
				if (mMembersAdapter != null) {
					if (mMembersAdapter.contains(pUser)) {
						mMembersAdapter.notifyDataSetChanged();
					}
				}
			}
		}	
	}
	
	/** Callback Method: onOutfitFav
	 * Called when an particular outfit is favored/unfavored in other gui.
	 * @param pOutfit {@code Outfit} that is changed
	 * @param pState {@code boolean} state of fav
	 * callback
	 */
	@Override
	public void onOutfitFav(Outfit pOutfit, boolean pState) {
		super.onOutfitFav(pOutfit, pState);
		// only when the page is currently not resumed, we refresh the search list for favorites
		if (!isVisible()) {
			if (pOutfit != null) {
				// The outfits adapter is checked first, so when both lists contain the outfit only
				// the outfits grid is redrawn.
				if (mOutfitsAdapter != null && mOutfitsAdapter.getOutfits() != null
						&& mOutfitsAdapter.getOutfits().contains(pOutfit)) {
					mOutfitsAdapter.notifyDataSetChanged();
				}else if (mDesignersAdapter != null && mDesignersAdapter.getOutfits() != null
						&& mDesignersAdapter.getOutfits().contains(pOutfit)) {
					mDesignersAdapter.notifyDataSetChanged();
				}
			}
		}						
	}
	
	
	// ////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	// ////////////////////////////////////////////////////////////////////
	
	/**
	 * Search Task.
	 */
	private class SearchTask extends AsyncTask<Void, Void, JSONObject> {

		// search type captured when the task is created; used throughout this task
		private final int mSearchType = Search.this.mSearchType;

		/**
		 * Opens the loading dialog on the UI thread. Each branch of onPostExecute closes it again
		 * unless the task was cancelled.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			FFXDialogs.startLoadingDialog(getActivity());
		}
		
		/**
		 * Runs on the thread pool. It reads the outer mQueryString when it runs, builds one
		 * request for the captured type asking for 30 results from offset 0, and sends it
		 * synchronously. On a non-null response it adds "queryStringWithoutOffset", which the
		 * adapter and gallery keep for later requests.
		 */
		@Override
		protected JSONObject doInBackground(Void... pParams) {
			// result
			JSONObject mResult = null;
			
			// switch search type
			switch (mSearchType) {
				case SEARCH_TYPE_OUTFITS:
					
					// Country query: filter by the country part and, when present, by the city.
					// "country_code:FR:Paris" gives country "FR" and city "Paris".
					if (mQueryString.contains("country_code")) { // country search
					
						HashMap<String, String> mFilter = new HashMap<String, String>();
							mFilter.put("country", separateCountryCode(mQueryString));
						if (separateCity(mQueryString) != null) {
							mFilter.put("city", separateCity(mQueryString));
						}					
						JSONObject mQueryParameter = FFXApiRequests.getOutfits(mFilter, 30, 0, false, null, true);
						mResult = FFXApiRequests.send(mQueryParameter);
						
						// save query parameter to result to remember them
						if (mResult != null) {
							try {
								mResult.put("queryStringWithoutOffset", FFXApiCore.getQueryStringFromParameter(mQueryParameter, true));
							} catch (JSONException e) {					
								e.printStackTrace();
							}
						}
						// The filter map is only needed to build the request, so it is emptied
						// once the request has been built.
						mFilter.clear();
						
					}else{ // name search
						JSONObject mQueryParameter = FFXApiRequests.getOutfitsByName(mQueryString, 30, 0, false, null, true);
						mResult = FFXApiRequests.send(mQueryParameter);
						
						// save query parameter to result to remember them
						if (mResult != null) {
							try {
								mResult.put("queryStringWithoutOffset", FFXApiCore.getQueryStringFromParameter(mQueryParameter, true));
							} catch (JSONException e) {					
								e.printStackTrace();
							}
						}
					}
					
					
					break;
					
				case SEARCH_TYPE_MEMBERS:
					
					if (mQueryString.contains("country_code")) { // country search				
						// Members in country mode are searched by a rebuilt name query of only the
						// code, so "country_code:FR:Paris" becomes "country_code:FR" and the city
						// is not used.
						JSONObject mQueryParameter = FFXApiRequests.getUsersByName("country_code:" + separateCountryCode(mQueryString), 30, 0, false, null, true);
						mResult = FFXApiRequests.send(mQueryParameter);
						
						// save query parameter to result to remember them
						if (mResult != null) {
							try {
								mResult.put("queryStringWithoutOffset", FFXApiCore.getQueryStringFromParameter(mQueryParameter, true));
							} catch (JSONException e) {					
								e.printStackTrace();
							}
						}
						
					}else{ // name search
						JSONObject mQueryParameter = FFXApiRequests.getUsersByName(mQueryString, 30, 0, false, null, true);
						mResult = FFXApiRequests.send(mQueryParameter);
						
						// save query parameter to result to remember them
						if (mResult != null) {
							try {
								mResult.put("queryStringWithoutOffset", FFXApiCore.getQueryStringFromParameter(mQueryParameter, true));
							} catch (JSONException e) {					
								e.printStackTrace();
							}
						}
					}						
					
					break;
				
				case SEARCH_TYPE_BRANDS:
					
					// The whole query is used as the brand filter. There is no country branch here
					// because initActionBar hides this tab in country mode.
					HashMap<String, String> mFilter = new HashMap<String, String>();
						mFilter.put("brand", mQueryString);					
					JSONObject mQueryParameter = FFXApiRequests.getOutfits(mFilter, 30, 0, false, null, true);
					mResult = FFXApiRequests.send(mQueryParameter);
					
					// save query parameter to result to remember them
					if (mResult != null) {
						try {
							mResult.put("queryStringWithoutOffset", FFXApiCore.getQueryStringFromParameter(mQueryParameter, true));					
						} catch (JSONException e) {					
							e.printStackTrace();
						}
					}
					mFilter.clear();
					
					break;
			}
			
			// Null when send returned null, which onPostExecute reports as an error.
			return mResult;
		}		
		
		@Override
		protected void onPostExecute(JSONObject pResult) {
			super.onPostExecute(pResult);
			// A task cancelled in onDestroy skips all of this, so no adapter or dialog work is
			// done after the views are released.
			if (!isCancelled()) {			
				try {
					if (pResult != null){
						// Expected shape: "Result" holding "ResultSet" and
						// "totalResultsAvailable", plus the added "queryStringWithoutOffset". If
						// "Result" has no "ResultSet", no adapter is built and only the dialog is
						// closed further down.
						if (pResult.has("Result")){
							
							JSONObject mResult = pResult.getJSONObject("Result");
							if (mResult.has("ResultSet")) {
								
								// new results
								JSONArray mResultSet = mResult.getJSONArray("ResultSet");
								
								switch (mSearchType) {
									
									case SEARCH_TYPE_OUTFITS:									
										
										// set up new adapter for list
										mOutfitsAdapter = new OutfitStaggedGridViewAdapter(getActivity(), ObjectFactory.getOutfits(mResultSet));
										mOutfitsAdapter.setTotalResultsAvailable(mResult.getInt("totalResultsAvailable"));
										mOutfitsAdapter.setQueryStringWithoutOffset(pResult.getString("queryStringWithoutOffset"));								
										
										if (mOutfitsGV != null && mOutfitsAdapter != null && getActivity() != null) {												
											mOutfitsGV.setAdapter(mOutfitsAdapter);
											// The listener reads the mOutfitsAdapter field at
											// click time, so a click after the adapter has been
											// reset to null would fail on that field.
											mOutfitsGV.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {									
												@Override
												public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pID) {
													// Opens the gallery at the clicked position with the
													// current list, total and sponsored count, then
													// listens to it so the grid follows the gallery.
													Gallery mGalleryFragment = Jump.intoGallery(
															mOutfitsAdapter.getQueryStringWithoutOffset(), 
															mOutfitsAdapter.getOutfits(), 
															mOutfitsAdapter.getTotalResultsAvailable(),
															mOutfitsAdapter.getSponsoredOutfitCount(),
															pPosition,
															null,
															null,
															null);
													
													// attach event listener
													mGalleryFragment.setOnViewPagerPositionListener(new Gallery.OnViewPagerPositionListener() {							
														@Override
														public void onPositionChange(Integer pPosition) {															
															// The gallery may report positions after the grid
															// has been released in onDestroy, so both nulls end
															// the call.
															if (mOutfitsGV == null || pPosition == null) {return;}
															
															if (mOutfitsAdapter != null) {
																// Marks the item as visited and scrolls the grid to
																// the outfit shown in the gallery.
																mOutfitsAdapter.setPositionVisited(pPosition);
															}
															
															mOutfitsGV.requestFocusFromTouch();
															mOutfitsGV.getRefreshableView().setSelection(pPosition);
														}
		
														@Override
														public void onContentChange(ArrayList<Outfit> pOutfits) {
															if (pOutfits != null && mOutfitsAdapter != null) {
																// The gallery's list is copied into a new list
																// before being handed to the adapter, so the two do
																// not hold the same list instance.
																ArrayList<Outfit> mNewOutfitList = new ArrayList<Outfit>();
																mNewOutfitList.addAll(pOutfits);
																
																mOutfitsAdapter.setOutfits(mNewOutfitList);
																mOutfitsAdapter.notifyDataSetChanged();
															}								
														}													
													});
												}
											});
										}
										
										FFXDialogs.stopLoadingDialog();
										
										break;
									
									case SEARCH_TYPE_MEMBERS:									
										
										// set up new adapter for list
										mMembersAdapter = new UserAdapter(getActivity(), mResultSet, 1);
										mMembersAdapter.setTotalResultsAvailable(mResult.getInt("totalResultsAvailable"));
										mMembersAdapter.setQueryStringWithoutOffset(pResult.getString("queryStringWithoutOffset"));
																							
										// On tablets the members grid uses the "imagePreviewURL"
										// image field.
										if (Device.isTablet()){
											mMembersAdapter.setImageQuality("imagePreviewURL");
										}
										
										// join to gridview
										if (mMembersGV != null) {
											// Clicks on members are already handled by the
											// listener from initViewListeners, which reads this
											// adapter when clicked.
											mMembersGV.setAdapter(mMembersAdapter);
										}													
										
										break;
									
									case SEARCH_TYPE_BRANDS:									
										
										// set up new adapter for list
										mDesignersAdapter = new OutfitStaggedGridViewAdapter(getActivity(), ObjectFactory.getOutfits(mResultSet));
										mDesignersAdapter.setTotalResultsAvailable(mResult.getInt("totalResultsAvailable"));
										mDesignersAdapter.setQueryStringWithoutOffset(pResult.getString("queryStringWithoutOffset"));
																							
										if (mDesignersGV != null && getActivity() != null && mDesignersAdapter != null) {												
											mDesignersGV.setAdapter(mDesignersAdapter);
											mDesignersGV.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {									
												@Override
												public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pID) {														
													Gallery mGalleryFragment = Jump.intoGallery(
															mDesignersAdapter.getQueryStringWithoutOffset(), 
															mDesignersAdapter.getOutfits(), 
															mDesignersAdapter.getTotalResultsAvailable(),
															mDesignersAdapter.getSponsoredOutfitCount(),
															pPosition,
															null,
															null,
															null);
													
													mGalleryFragment.setOnViewPagerPositionListener(new Gallery.OnViewPagerPositionListener() {							
														@Override
														public void onPositionChange(Integer pPosition) {	
															// Ends the call when the grid has been released or
															// the gallery sends no position.
															if (mDesignersGV == null || pPosition == null) { return; }
															
															if (mDesignersAdapter != null) {
																mDesignersAdapter.setPositionVisited(pPosition);
															}
															
															mDesignersGV.requestFocusFromTouch();
															mDesignersGV.getRefreshableView().setSelection(pPosition);
														}
		
														@Override
														public void onContentChange(ArrayList<Outfit> pOutfits) {
															// As with the outfits tab, a copy of the gallery's
															// list becomes the adapter's data.
															if (pOutfits != null && mDesignersAdapter != null) {
																ArrayList<Outfit> mNewOutfitList = new ArrayList<Outfit>();
																mNewOutfitList.addAll(pOutfits);
																
																mDesignersAdapter.setOutfits(mNewOutfitList);
																mDesignersAdapter.notifyDataSetChanged();
															}
														}													
													});
												}
											});
										}
										
										break;
									
									default:
										FFXDialogs.stopLoadingDialog();
										break;
								}
								// Closes the dialog for every search type, including members and
								// brands, whose cases do not close it themselves.
								FFXDialogs.stopLoadingDialog();
							}										
						}else{
							// log
							Logger.log("Search", "Search: no result in response");
							// notify user
							if (!getActivity().isFinishing() && Search.this.isAdded()){
								Toast.makeText(getActivity()
										, getResources().getString(R.string.search_friends_nonefound)
										, Toast.LENGTH_SHORT).show();
							}
							FFXDialogs.stopLoadingDialog();
						}
					}else{
						// log
						Logger.log("Search", "Search: api returns null");
						// A null response means the request failed, so a generic error toast is
						// shown instead of the "none found" message.
						FFXDialogs.showErrorToast(getActivity());
						FFXDialogs.stopLoadingDialog();
					}
					FFXDialogs.stopLoadingDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.log("Search", "Search: json exception");
					FFXDialogs.showErrorToast(getActivity());
					FFXDialogs.stopLoadingDialog();
				}
				FFXDialogs.stopLoadingDialog();
			}			
		}
	}	
	
	/** Start a new search task
	 */
	private void doSearch(){
		// Keeps the keyboard's action button set to search for every search run.
		if (mSearchView != null) {
			mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}
		
		// do not search if query string is empty
		if (!mQueryString.equals("")) {
			// check what search is required
			switch (mSearchType) {
				case SEARCH_TYPE_OUTFITS:
					// Fetches only when this tab has no adapter. The query submit handler and
					// onActivityCreated set adapters to null to force a new fetch.
					if (mOutfitsAdapter == null) {
						// The field holds the most recently started task, which is the one
						// onDestroy cancels.
						mSearchTask = new SearchTask();					
						mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					}
					break;
					
				case SEARCH_TYPE_MEMBERS:
					if (mMembersAdapter == null) {
						mSearchTask = new SearchTask();					
						mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					}
					break;
				
				case SEARCH_TYPE_BRANDS:
					if (mDesignersAdapter == null) {
						mSearchTask = new SearchTask();					
						mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					}
					break;			
			}
		}else{
			// query string was empty, clear all and only search when string is !=0
			if (mQueryString.length() > 0){
				// remove all adapters and result
				if (mOutfitsGV != null) {
					mOutfitsGV.setAdapter(null);
				}				
				if (mMembersGV != null) {
					mMembersGV.setAdapter(null);
				}
				if (mDesignersGV != null) {
					mDesignersGV.setAdapter(null);
				}					
				mOutfitsAdapter = null;
				mMembersAdapter = null;
				mDesignersAdapter = null;
				
				// start search
				mSearchTask = new SearchTask();
				mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		}
	}
	
	/** separates all parameters by ":" and returns the second parameter, that is the country_code
	 */
	private String separateCountryCode(String pQueryString) {
		// Expects at least two colon-separated parts. For "country_code:FR:Paris" it returns "FR",
		// and with fewer than two parts indexing [1] throws ArrayIndexOutOfBoundsException.
		String[] mStrings = pQueryString.split(":");
		
		return mStrings[1];
	}

	/** separates all parameters by ":" and returns the last parameter, that is the city.
	 * Returns null when no city is available
	 */
	private String separateCity(String pQueryString) {
		String[] mStrings = pQueryString.split(":");
		
		// A city needs at least three parts. "country_code:FR:Paris" splits into three and returns
		// "Paris", while "country_code:FR" splits into two and returns null.
		if (mStrings.length > 2) {
			return mStrings[mStrings.length-1];
		}
		return null;
	}
}

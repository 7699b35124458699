/*
 * Shows one user's profile: a header with name, avatar, location and counts, and four grids of
 * that user's outfits, favourite collections, followers and followings held in a ViewFlipper. The
 * arguments carry either a user as JSON or a bare "user" id; when the id or the name is missing,
 * getUserDetailsTask fetches the full user before the header is filled and the first tab loads.
 * Each grid's adapter is built lazily by its init method and loads pages of 30 from a query
 * string. Each adapter reports its total back, so the header counts stay in step, and for the user
 * returned by FFXStreetStyleApp.getUser_2() so do that user's stored counts. A zero total swaps
 * the flipper to an empty-state page, which differs between the own profile and other users, and
 * teardown runs both in onDetach and in cleanUp from onDestroy.
 */
package net.draveza.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.OutfitFavGridViewCollectionAdapter;
import net.draveza.adapter.OutfitStaggedGridViewAdapter;
import net.draveza.adapter.UserAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.analytics.INFOnlineTrackingTasks;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequestHelper;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.dialogs.FFXPromotionDialog;
import net.draveza.dialogs.ImageChooserDialog;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.FFXUser;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Outfit;
import net.draveza.objects.User;
import net.draveza.thirdparty.RoundedImageView;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;
import net.draveza.views.FollowUserButton;
import net.draveza.views.Views;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TAB_ constants are ViewFlipper child indices: 0 to 3 are the four list pages, 4 to 7 the
 * empty pages shown when the profile equals getUser_2() (the NONE_ME variants), and 8 to 11 the
 * empty pages for anyone else. Code elsewhere compares getDisplayedChild() with these values, so
 * the child order in the layout must match them.
 */
public class Profile extends BaseFragment {
	// Member Variables ----------------------------------------------------------------------------------------------------------

	// Statics TAB ID's --------------------------------------------------------------------------------------------------------------
	public static final int TAB_STYLES = 0, TAB_FAVS = 1, TAB_FOLLOWERS = 2, TAB_FOLLOWING = 3, TAB_STYLES_NONE_ME = 4, TAB_FAVS_NONE_ME = 5, TAB_FOLLOWERS_NONE_ME = 6, TAB_FOLLOWINGS_NONE_ME = 7, TAB_STYLES_NONE_OTHERS = 8, TAB_FAVS_NONE_OTHERS = 9, TAB_FOLLOWERS_NONE_OTHERS = 10, TAB_FOLLOWINGS_NONE_OTHERS = 11;

	// View Components ------------------------------------------------------------------------------------------------------
	private PullToRefreshGridView mStylesGV,mFavsGV,mFollowersGV,mFollowingGV;
	/**
	 * These tab headers act as click targets bound to TabClickListener, and the divider ImageViews
	 * below them are recoloured by setTabColor to mark the selected tab.
	 */
	private RelativeLayout mTabStylesRL, mTabFavsRL, mTabFollowersRL,mTabFollowingRL;
	private ImageView mTabStylesDeviderIV, mTabFavsDeviderIV, mTabFriendsDeviderIV,mTabFollowingDeviderIV;
	private TextView mProfileNameTV, mProfileCountryTV, mProfileOutfitCountTV, mProfileFavCountTV, mProfileFriendCountTV,mProfileFollowingCountTV;
	private RoundedImageView mProfileImageWIV;
	/**
	 * Its displayed child index doubles as the current tab, so the list pages must stay at indices
	 * 0 to 3.
	 */
	private ViewFlipper mViewFlipper;
	private ImageView mEditProfilePicture;
	private FollowUserButton mFollowButton;
	/**
	 * The avatar picker and the outfit-upload picker share this field, and their cancel listeners
	 * reset it to null so that the next click builds a fresh dialog.
	 */
	private ImageChooserDialog mImageChooserDialog;
	private LinearLayout mContainerLL;
	// Model Components ------------------------------------------------------------------------------------------------------
	private UserAdapter mFollowersGVAdapter,mFollowingsGVAdapter;

	/**
	 * This holds the tab chosen by the "ProfileTab" argument. setViewFlipperPosition overwrites it
	 * on each successful switch, and showInitialTab reads it once the user is known.
	 */
	private int mDisplayTab = TAB_STYLES;

	private OutfitFavGridViewCollectionAdapter mUserFavsGVAdapter;

	private OutfitStaggedGridViewAdapter mUserStylesGVAdapter;
	
	/**
	 * Set while the gallery opened from the styles grid pages through outfits;
	 * onBecomeVisibleFromBackstack scrolls the grid to this position when the fragment returns.
	 */
	private Integer mMoveToOutfitPosition;
	
	/**
	 * This is true when the arguments lack either an id or a name, so onActivityCreated must fetch
	 * the user before it fills the header.
	 */
	private boolean mObtainUserDetails = false;
	
	/**
	 * It stays null unless the profile equals getUser_2(); when set, it is registered on that user
	 * and must be removed in onDetach or cleanUp.
	 */
	private FFXUser.UserDataChangedListener mUserDataChangedListener;

	/**
	 * mUser is built by analyseArguments. When it is null, onActivityCreated skips all view setup,
	 * and later methods such as showStylesNone dereference it on the assumption that it was set.
	 */
	private User mUser;


	/**
	 * Created along with the fragment and started from onActivityCreated or a long press on the
	 * avatar. cleanUp stops it and sets it to null, which is why onActivityCreated checks it for
	 * null before starting it.
	 */
	private FFXAsyncRequest getUserDetailsTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
		
		@Override
		public void onResult(JSONObject result) {
			// This fills mUser in place from the fetched JSON. updateUserDetails then reads the
			// completed fields, and showInitialTab builds its query strings from mUser.getId().
			mUser.create(result);
			// When the profile is the getUser_2() user, the fresh JSON is copied into that object
			// too, so that other screens holding it see the same values.
			if(mUser.equals(FFXStreetStyleApp.getUser_2())){
				FFXStreetStyleApp.getUser_2().create(mUser.getJSONObject());
			}
			updateUserDetails(mUser);
			// The first tab loads only after the fetch succeeds; on error it never loads, and the
			// fragment keeps the empty grids.
			showInitialTab();
		}
		
		@Override
		public void onError(ApiError error) {
			// The loading dialog is dismissed here on failure; on success, dismissing it is left
			// to whatever the adapter loads started by showInitialTab do.
			FFXDialogs.showErrorToast(getActivity());
			FFXDialogs.stopLoadingDialog();
		}
		
		@Override
		public void before() {
			FFXDialogs.startLoadingDialog(getActivity());
		}
		
		@Override
		public void after() {
			
		}
		
		@Override
		public JSONObject doInBackground() {
			// The fetch goes by id when one is known and falls back to the name, which matches the
			// two incomplete cases that set mObtainUserDetails in analyseArguments.
			if(mUser.getId() != null) return FFXApiRequests.getUser(mUser.getId()); else return FFXApiRequests.getUser(mUser.getName());
		}
	});
	
	
	/***
	 * Inflates the profile layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		return view;
	}

	/***
	 * Retains the instance and enables the options menu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, fields such as mUser and the adapters survive a
		// configuration change, while onActivityCreated runs again and rebinds the fresh views.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	/***
	 * Activity created
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters here: the arguments must yield mUser before views are looked up, and
		// the views must exist before listeners attach and before the header is filled.
		analyseArguments();
		if(mUser != null){
			initViews();
			initViewListeners();
			if(mUser.equals(FFXStreetStyleApp.getUser_2())){
				initUserDataChangedListener();
				// Only the own profile registers for live user updates and advances the promotion
				// counter.
				showFFXRatingDialogIfItsTime();
			} 
			if(mObtainUserDetails && getUserDetailsTask != null){
				getUserDetailsTask.start();
			} else {
				// When the arguments were already complete, their JSON is copied into the
				// getUser_2() user if it matches, and the header and first tab are filled without
				// a network call.
				if(FFXStreetStyleApp.getUser_2().equals(mUser))FFXStreetStyleApp.getUser_2().create(mUser.getJSONObject());
				updateUserDetails(mUser);
				showInitialTab();	
			}
		}
	}
	
	/**
	 * Counts the opens of the own profile in shared preferences and shows the promotion dialog
	 * once the counter exceeds 20. The "HasSeenFFXPromotionDialog" flag then stops both counting
	 * and showing.
	 */
	private void showFFXRatingDialogIfItsTime() {
		if(!FFXStreetStyleApp.isChinaRelease()){ // disabled for the China release
			if(!FFXSharedPreferences.getBoolean("HasSeenFFXPromotionDialog", false)){
				int openedProfileCount = FFXSharedPreferences.getInt("ProfileOpenedCount");
				// Trace: if the stored count starts at 0, opens one to twenty-one raise it to 21,
				// and the twenty-second open reads 21, passes the check and shows the dialog
				// without incrementing.
				if(openedProfileCount > 20 ){
					FFXPromotionDialog promoDlg = new FFXPromotionDialog(getActivity());
					promoDlg.show();
					FFXSharedPreferences.saveBoolean("HasSeenFFXPromotionDialog", true);
				} else {
					openedProfileCount++;
					FFXSharedPreferences.saveInt("ProfileOpenedCount", openedProfileCount);
				}
			}
		}
		
	}

	private void initUserDataChangedListener() {
		// The listener mirrors changes made to the getUser_2() user elsewhere into this header,
		// and each handled update-type code refreshes one field from the changed user.
		mUserDataChangedListener = new FFXUser.UserDataChangedListener() {
			
			@Override
			public void onUpdate(FFXUser user, int updateType) {
				switch (updateType) {
				case 10:case 11:
					setLocation(user.getCity(), user.getCountry());
					break;
				case 14:
					setFavCount(user.getNumFavs());
					break;
				case 15:
					setFollowerCount(user.getNumFollowers());
					// The grid is re-rendered only while the fragment is hidden, so that rows
					// reflect the change when the user comes back to it.
					if(!isVisible() && mFollowersGVAdapter != null) mFollowersGVAdapter.notifyDataSetChanged();
					break;
				case 16:
					setFollowingCount(user.getNumFollowing());
					if(!isVisible() && mFollowingsGVAdapter != null) mFollowingsGVAdapter.notifyDataSetChanged();
					break;
				case 13:
					setStyleCount(user.getNumOutfits());
					if(!isVisible() && mUserStylesGVAdapter != null) mUserStylesGVAdapter.notifyDataSetChanged();
					break;	
				case 3:
					setProfileName(user.getName());
					break;	
				case 6:
					setProfileImage(user.getImagePreviewURL());
					break;
				default:
					break;
				}
			}
			
		
		};
		FFXStreetStyleApp.getUser_2().addUserDataChangedListener(mUserDataChangedListener);
	}

	private void showInitialTab() {
		if(mViewFlipper != null){
			// Only the requested tab's adapter is built and loaded, except for the styles tab
			// (also the fallback for unknown values), which builds and loads the favourites grid
			// as well.
			switch (mDisplayTab) {
			case TAB_FAVS:
				initFavs(true);
				break;
			case TAB_FOLLOWERS:
				initFollowers(true);
				break;
			case TAB_FOLLOWING:
				initFollowings(true);
				break;
			case TAB_STYLES:
			default:
				initStyles(true);
				initFavs(true);
				break;
			}
		}
		// The divider colour changes only if the flipper switch succeeded, which needs the flipper
		// to have at least four children.
		if(setViewFlipperPosition(mDisplayTab)) setTabColor(mDisplayTab);
	}

	private void initStyles(boolean loadAfterwards) {
		
		// The outfit query filters on the profile's id, so mUser.getId() must be set before this
		// runs.
		HashMap<String, String> userFilter = new HashMap<String, String>();
		userFilter.put("user", mUser.getId()+"");

		mUserStylesGVAdapter = new OutfitStaggedGridViewAdapter(getActivity(), null);
		// The adapter stores the query without an offset (page size 30, offset 0), which lets it
		// page further by appending offsets itself.
		mUserStylesGVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(userFilter, 30, 0, false, null,true),true));
		// Mode 1 is set only for the own profile.
		if(FFXStreetStyleApp.getUser_2().equals(mUser)) mUserStylesGVAdapter.setMode(1);
		mUserStylesGVAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			@Override
			public void onTotalResultsSet(int totalResults) {
				if(FFXStreetStyleApp.getUser_2().equals(mUser)) FFXStreetStyleApp.getUser_2().setNumOutfits(totalResults);
				if(totalResults != 0){
					setStyleCount(totalResults);
				} else {
					// An empty result switches to the empty page only when the styles tab is
					// actually on screen, so a background load cannot pull the user away from
					// another tab.
					if(mViewFlipper != null && mViewFlipper.getDisplayedChild() == TAB_STYLES) showStylesNone();
				}
			}

			@Override
			public void onItemsLoaded(int currentAmount) {
				if(mStylesGV != null)mStylesGV.onRefreshComplete();
			}
		});
		if(mStylesGV != null)mStylesGV.setAdapter(mUserStylesGVAdapter);
		// Pull-to-refresh passes false and calls load() itself, so that path shows the grid's
		// refresh indicator rather than the modal loading dialog.
		if (loadAfterwards) {
			FFXDialogs.startLoadingDialog(getActivity());
			mUserStylesGVAdapter.load();	
		}

	}

	private void initFavs(boolean loadAfterwards) {
		mUserFavsGVAdapter = new OutfitFavGridViewCollectionAdapter(getActivity(), null);
		mUserFavsGVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUserFavoriteOutfitsByTime(mUser.getId(), 30, 0, false,true),true));
		mUserFavsGVAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			@Override
			public void onTotalResultsSet(int totalResults) {
				// A non-zero total leaves the favourites count untouched; that count comes from
				// updateUserDetails or the listener for user updates.
				if(totalResults == 0){
					if(mViewFlipper != null && mViewFlipper.getDisplayedChild() == TAB_FAVS) showFavsNone();
				}
			}

			@Override
			public void onItemsLoaded(int currentAmount) {
				if(mFavsGV != null)mFavsGV.onRefreshComplete();
			}
		});
		if(mFavsGV != null)mFavsGV.setAdapter(mUserFavsGVAdapter);
		if (loadAfterwards) {
			FFXDialogs.startLoadingDialog(getActivity());
			mUserFavsGVAdapter.load();	
		}
	}

	private void initFollowers(boolean loadAfterwards) {
		// The third argument, 1, is passed as-is, the same value the followings adapter uses.
		mFollowersGVAdapter = new UserAdapter((Context) getActivity(), (JSONArray) null, 1);
		mFollowersGVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUserFollowers(mUser.getId(), 30, 0, "name", true),true));
		// Tablets ask the adapter for the "imagePreviewURL" image field.
		if(Device.isTablet()) mFollowersGVAdapter.setImageQuality("imagePreviewURL");
		mFollowersGVAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			@Override
			public void onTotalResultsSet(int totalResults) {
				if(totalResults != 0){
					setFollowerCount(totalResults);
					if(FFXStreetStyleApp.getUser_2().equals(mUser)) FFXStreetStyleApp.getUser_2().setNumFollowers(totalResults);
				} else {
					if(mViewFlipper != null && mViewFlipper.getDisplayedChild() == TAB_FOLLOWERS) showFollowersNone();
				}
				
			}

			@Override
			public void onItemsLoaded(int currentAmount) {
				if(mFollowersGV != null) mFollowersGV.onRefreshComplete();
			}
		});
		if(mFollowersGV != null) mFollowersGV.setAdapter(mFollowersGVAdapter);
		if (loadAfterwards) {
			FFXDialogs.startLoadingDialog(getActivity());
			mFollowersGVAdapter.load();	
		}
	}
	
	private void initFollowings(boolean loadAfterwards) {
		mFollowingsGVAdapter = new UserAdapter((Context) getActivity(), (JSONArray) null, 1);
		if(Device.isTablet()) mFollowingsGVAdapter.setImageQuality("imagePreviewURL");
		mFollowingsGVAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUserFollowings(mUser.getId(), 30, 0, "name", true),true));
		mFollowingsGVAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
			
			@Override
			public void onTotalResultsSet(int totalResults) {
				if(totalResults != 0){
					setFollowingCount(totalResults);
					if(FFXStreetStyleApp.getUser_2().equals(mUser)) FFXStreetStyleApp.getUser_2().setNumFollowing(totalResults);
				} else {
					// A zero total switches to the empty followings page without checking which
					// tab is currently displayed.
					showFollowingsNone();
				}
				
			}

			@Override
			public void onItemsLoaded(int currentAmount) {
				if(mFollowingGV != null) mFollowingGV.onRefreshComplete();
			}
		});
		if(mFollowingGV != null) mFollowingGV.setAdapter(mFollowingsGVAdapter);
		if (loadAfterwards) {
			FFXDialogs.startLoadingDialog(getActivity());
			mFollowingsGVAdapter.load();	
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Workaround for Android issue 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		// Unregistering here stops updates to the getUser_2() user from touching this fragment's
		// views once it is detached.
		super.onDetach();
		// The adapters are cleared and set to null, so that returning to a tab rebuilds them
		// through the init methods in TabClickListener.
		if(mUserDataChangedListener != null) FFXStreetStyleApp.getUser_2().removeUserDataChangedListener(mUserDataChangedListener);
		if (mUserStylesGVAdapter != null) {
			mUserStylesGVAdapter.clear(true);
			mUserStylesGVAdapter = null;
		}
		if (mUserFavsGVAdapter != null) {
			mUserFavsGVAdapter.clear();
			mUserFavsGVAdapter.notifyDataSetChanged();
			mUserFavsGVAdapter = null;
		}
		if (mFollowersGVAdapter != null) {
			mFollowersGVAdapter.clear(true);
			mFollowersGVAdapter = null;
		}
		
		if (mFollowingsGVAdapter != null) {
			mFollowingsGVAdapter.clear(true);
			mFollowingsGVAdapter = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanUp();
	}

	/**
	 * Repeats the teardown of onDetach, which is harmless because each step checks for null and
	 * the adapters are already null if onDetach ran. It also stops the detail request, unbinds
	 * drawables from the root container, and drops the view references.
	 */
	private void cleanUp() {
		// Take AsyncTask Offline, clean up AsyncTask and set to null...
		if (getUserDetailsTask != null) {
			getUserDetailsTask.stop();
			getUserDetailsTask = null;
		}
		if(mUserDataChangedListener != null) FFXStreetStyleApp.getUser_2().removeUserDataChangedListener(mUserDataChangedListener);
		if (mUserStylesGVAdapter != null) {
			mUserStylesGVAdapter.clear(true);
			mUserStylesGVAdapter = null;
		}
		if (mUserFavsGVAdapter != null) {
			mUserFavsGVAdapter.clear();
			mUserFavsGVAdapter.notifyDataSetChanged();
			mUserFavsGVAdapter = null;
		}
		if (mFollowersGVAdapter != null) {
			mFollowersGVAdapter.clear(true);
			mFollowersGVAdapter = null;
		}
		
		if (mFollowingsGVAdapter != null) {
			mFollowingsGVAdapter.clear(true);
			mFollowingsGVAdapter = null;
		}
		
		// Unbind, clean up and set to null...
		Views.unbindDrawables(mContainerLL);
		mContainerLL = null;
		mProfileNameTV = null;
		mProfileFriendCountTV = null;
		mProfileOutfitCountTV = null;
		mProfileFavCountTV = null;
		mProfileCountryTV = null;
		mProfileImageWIV = null;
		mViewFlipper = null;
		mStylesGV = null;
		mFavsGV = null;
		mFollowersGV = null;
		mTabStylesRL = null;
		mTabFavsRL = null;
		mTabFollowersRL = null;
		mTabStylesDeviderIV = null;
		mTabFavsDeviderIV = null;
		mTabFriendsDeviderIV = null;
	}

	/**
	 * Parses the "ObjectUser" JSON string from the bundle; it returns null when the bundle or the
	 * key is missing, or when the JSON fails to parse.
	 */
	private User getUser(Bundle bundle) {
		User user = null;
		if(bundle != null && bundle.containsKey("ObjectUser")){
			try {
				user = ObjectFactory.getUser(new JSONObject(bundle.getString("ObjectUser")));
			} catch (JSONException e) {/*NOP*/}
		} 
		return user;
	}
	
	/**
	 * Prefers the plain "user" int when present, and otherwise uses the id of the user parsed from
	 * "ObjectUser", which may itself be null.
	 */
	private Integer getUserId(Bundle bundle) {
		Integer userId = null;
		if(bundle != null && bundle.containsKey("user")){
			userId = bundle.getInt("user");
		} else {
			User user = getUser(bundle);
			if(user != null) userId = user.getId();
		}
		return userId;
	}
	
	/**
	 * Reads which user to show and which tab to open first. "ObjectUser" takes precedence over
	 * "user" when both are present.
	 */
	private void analyseArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("ObjectUser")) {
				try {
					mUser = ObjectFactory.getUser(new JSONObject(bundle.getString("ObjectUser")));
					// A fetch is needed when exactly one of id and name is present: an id with an
					// empty name is fetched by id, a name with no id is fetched by name, and a
					// user with both is shown as given.
					if((mUser.getId() == null && !StringHelper.isNullOrEmpty(mUser.getName())) || (mUser.getId() != null && StringHelper.isNullOrEmpty(mUser.getName()))) mObtainUserDetails = true;
				} catch (JSONException e) { /*NOP*/}
			} else if(bundle.containsKey("user")){
				// A bare id always triggers a fetch, because nothing else about the user is known.
				mUser = new User();
				mUser.setId(bundle.getInt("user"));
				mObtainUserDetails = true;
			}
			if(bundle.containsKey("ProfileTab")){
				// Only tabs 0 to 3 are accepted; any other value, including an empty-page index,
				// falls back to the styles tab.
				switch (bundle.getInt("ProfileTab")) {
				case TAB_FAVS:
					mDisplayTab = TAB_FAVS;
					break;
				case TAB_FOLLOWERS:
					mDisplayTab = TAB_FOLLOWERS;
					break;
				case TAB_FOLLOWING:
					mDisplayTab = TAB_FOLLOWING;
					break;
				case TAB_STYLES:
				default:
					mDisplayTab = TAB_STYLES;
					break;
				}
			}	
		}
	}

	private void initViews() {
		mContainerLL = (LinearLayout) getView().findViewById(R.id.root);
		mProfileNameTV = (TextView) getView().findViewById(R.id.profile_username);
		mProfileOutfitCountTV = (TextView) getView().findViewById(R.id.profile_userinfo_outfitcount_number);
		mProfileFriendCountTV = (TextView) getView().findViewById(R.id.profile_userinfo_friends_count);
		mProfileFavCountTV = (TextView) getView().findViewById(R.id.profile_userinfo_favcount_number);
		mProfileCountryTV = (TextView) getView().findViewById(R.id.profile_userinfo_country_countryname);
		mProfileImageWIV = (RoundedImageView) getView().findViewById(R.id.profile_userinfo_profilethumb);
		mProfileFollowingCountTV = (TextView) getView().findViewById(R.id.profile_userinfo_followings_count);
		mTabStylesRL = (RelativeLayout) getView().findViewById(R.id.tab_styles);
		mTabFavsRL = (RelativeLayout) getView().findViewById(R.id.tab_fav);
		mTabFollowersRL = (RelativeLayout) getView().findViewById(R.id.tab_friends);
		mTabFollowingRL = (RelativeLayout) getView().findViewById(R.id.tab_followings);
		mTabStylesDeviderIV = (ImageView) getView().findViewById(R.id.tab_styles_devider);
		mTabFavsDeviderIV = (ImageView) getView().findViewById(R.id.tab_favs_devider);
		mTabFriendsDeviderIV = (ImageView) getView().findViewById(R.id.tab_friends_devider);
		mTabFollowingDeviderIV = (ImageView) getView().findViewById(R.id.tab_followings_devider);
		mViewFlipper = (ViewFlipper) getView().findViewById(R.id.flipper);
		mStylesGV = (PullToRefreshGridView) getView().findViewById(R.id.view1);
		mFavsGV = (PullToRefreshGridView) getView().findViewById(R.id.view2);
		mFollowersGV = (PullToRefreshGridView) getView().findViewById(R.id.view3);
		mFollowingGV = (PullToRefreshGridView) getView().findViewById(R.id.view4);
		mFollowButton = (FollowUserButton) getView().findViewById(R.id.user_follow);
		mEditProfilePicture = (ImageView) getView().findViewById(R.id.editPictureIV);
		// The edit-picture icon appears only on the own profile, matching the avatar click
		// listener that initViewListeners adds in the same case.
		if(FFXStreetStyleApp.getUser_2().equals(mUser) && mEditProfilePicture != null) mEditProfilePicture.setVisibility(View.VISIBLE);
		
		
		if(mProfileImageWIV != null) mProfileImageWIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
	}

	/**
	 * The profile owner never sees a follow button on their own page. For other users, the button
	 * is set up with the user that was just shown.
	 */
	private void initFollowButton(User user) {
		if(mFollowButton != null && mUser != null){
			if(FFXStreetStyleApp.getUser_2().equals(user)){
				mFollowButton.setVisibility(View.GONE);
			} else {
				mFollowButton.init(user);
			}	
		}
	}

	private void initViewListeners() {
		// Changing the avatar by tap and reloading the profile by long press are both limited to
		// the own profile.
		if(FFXStreetStyleApp.getUser_2().equals(mUser) && mProfileImageWIV != null){
			mProfileImageWIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog is created on first use and reused until it is cancelled, since
					// the cancel listener sets the field back to null.
					if(mImageChooserDialog == null){
						mImageChooserDialog = new ImageChooserDialog(getActivity(), new ImageChooserDialog.ImageChooseListener() {
							
							@Override
							public void onImageSelected(Uri imageUri, Bitmap bitmap) {
								if(bitmap != null){
									if(mProfileImageWIV != null) mProfileImageWIV.setImageBitmap(bitmap);
									// The displayed bitmap stays in the view while a copy is
									// uploaded. The upload's after() recycles the bitmap it
									// received, so sending the original would recycle the one on
									// screen.
									uploadProfilePicture(bitmap.copy(Bitmap.Config.ARGB_8888, false));
									if(mImageChooserDialog != null) mImageChooserDialog.cancel();
								}
							}
						},true);
						// Clearing the field on cancel forces the next tap to build a new dialog.
						mImageChooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								mImageChooserDialog = null;
							}
						});
					} 
					mImageChooserDialog.show();
				}
				
			});
			
			mProfileImageWIV.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Stopping first lets a long press restart the fetch even when an earlier run
					// is still in progress.
					getUserDetailsTask.stop();
					getUserDetailsTask.start();
					return true;
				}
			});
		}
		if(mTabStylesRL != null) mTabStylesRL.setOnClickListener(new TabClickListener(TAB_STYLES));
		if(mStylesGV != null) {
			mStylesGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping an outfit the adapter lists as deleted does nothing.
					if (mUserStylesGVAdapter != null && !mUserStylesGVAdapter.getDeletedOutfitList().contains(mUserStylesGVAdapter.getItem(position))) {
						final Gallery gallery = Jump.intoGallery(mUserStylesGVAdapter.getQueryStringWithoutOffset(), mUserStylesGVAdapter.getOutfits(),mUserStylesGVAdapter.getTotalResultsAvailable(),mUserStylesGVAdapter.getSponsoredOutfitCount(), position, null, StringHelper.getProfileOutfitsTitle(mUserStylesGVAdapter.getItem(position).getUser().getName()),null);
						// The reset clears a scroll target left by an earlier gallery session
						// before the new one reports positions.
						mMoveToOutfitPosition = null;
						// The gallery reports back as the user pages: position changes mark
						// outfits as visited and store the scroll target, while content changes
						// replace the adapter's outfits.
						gallery.setOnViewPagerPositionListener(new Gallery.OnViewPagerPositionListener() {
							
							@Override
							public void onPositionChange(Integer position) {
								if(position != null){
									if(mUserStylesGVAdapter != null) mUserStylesGVAdapter.setPositionVisited(position);
									mMoveToOutfitPosition = position;
								}
							}

							@Override
							public void onContentChange(ArrayList<Outfit> currentOutfits) {
								// The outfits are copied into a new list so that the adapter does
								// not share the gallery's list object.
								if(currentOutfits != null && mUserStylesGVAdapter != null){
									ArrayList<Outfit> outfits = new ArrayList<Outfit>();
									outfits.addAll(currentOutfits);
									mUserStylesGVAdapter.setOutfits(outfits);
									mUserStylesGVAdapter.notifyDataSetChanged();
								}
							}
						});
					}
				}

			});
			// On refresh the count shows 0 until the new total arrives; if the adapter was torn
			// down, it is rebuilt without the loading dialog and then loaded.
			mStylesGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					setStyleCount(0);
					if(mUserStylesGVAdapter != null){
						mUserStylesGVAdapter.clear(true);
						mUserStylesGVAdapter.load();
					} else {
						initStyles(false);
						mUserStylesGVAdapter.load();
					}
				}

			});
		}
		if(mTabFavsRL != null) mTabFavsRL.setOnClickListener(new TabClickListener(TAB_FAVS));
		if(mFavsGV != null)
		{
			mFavsGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mUserFavsGVAdapter != null && mUserFavsGVAdapter.getItem(position) != null) {
						// Preview outfits are looked up by the tapped collection's filter string,
						// and the same filter, as a map, builds the query for the overview screen.
						ArrayList<Outfit> outfits = mUserFavsGVAdapter.getPreviewImages().get(mUserFavsGVAdapter.getItem(position).getFilter().toString()); 
						Jump.intoOutfitOverview(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(mUserFavsGVAdapter.getItem(position).getFilterAsHashmap(), 30, 0, false, null, true),true), outfits, mUserFavsGVAdapter.getItem(position).getNumOutfits(), null, null, null, "/outfits/favs/month", mUserFavsGVAdapter.getItem(position).getName());
					}
				}
			});
			mFavsGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					if(mUserFavsGVAdapter != null){
						mUserFavsGVAdapter.clear();
						mUserFavsGVAdapter.notifyDataSetChanged();
						mUserFavsGVAdapter.load();	
					} else {
						initFavs(false);
						mUserFavsGVAdapter.load();	
					}
				}
			});
		}
		if(mTabFollowersRL != null) mTabFollowersRL.setOnClickListener(new TabClickListener(TAB_FOLLOWERS));
		if(mFollowersGV != null){
			mFollowersGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mFollowersGVAdapter != null) Jump.intoProfile(mFollowersGVAdapter.getItem(position));
				}
			});
			mFollowersGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					// Same refresh pattern as the styles grid: reset the count, then clear and
					// reload, or rebuild and load.
					setFollowerCount(0);
					if(mFollowersGVAdapter != null){
						mFollowersGVAdapter.clear(true);
						mFollowersGVAdapter.load();		
					} else {
						initFollowers(false);
						mFollowersGVAdapter.load();	
					}
				}
			});
		}
		
		if(mTabFollowingRL != null) mTabFollowingRL.setOnClickListener(new TabClickListener(TAB_FOLLOWING));
		if(mFollowingGV != null){
			mFollowingGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mFollowingsGVAdapter != null) Jump.intoProfile(mFollowingsGVAdapter.getItem(position));
				}
			});
			mFollowingGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					setFollowingCount(0);
					if(mFollowingsGVAdapter != null){
						mFollowingsGVAdapter.clear(true);
						mFollowingsGVAdapter.load();		
					} else {
						initFollowings(false);
						mFollowingsGVAdapter.load();	
					}
				}
			});
		}
	}

	/**
	 * Switches the flipper to a fixed tab on click. It also rebuilds that tab's adapter if it was
	 * cleared, reattaches it if the grid lost it, and shows the empty page when the adapter holds
	 * no items.
	 */
	private class TabClickListener implements View.OnClickListener {
		
		int pos = 0;
		
		public TabClickListener(int tabPosition) {
			pos = tabPosition;
		}
		
		@Override
		public void onClick(View v) {
			if(mViewFlipper != null){
				// A click on the tab already shown is ignored, so it neither reloads nor logs
				// another screen view.
				if(mViewFlipper.getDisplayedChild() == pos) return;
			}
			
			// If the switch fails, the switch below still runs on whatever child is currently
			// displayed.
			if(setViewFlipperPosition(pos)) setTabColor(pos);
			
			if(mViewFlipper != null){
				// The branch is chosen by the child actually displayed after the switch, which
				// equals pos when setViewFlipperPosition succeeded.
				switch (mViewFlipper.getDisplayedChild()) {
				case TAB_FOLLOWERS:
					if(mFollowersGVAdapter == null){
						initFollowers(true);	
					} else {
						// The adapter is reattached to the inner grid only when it has none, which
						// avoids resetting the scroll position when the adapter is still attached.
						if(mFollowersGV != null && mFollowersGV.getRefreshableView().getAdapter() == null) mFollowersGV.getRefreshableView().setAdapter(mFollowersGVAdapter);
						if(mFollowersGVAdapter.getCount() == 0) showFollowersNone();
					}
					break;
				case TAB_FOLLOWING:
					if(mFollowingsGVAdapter == null){
						initFollowings(true);	
					} else {
						if(mFollowingGV != null && mFollowingGV.getRefreshableView().getAdapter() == null) mFollowingGV.getRefreshableView().setAdapter(mFollowingsGVAdapter);
						if(mFollowingsGVAdapter.getCount() == 0) showFollowingsNone();
					}
					break;
				case TAB_FAVS:
					if(mUserFavsGVAdapter == null){
						initFavs(true);
					} else {
						if(mFavsGV != null && mFavsGV.getRefreshableView().getAdapter() == null) mFavsGV.getRefreshableView().setAdapter(mUserFavsGVAdapter);
						if(mUserFavsGVAdapter.getCount() == 0) showFavsNone();
					}
					break;
				case TAB_STYLES:
					if(mUserStylesGVAdapter == null){
						initStyles(true);
					} else {
						if(mStylesGV != null && mStylesGV.getRefreshableView().getAdapter() == null) mStylesGV.getRefreshableView().setAdapter(mUserStylesGVAdapter);
						if(mUserStylesGVAdapter.getCount() == 0) showStylesNone();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Switches the flipper and logs a screen view to both analytics trackers, and returns whether
	 * it switched. It requires at least four flipper children and a position no greater than 4;
	 * for example, TAB_FOLLOWING (3) switches, while TAB_FAVS_NONE_ME (5) is refused and returns
	 * false without changing mDisplayTab.
	 */
	private boolean setViewFlipperPosition(int position) {
		boolean tabChangeSuccessful = false;
		if (mViewFlipper != null &&  mViewFlipper.getChildCount() >= 4 && position <= 4) {
			mDisplayTab = position;
			mViewFlipper.setDisplayedChild(position);
			if(mUser != null){
				switch (position) {
				case TAB_FAVS:
					GoogleAnalyticsTasks.trackScreen("/profile/favs/"+mUser.getId(), false);
					INFOnlineTrackingTasks.trackScreen("/profile/favs");
					break;
				case TAB_FOLLOWERS:
					GoogleAnalyticsTasks.trackScreen("/profile/followers/"+mUser.getId(), false);
					INFOnlineTrackingTasks.trackScreen("/profile/followers");
					break;
				case TAB_FOLLOWING:
					GoogleAnalyticsTasks.trackScreen("/profile/following/"+mUser.getId(), false);
					INFOnlineTrackingTasks.trackScreen("/profile/following");

					break;
				case TAB_STYLES:
					GoogleAnalyticsTasks.trackScreen("/profile/outfits/"+mUser.getId(), false);
					INFOnlineTrackingTasks.trackScreen("/profile/outfits");
					break;
				default:
					break;
				}
			}
			tabChangeSuccessful = true;
		}
		return tabChangeSuccessful;
	}

	/**
	 * Highlights the divider under the chosen tab and clears the other three. It does nothing if
	 * any divider is missing or if tabID is not one of the four list tabs.
	 */
	private void setTabColor(int tabID) {
		if(mTabStylesDeviderIV == null || mTabFavsDeviderIV == null || mTabFriendsDeviderIV == null || mTabFollowingDeviderIV == null) return;
		switch (tabID) {
		case TAB_FAVS:
			mTabStylesDeviderIV.setImageResource(android.R.color.transparent);
			mTabFavsDeviderIV.setImageResource(R.color.holo_blue_light);
			mTabFriendsDeviderIV.setImageResource(android.R.color.transparent);
			mTabFollowingDeviderIV.setImageResource(android.R.color.transparent);
			break;
		case TAB_FOLLOWERS:
			mTabStylesDeviderIV.setImageResource(android.R.color.transparent);
			mTabFavsDeviderIV.setImageResource(android.R.color.transparent);
			mTabFriendsDeviderIV.setImageResource(R.color.holo_blue_light);
			mTabFollowingDeviderIV.setImageResource(android.R.color.transparent);
			break;
		case TAB_FOLLOWING:
			mTabStylesDeviderIV.setImageResource(android.R.color.transparent);
			mTabFavsDeviderIV.setImageResource(android.R.color.transparent);
			mTabFriendsDeviderIV.setImageResource(android.R.color.transparent);
			mTabFollowingDeviderIV.setImageResource(android.R.color.holo_blue_light);
			break;
		case TAB_STYLES:
			mTabStylesDeviderIV.setImageResource(R.color.holo_blue_light);
			mTabFavsDeviderIV.setImageResource(android.R.color.transparent);
			mTabFriendsDeviderIV.setImageResource(android.R.color.transparent);
			mTabFollowingDeviderIV.setImageResource(android.R.color.transparent);
			break;
		default:
			break;
		}
	}

	/**
	 * The count setters ignore calls made before initViews or after cleanUp has set the views to
	 * null.
	 */
	private void setStyleCount(int count) {
		if (mProfileOutfitCountTV != null) mProfileOutfitCountTV.setText(count+"");
	}
	
	private void setFavCount(int count) {
		if (mProfileFavCountTV != null) mProfileFavCountTV.setText(count + "");
	}

	private void setFollowerCount(int count) {
		if (mProfileFriendCountTV != null) mProfileFriendCountTV.setText(count + "");
	}
	
	private void setFollowingCount(int count) {
		if (mProfileFollowingCountTV != null) mProfileFollowingCountTV.setText(count + "");
	}

	private void setProfileName(String name) {
		if(mProfileNameTV != null && name != null) mProfileNameTV.setText(name);
	}

	/**
	 * Shows "city / country" with whichever part is present; the country name comes from the
	 * two-letter code, shown in the device language. For example, city "Paris" with code "FR" on
	 * an English device shows "Paris / France", and the tap below searches users with
	 * "country_code:FR:city:Paris".
	 */
	private void setLocation(String usersCity, String usersCountry) {
		if(mProfileCountryTV != null){
			final String city = usersCity;
			final String countryCode = usersCountry;
			String country = null;
			
			if (!StringHelper.isNullOrEmpty(countryCode)) {
				// The language argument does not affect getDisplayCountry; only the country code
				// and the default locale decide the text shown.
				Locale l = new Locale("en", countryCode);
				country = l.getDisplayCountry(Locale.getDefault());
			}
	
			String displayText = "";
			if (!StringHelper.isNullOrEmpty(city) && !StringHelper.isNullOrEmpty(country)) {
				displayText = city + " / " + country;
			} else if (!StringHelper.isNullOrEmpty(city)) {
				displayText = city;
			} else if (!StringHelper.isNullOrEmpty(country)) {
				displayText = country;
			}
			
			mProfileCountryTV.setText(displayText);
			mProfileCountryTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					// A city without a country code adds no search string, so the search opens
					// with only the user search type set.
					if(!StringHelper.isNullOrEmpty(city) && !StringHelper.isNullOrEmpty(countryCode)){
						args.putString("SEARCH_STRING", "country_code:"+countryCode+":city:"+city);
					} else if(!StringHelper.isNullOrEmpty(countryCode)){
						args.putString("SEARCH_STRING", "country_code:"+countryCode);
					}
					args.putString("SearchType", "SearchTypeUser");
					Jump.intoSearch(args);
				}
			});
		}
	}

	/**
	 * Loads the given avatar URL, or a fixed default image when the URL is empty, and sets the
	 * bitmap in the callback instead of binding the view directly.
	 */
	private void setProfileImage(String url) {
		if(mProfileImageWIV != null){
			String imageUrl = "http://media.example/profiles/thumb_default.jpg";
			if(!StringHelper.isNullOrEmpty(url)) imageUrl = url;
			UrlImageViewHelper.loadUrlDrawable(getActivity(), imageUrl, 600000L, new UrlImageViewCallback() {
				
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					// The view is checked again inside the callback because it may arrive after
					// cleanUp has set the field to null.
					if(mProfileImageWIV != null && loadedBitmap != null){
						mProfileImageWIV.setImageBitmap(loadedBitmap);
					}
				}
			});
		}
	}

	/**
	 * Fills every header field and the follow button from one user; it is called with mUser on
	 * setup and after the detail fetch.
	 */
	private void updateUserDetails(User user) {
		if (user != null) {
			// The action bar title shows the user's name only for other users' profiles.
			if(!user.equals(FFXStreetStyleApp.getUser_2())  && getActivity() != null && getActivity().getActionBar() != null) getActivity().getActionBar().setTitle(StringHelper.getProfileUserTitle(user.getName()));
			setProfileName(user.getName());
			setStyleCount(user.getNumOutfits());
			setFavCount(user.getNumFavs());
			setFollowingCount(user.getNumFollowing());
			setFollowerCount(user.getNumFollowers());
			setLocation(user.getCity(), user.getCountry());
			setProfileImage(user.getImagePreviewURL());
			initFollowButton(user);
		}
	}


	// === Menu Management =====================================================================================================

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Every menu item is reported as handled here, so no item selected on this screen reaches
	 * other handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Shows the empty followers page. Other users get a message with their name and no further
	 * setup; the own profile gets a refresh icon that returns to the list and reloads.
	 */
	private void showFollowersNone() {
		setFollowerCount(0);
		if (mViewFlipper != null) {
			// When the flipper is missing, neither page is shown, but the own-profile refresh
			// listener is still wired below.
			if(!mUser.equals(FFXStreetStyleApp.getUser_2())){
				mViewFlipper.setDisplayedChild(TAB_FOLLOWERS_NONE_OTHERS);
				TextView infoTV = (TextView) getView().findViewById(R.id.no_followers_other_tv);
				if(infoTV != null) infoTV.setText(getResources().getString(R.string.no_followers_info, mUser.getName()));
				return;
			} else {
				mViewFlipper.setDisplayedChild(TAB_FOLLOWERS_NONE_ME);
			}
		}
		ImageView refreshIV = (ImageView) getView().findViewById(R.id.refresh_followers_iv);
		
		if(refreshIV != null){
			refreshIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The list page is restored before reloading, so results appear in the grid
					// and a new zero total can switch back again.
					if(mViewFlipper != null) mViewFlipper.setDisplayedChild(TAB_FOLLOWERS);
					if(mFollowersGVAdapter != null){
						mFollowersGVAdapter.clear(true);
						FFXDialogs.startLoadingDialog(getActivity());
						mFollowersGVAdapter.load();	
					} else {
						initFollowers(true);
					}
				}
			});
		}
	}
	
	/**
	 * Same pattern as showFollowersNone. The own-profile page adds buttons that open discovery and
	 * friend finding, each logged as a profile action tagged with whether this is the own profile.
	 */
	private void showFollowingsNone() {
		setFollowingCount(0);
		if (mViewFlipper != null) {
			if(!mUser.equals(FFXStreetStyleApp.getUser_2())){
				mViewFlipper.setDisplayedChild(TAB_FOLLOWINGS_NONE_OTHERS);
				TextView infoTV = (TextView) getView().findViewById(R.id.no_followings_other_tv);
				if(infoTV != null) infoTV.setText(getResources().getString(R.string.no_followings_info, mUser.getName()));
				return;
			} else {
				mViewFlipper.setDisplayedChild(TAB_FOLLOWINGS_NONE_ME);
			}
		}
		Button discoverBlogger = (Button) getView().findViewById(R.id.discover_blogger_btn);
		Button findFriends = (Button) getView().findViewById(R.id.find_friends_btn);
		ImageView refreshIV = (ImageView) getView().findViewById(R.id.refresh_following_iv);
		
		if(discoverBlogger != null){
			discoverBlogger.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GoogleAnalyticsTasks.trackProfileActions("DiscoverBlogger", "myprofile_"+FFXStreetStyleApp.getUser_2().equals(mUser));
					Jump.intoDiscover(null);
				}
			});
		}
		
		if(findFriends != null){
			findFriends.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GoogleAnalyticsTasks.trackProfileActions("FindFriends", "myprofile_"+FFXStreetStyleApp.getUser_2().equals(mUser));
					Jump.intoFriendFinder(null);
				}
			});
		}
		
		if(refreshIV != null){
			refreshIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mViewFlipper != null) mViewFlipper.setDisplayedChild(TAB_FOLLOWING);
					if(mFollowingsGVAdapter != null){
						mFollowingsGVAdapter.clear(true);
						FFXDialogs.startLoadingDialog(getActivity());
						mFollowingsGVAdapter.load();	
					} else {
						initFollowings(true);
					}
				}
			});
		}
	}
	

	/**
	 * Empty favourites page. The own-profile version offers top outfits and outfits of the day,
	 * each opening an outfit overview built from its own query string and analytics screen name.
	 */
	private void showFavsNone() {
		setFavCount(0);
		if (mViewFlipper != null) {
			if(!mUser.equals(FFXStreetStyleApp.getUser_2())){
				mViewFlipper.setDisplayedChild(TAB_FAVS_NONE_OTHERS);
				TextView infoTV = (TextView) getView().findViewById(R.id.no_favs_other_tv);
				if(infoTV != null) infoTV.setText(getResources().getString(R.string.no_favs_info, mUser.getName()));
				return;
			} else {
				mViewFlipper.setDisplayedChild(TAB_FAVS_NONE_ME);
			}
		}
		Button topOutfitsBtn = (Button) getView().findViewById(R.id.top_outfits_btn);
		Button outfitsOfTheDayBtn = (Button) getView().findViewById(R.id.outfits_of_the_day_btn);
		ImageView refreshIV = (ImageView) getView().findViewById(R.id.refresh_favs_iv);
		
		if(topOutfitsBtn != null){
			topOutfitsBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GoogleAnalyticsTasks.trackProfileActions("TopOutfits", "myprofile_"+FFXStreetStyleApp.getUser_2().equals(mUser));
					Bundle args = new Bundle();
					// The argument 3 is passed to the helper as-is to build the top-outfits query.
					args.putString("queryStringWithoutOffset", FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(3));
					args.putString("GAGalleryScreenName", "/outfits/top/day");
					Jump.intoOutfitOverview(args, getResources().getString(R.string.popupmenu_topoutfits));
				}
			});
		}
		
		if(outfitsOfTheDayBtn != null){
			outfitsOfTheDayBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GoogleAnalyticsTasks.trackProfileActions("OutfitsOfTheDay", "myprofile_"+FFXStreetStyleApp.getUser_2().equals(mUser));

					HashMap<String, String> ootdFilter = new HashMap<String, String>();
					ootdFilter.put("tags", "the outfit of the day");

					Bundle args = new Bundle();
					args.putString("queryStringWithoutOffset", FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(ootdFilter, 30, 0, false, null,true),true));
					args.putString("GAGalleryScreenName", "/outfits/ootd");
					Jump.intoOutfitOverview(args, getResources().getString(R.string.outfits_of_the_day));
				}
			});
		}
		
		if(refreshIV != null){
			refreshIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mViewFlipper != null) mViewFlipper.setDisplayedChild(TAB_FAVS);
					if(mUserFavsGVAdapter != null){
						mUserFavsGVAdapter.clear();
						mUserFavsGVAdapter.notifyDataSetChanged();
						FFXDialogs.startLoadingDialog(getActivity());
						mUserFavsGVAdapter.load();	
					} else {
						initFavs(true);
					}
				}
			});
		}
	}

	/**
	 * Empty styles page. The own-profile version offers an upload button, which picks an image and
	 * hands its URI to the upload screen.
	 */
	private void showStylesNone() {
		setStyleCount(0);
		if (mViewFlipper != null) {
			if(!mUser.equals(FFXStreetStyleApp.getUser_2())){
				mViewFlipper.setDisplayedChild(TAB_STYLES_NONE_OTHERS);
				TextView infoTV = (TextView) getView().findViewById(R.id.no_styles_other_tv);
				if(infoTV != null) infoTV.setText(getResources().getString(R.string.no_outfits_info, mUser.getName()));
				return;
			} else {
				mViewFlipper.setDisplayedChild(TAB_STYLES_NONE_ME);
			}
		}
		Button uploadOutfitBtn = (Button) getView().findViewById(R.id.upload_outfit_btn);
		ImageView refreshIV = (ImageView) getView().findViewById(R.id.refresh_outfits_iv);
		
		if(uploadOutfitBtn != null){
			uploadOutfitBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GoogleAnalyticsTasks.trackProfileActions("UploadOutfit", "myprofile_"+FFXStreetStyleApp.getUser_2().equals(mUser));

					// This creates a new chooser on every tap, replacing any earlier one in the
					// shared field; the false flag differs from the avatar picker's true.
					mImageChooserDialog = new ImageChooserDialog(getActivity(),new ImageChooserDialog.ImageChooseListener() {
						
						@Override
						public void onImageSelected(Uri imageUri, Bitmap bitmap) {
							if(bitmap != null){
								boolean isInvalid = false;
								try {
									// Images narrower or shorter than 400 px are rejected: for
									// example, 800×300 fails the height check, shows the toast,
									// and the upload screen is not opened.
									if(bitmap.getWidth() < 400 || bitmap.getHeight() < 400){
										isInvalid = true;
										Toast.makeText(getActivity(), R.string.selected_picture_is_invalid, Toast.LENGTH_LONG).show();
									}
									// The bitmap is used only for the size check and is recycled
									// afterwards; the upload screen receives the URI, not the
									// bitmap.
									bitmap.recycle();
								} catch (Exception e) {/*NOP*/}
								if(isInvalid) return;
							}
							// With no bitmap but a URI, the check is skipped and the upload screen
							// opens directly.
							if(imageUri != null){
								if(mImageChooserDialog != null) mImageChooserDialog.cancel();
								Bundle args = new Bundle();
								args.putString("ImageUri", imageUri.toString());
								Jump.intoUploadOutfit(args);
							}
						}
					},false);
					mImageChooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							mImageChooserDialog = null;
							
						}
					});
					if(mImageChooserDialog != null) mImageChooserDialog.show();
				}
			});
		}
		
		if(refreshIV != null){
			refreshIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mViewFlipper != null) mViewFlipper.setDisplayedChild(TAB_STYLES);
					if(mUserStylesGVAdapter != null){
						mUserStylesGVAdapter.clear(true);
						FFXDialogs.startLoadingDialog(getActivity());
						mUserStylesGVAdapter.load();	
					} else {
						initStyles(true);
					}
				}
			});
		}
	}

	/**
	 * Uploads the given bitmap as the new avatar on a background request and updates the
	 * getUser_2() user from the server response.
	 */
	private void uploadProfilePicture(final Bitmap bitmap) {
		FFXAsyncRequest uploadProfilePicRequest = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
			
			@Override
			public void onResult(JSONObject result) {
				// Updating the getUser_2() user from the response can notify the listener
				// registered in initUserDataChangedListener, which refreshes this header.
				FFXStreetStyleApp.getUser_2().create(result);
				GoogleAnalyticsTasks.trackUploadProfilePicture(true);
				if(getActivity() != null) Toast.makeText(getActivity(), getResources().getString(R.string.upload_profile_pic_success), Toast.LENGTH_SHORT).show();		
			}
			
			@Override
			public void onError(ApiError error) {
				// On failure, the avatar goes back to the image at the stored URL, replacing the
				// bitmap shown optimistically on selection.
				if(getActivity() != null) Toast.makeText(getActivity(), getResources().getString(R.string.upload_profile_pic_failed), Toast.LENGTH_SHORT).show();
				setProfileImage(FFXStreetStyleApp.getUser_2().getImagePreviewURL());
				GoogleAnalyticsTasks.trackUploadProfilePicture(false);
			}
			
			@Override
			public void before() {
				
			}
			
			@Override
			public JSONObject doInBackground() {
				JSONObject result = null;
				if(bitmap != null)
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try {
						// The bitmap is sent as JPEG at quality 75. If it is null or an
						// IOException is thrown, the result stays null.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
						result = FFXApiRequests.uploadProfilePicture(bos.toByteArray(), null);
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return result;
			}

			@Override
			public void after() {
				// The bitmap is recycled after the request whatever the outcome, which is why the
				// caller passes a copy.
				try {
					if(bitmap != null)bitmap.recycle();
				} catch (Exception e) {/*NOP*/}
				
			}
		});
		uploadProfilePicRequest.start();
	}

	/**
	 * Logs the current tab's screen again on return, and scrolls the styles grid to the last
	 * outfit viewed in the gallery.
	 */
	@Override
	public void onBecomeVisibleFromBackstack() {
		super.onBecomeVisibleFromBackstack();
		if(mViewFlipper != null){
			switch (mViewFlipper.getDisplayedChild()) {
				case TAB_FAVS:
					GoogleAnalyticsTasks.trackScreen("/profile/favs/"+mUser.getId(), false);
					INFOnlineTrackingTasks.trackScreen("/profile/favs");
					break;
				case TAB_FOLLOWERS:
					GoogleAnalyticsTasks.trackScreen("/profile/followers/"+mUser.getId(), false);
					INFOnlineTrackingTasks.trackScreen("/profile/followers");
					break;
				case TAB_FOLLOWING:
					GoogleAnalyticsTasks.trackScreen("/profile/following/"+mUser.getId(), false);
					INFOnlineTrackingTasks.trackScreen("/profile/following");
					break;
				case TAB_STYLES:
					GoogleAnalyticsTasks.trackScreen("/profile/outfits/"+mUser.getId(), false);
					INFOnlineTrackingTasks.trackScreen("/profile/outfits");
					break;
				default:
					break;
			}
		}
		// requestFocusFromTouch comes first so that setSelection moves the grid, which it may not
		// do while the grid is in touch mode.
		if(mStylesGV != null && mMoveToOutfitPosition != null){
			mStylesGV.requestFocusFromTouch();
			mStylesGV.getRefreshableView().setSelection(mMoveToOutfitPosition);
		} 
	}

	/**
	 * When a follow state changes elsewhere, the followers and followings grids that show that
	 * user are redrawn if they are hidden or not on screen. The follow button is reset when the
	 * changed user is this profile's user.
	 */
	@Override
	public void onFollowUser(User user, boolean follow) {
		super.onFollowUser(user, follow);
		if (mViewFlipper != null && (!isVisible() || mViewFlipper.getDisplayedChild() != TAB_FOLLOWERS) && user != null ) {
			if(mFollowersGVAdapter != null && mFollowersGVAdapter.contains(user)) mFollowersGVAdapter.notifyDataSetChanged();
		}
		if (mViewFlipper != null && (!isVisible() || mViewFlipper.getDisplayedChild() != TAB_FOLLOWING) && user != null ) {
			if(mFollowingsGVAdapter != null && mFollowingsGVAdapter.contains(user)) mFollowingsGVAdapter.notifyDataSetChanged();
		}
		
		if(user != null && mUser != null && user.equals(mUser) && mFollowButton != null) mFollowButton.init(user);
	}

	@Override
	public void onOutfitFav(Outfit outfit, boolean isFav) {
		super.onOutfitFav(outfit, isFav);
		// Only a hidden styles grid that contains the outfit is redrawn.
		if(!isVisible() && outfit != null && mUserStylesGVAdapter != null && mUserStylesGVAdapter.getOutfits() != null && mUserStylesGVAdapter.getOutfits().contains(outfit)){
			mUserStylesGVAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public String getFragmentIdentifier() {
		String identifier = null; 
		// The identifier is the class name plus the user id, for example
		// "net.draveza.fragments.Profile42". When the arguments hold only a "user" id,
		// getUser returns null and the fragment tag is used instead.
		User user = getUser(getArguments());
		if(user != null){
			if(user.getId() != null){
				identifier = user.getId()+"";
			} else {
				// This branch runs when the "ObjectUser" JSON has no id: getUserId then uses the
				// "user" int if present. Otherwise the identifier becomes the text "null", and
				// getTag() is not used.
				identifier = getUserId(getArguments())+"";
			}
		}
		if(identifier == null) identifier = getTag();
		return getClass().getName()+identifier;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	
}

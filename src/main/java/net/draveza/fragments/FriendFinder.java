/*
 * Shows a two-page friend finder: a ViewFlipper holds a pull-to-refresh grid of suggested users
 * and a grid of Facebook friends who also use the app, and two tab layouts switch pages while
 * their divider images mark the active one. When the activity is created, the views are looked up,
 * listeners are attached, the suggestions page is shown and its adapter is built and loaded. The
 * Facebook adapter is built only after the Facebook tab's connection check succeeds or the login
 * button's connect flow succeeds. Follow events repaint grids that contain the followed user, and
 * teardown clears both adapters and drops the view references.
 */
package net.draveza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import net.draveza.helper.FacebookHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.User;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;
import net.draveza.views.Views;

import org.json.JSONArray;

/**
 * Views are found once in initViews, while adapters are created on demand. Both adapters are null
 * until their page is first set up and become null again after onDetach or onDestroy, so every
 * listener checks them before use.
 */
public class FriendFinder extends BaseFragment {
    /* Const */
    private final static int TAB_SUGGESTIONS = 0;
    /**
     * These are ViewFlipper child indices passed to setDisplayedChild. setViewFlipperPosition and
     * onBecomeVisibleFromBackstack map them to tab styling and analytics screen names.
     */
    private final static int TAB_FACEOOK_FRIENDS = 1;
    /* Views */
    private LinearLayout mContainerLL;
    private ViewFlipper mViewFlipper;
    private PullToRefreshGridView mSuggestedUsersGridView;
    private PullToRefreshGridView mFacebookFriendsGV;
    private Button mFacebookLoginBtn;
    private TextView mFacebookFriendCount;
    private RelativeLayout mTabFriendsSuggestionsRL;
    /**
     * initViews sets this to null when Facebook is disabled, so no click listener is attached to
     * the Facebook tab.
     */
    private RelativeLayout mTabFriendsFacebookRL;
    private ImageView mTabFriendsSuggestionsDeviderIV;
    private ImageView mTabFriendsFacebookDeviderIV;
    /* Objects  */
    private UserAdapter mSuggestedUserGridViewAdapter;
    private UserAdapter mFacebookFriendsAdapter;
    /**
     * Created lazily by whichever runs first, the login button or the Facebook tab check, and then
     * shared by both.
     */
    private FacebookHelper mFacebookHelper;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_friend_finder, container, false);
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes, but onActivityCreated
        // still runs each time, so initSuggestedUsers(true) replaces the suggestions adapter and
        // reloads it.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first, because the listener setup and setViewFlipperPosition only act
        // on view fields that are non-null. getView() works here because onCreateView has already
        // returned the inflated layout.
        initViews();
        initViewListeners();
        setViewFlipperPosition(TAB_SUGGESTIONS);
        // Passing true builds the suggestions adapter, opens the loading dialog and starts the
        // first load.
        initSuggestedUsers(true);
    }

    /**
     * Set position of the ViewFlipper and change the Tab.
     *
     * @param position integer with the position
     * @see ViewFlipper
     * @see #TAB_SUGGESTIONS
     * @see #TAB_FACEOOK_FRIENDS
     */
    private void setViewFlipperPosition(int position) {
        if (mViewFlipper != null) {
            // A position outside 0 to getChildCount() leaves the displayed page unchanged, but the
            // dividers and analytics below still update. For example, position 5 skips the flip
            // and falls through to the default branch, which styles the suggestions tab.
            if (position >= 0 && position <= mViewFlipper.getChildCount()) {
                mViewFlipper.setDisplayedChild(position);
            }

            if (mTabFriendsSuggestionsDeviderIV != null && mTabFriendsFacebookDeviderIV != null) {
                // The active tab's divider gets the holo blue light colour and the other divider
                // becomes transparent. Any value other than the two tab constants is treated as
                // the suggestions tab.
                switch (position) {
                    case TAB_SUGGESTIONS:
                        // change Tab
                        mTabFriendsSuggestionsDeviderIV.setImageResource(R.color.holo_blue_light);
                        mTabFriendsFacebookDeviderIV.setImageResource(android.R.color.transparent);
                        // analytics
                        GoogleAnalyticsTasks.trackScreen("/friendfinder/suggestions", true);
                        break;

                    case TAB_FACEOOK_FRIENDS:
                        // change Tab
                        mTabFriendsSuggestionsDeviderIV.setImageResource(android.R.color.transparent);
                        mTabFriendsFacebookDeviderIV.setImageResource(R.color.holo_blue_light);
                        // analytics
                        GoogleAnalyticsTasks.trackScreen("/friendfinder/facebook", true);
                        break;

                    default:
                        // change Tab
                        mTabFriendsSuggestionsDeviderIV.setImageResource(R.color.holo_blue_light);
                        mTabFriendsFacebookDeviderIV.setImageResource(android.R.color.transparent);
                        // analytics
                        GoogleAnalyticsTasks.trackScreen("/friendfinder/suggestions", true);
                        break;
                }
            }
        }
    }

    /**
     * Initialise all views.
     *
     * @see #getView()
     */
    private void initViews() {
        // Each lookup is cast to the expected widget type. A missing id gives null, which the
        // later null checks tolerate.
        mContainerLL = (LinearLayout) getView().findViewById(R.id.root_ll);
        mViewFlipper = (ViewFlipper) getView().findViewById(R.id.flipper);
        mSuggestedUsersGridView = (PullToRefreshGridView) getView().findViewById(R.id.view1);
        mFacebookFriendsGV = (PullToRefreshGridView) getView().findViewById(R.id.listview_facebook_friends);
        mFacebookLoginBtn = (Button) getView().findViewById(R.id.button_login_facebook);
        mFacebookFriendCount = (TextView) getView().findViewById(R.id.textview_facebook_friend_count);
        mTabFriendsSuggestionsRL = (RelativeLayout) getView().findViewById(R.id.tabFriendsSuggestionsRL);
        mTabFriendsFacebookRL = (RelativeLayout) getView().findViewById(R.id.tabFriendsFacebookRL);
        mTabFriendsSuggestionsDeviderIV = (ImageView) getView().findViewById(R.id.tabFriendsSuggestionsDeviderIV);
        mTabFriendsFacebookDeviderIV = (ImageView) getView().findViewById(R.id.tabFriendsFacebookDeviderIV);

        // if no facebook is available, hide elements
        if (!FFXStreetStyleApp.isFacebookEnabled() && mTabFriendsFacebookRL != null) {
            mTabFriendsFacebookRL.setVisibility(View.GONE);
            mTabFriendsFacebookRL = null;
        }
    }

    private void initViewListeners() {
        if (mSuggestedUsersGridView != null) {
            // The tapped grid position selects the user in the adapter, and that user's profile is
            // opened. Nothing happens while the adapter is null.
            mSuggestedUsersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mSuggestedUserGridViewAdapter != null) {
                        // open profile of user
                        Jump.intoProfile(mSuggestedUserGridViewAdapter.getItem(position));
                    }
                }
            });
            // A pull either clears and reloads the existing adapter or, if onDetach or onDestroy
            // has nulled it, rebuilds it without the initial load and then loads it. In both cases
            // only the pull indicator shows progress, not the loading dialog.
            mSuggestedUsersGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
                @Override
                public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
                    if (mSuggestedUserGridViewAdapter != null) {
                        mSuggestedUserGridViewAdapter.clear(true);
                        mSuggestedUserGridViewAdapter.load();
                    } else {
                        // initSuggestedUsers assigns the field before returning, so the load() on
                        // the next line acts on the new adapter.
                        initSuggestedUsers(false);
                        mSuggestedUserGridViewAdapter.load();
                    }
                }
            });
        }

        if (mFacebookFriendsGV != null) {
            mFacebookFriendsGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mFacebookFriendsAdapter != null) {
                        // open profile of user
                        Jump.intoProfile(mFacebookFriendsAdapter.getItem(position));
                    }
                }
            });
            // Same refresh pattern as the suggestions grid: reuse and reload the adapter when it
            // exists, otherwise rebuild it without the dialog and load it.
            mFacebookFriendsGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
                @Override
                public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
                    if (mFacebookFriendsAdapter != null) {
                        mFacebookFriendsAdapter.clear(true);
                        mFacebookFriendsAdapter.load();
                    } else {
                        initFacebookFriendsAdapter(false);
                        mFacebookFriendsAdapter.load();
                    }
                }
            });
        }

        // if user not log into facebook, show option to log in
        if (mFacebookLoginBtn != null) {
            // initFacebookFriends makes this button visible after a failed connection check. A
            // successful connect builds the friends adapter and loads it with the loading dialog.
            mFacebookLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // initialise FacebookHelper
                    if (mFacebookHelper == null) {
                        mFacebookHelper = new FacebookHelper();
                    }
                    // connect Facebook with DraveZa
                    mFacebookHelper.connectFacebookWithDraveza(getActivity(), new FacebookHelper.ResultListener() {
                        @Override
                        public void onSuccess() {
                            // load facebook friends
                            initFacebookFriendsAdapter(true);
                        }

                        @Override
                        public void onFailed(ApiError error) {
                            // api error code 1102: show the message of the api
                            if (error.getCode() == 1102) {
                                FFXDialogs.showAlert(getActivity(), null, error.getMessage(), false);
                            } else {
                                // show error toast
                                FFXDialogs.showErrorToast(getActivity());
                            }
                        }
                    }, true);
                }
            });
        }

        // Switching to suggestions rebuilds and loads the adapter only if it was cleared, so an
        // existing list and its scroll data stay as they are.
        if (mTabFriendsSuggestionsRL != null) {
            mTabFriendsSuggestionsRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setViewFlipperPosition(TAB_SUGGESTIONS);

                    if (mSuggestedUserGridViewAdapter == null) {
                        initSuggestedUsers(true);
                    }
                }
            });
        }

        // The connection check runs only while no friends adapter exists. Once the adapter is
        // built, later taps just switch the page.
        if (mTabFriendsFacebookRL != null) {
            mTabFriendsFacebookRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setViewFlipperPosition(TAB_FACEOOK_FRIENDS);

                    if (mFacebookFriendsAdapter == null) {
                        initFacebookFriends();
                    }
                }
            });
        }
    }

    /**
     * Set up the GridView for the suggested users.
     *
     * @param loadAfterwards if true, load the data after initialisation
     */
    private void initSuggestedUsers(boolean loadAfterwards) {
        // The adapter starts with no data and gets its items only from load(), which uses the
        // query string set below.
        mSuggestedUserGridViewAdapter = new UserAdapter(getActivity(), (JSONArray) null, 1);
        // The filter asks for verified users whose n_outfits falls in the range from 7 upward. The
        // current user's global gender and location filters are then merged in, and putAll
        // overwrites any key already present.
        HashMap<String, String> filter = new HashMap<>();
        filter.put("verified", "1");
        filter.put("n_outfits", "[7 TO *]");
        filter.putAll(FFXStreetStyleApp.getUser_2().getGlobalGenderFilter());
        filter.putAll(FFXStreetStyleApp.getUser_2().getGlobalLocationFilter());
        // The request is built for 30 users starting at offset 0 and turned into the query string
        // the adapter loads from.
        mSuggestedUserGridViewAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUsers(filter, 30, 0, false, null, true), true));
        // The filter map can be cleared because the query string has already been built from its
        // values.
        filter.clear();

        // Tablets load the larger preview image key, and phones load the thumbnail key.
        if (Device.isTablet()) { //===== if tablet
            mSuggestedUserGridViewAdapter.setImageQuality("imagePreviewURL");
        } else { //===== if smartphone
            mSuggestedUserGridViewAdapter.setImageQuality("imageThumbnailURL");
        }

        // The total count is ignored for suggestions. Each completed load ends the pull-to-refresh
        // indicator, whether the load came from the tab, the first display or a pull.
        mSuggestedUserGridViewAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
            @Override
            public void onTotalResultsSet(int totalResults) {
            }

            @Override
            public void onItemsLoaded(int currentAmount) {
                if (mSuggestedUsersGridView != null) {
                    mSuggestedUsersGridView.onRefreshComplete();
                }
            }
        });

        if (mSuggestedUsersGridView != null) {
            mSuggestedUsersGridView.setAdapter(mSuggestedUserGridViewAdapter);
        }
        // Only callers that pass true show the loading dialog. Refresh paths pass false and rely
        // on the pull indicator.
        if (loadAfterwards) {
            FFXDialogs.startLoadingDialog(getActivity());
            mSuggestedUserGridViewAdapter.load();
        }
    }

    /**
     * Init the Facebook friends list and prompt for
     * logging in, if not logged in.
     */
    private void initFacebookFriends() {
        // initialise FacebookHelper
        if (mFacebookHelper == null) {
            mFacebookHelper = new FacebookHelper();
        }

        // FacebookHelper checks whether the account is already connected to Facebook. On success
        // the friends adapter is built and loaded; on failure the login button is shown and raised
        // above its siblings so it is not hidden behind the grid.
        mFacebookHelper.checkFacebookConnectionToDraveza(new FacebookHelper.ResultListener() {
            @Override
            public void onSuccess() {
                // load facebook friends
                initFacebookFriendsAdapter(true);
            }

            @Override
            public void onFailed(ApiError error) {
                // show button to log into Facebook
                if (mFacebookLoginBtn != null) {
                    mFacebookLoginBtn.setVisibility(View.VISIBLE);
                    mFacebookLoginBtn.bringToFront();
                }
            }
        }, true);
    }

    /**
     * Set up the GridView for the Facebook friends.
     *
     * @param loadAfterwards if true, load the data after initialisation
     */
    private void initFacebookFriendsAdapter(boolean loadAfterwards) {
        // This mirrors initSuggestedUsers, but the request asks for up to 100 Facebook friends who
        // also use the app, starting at offset 0.
        mFacebookFriendsAdapter = new UserAdapter(getActivity(), (JSONArray) null, 1);
        mFacebookFriendsAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getFacebookFriendsWhoHaveAlsoFFX(100, 0, false, null, true), true));

        // Only tablets set an image quality here, so phones keep whatever default UserAdapter
        // uses.
        if (Device.isTablet()) { //===== if tablet
            mFacebookFriendsAdapter.setImageQuality("imagePreviewURL");
        }
        // The listener is attached only when the count TextView exists. Without it, this adapter
        // has no listener, so neither the count nor onRefreshComplete is handled from here.
        if (mFacebookFriendCount != null) {
            mFacebookFriendsAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {
                @Override
                public void onTotalResultsSet(int totalResults) {
                    // set total results
                    mFacebookFriendCount.setText(getActivity().getString(R.string.friendfinder_howmany, "" + totalResults));

                    if (mFacebookFriendCount != null) {
                        mFacebookFriendCount.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onItemsLoaded(int currentAmount) {
                    if (mFacebookFriendsGV != null) {
                        mFacebookFriendsGV.onRefreshComplete();
                    }
                }
            });
        }

        if (mFacebookFriendsGV != null) {
            mFacebookFriendsGV.setAdapter(mFacebookFriendsAdapter);
        }

        if (loadAfterwards) {
            FFXDialogs.startLoadingDialog(getActivity());
            mFacebookFriendsAdapter.load();
        }
    }

    //--------------------FFX STUFF--------------------//

    @Override
    public void onBecomeVisibleFromBackstack() {
        super.onBecomeVisibleFromBackstack();

        // analytics
        if (mViewFlipper != null) {
            // When the fragment returns from the back stack, the page currently shown is reported
            // again, using the same mapping as setViewFlipperPosition.
            switch (mViewFlipper.getDisplayedChild()) {
                case FriendFinder.TAB_SUGGESTIONS:
                    GoogleAnalyticsTasks.trackScreen("/friendfinder/suggestions", true);
                    break;
                case FriendFinder.TAB_FACEOOK_FRIENDS:
                    GoogleAnalyticsTasks.trackScreen("/friendfinder/facebook", true);
                    break;
                default:
                    GoogleAnalyticsTasks.trackScreen("/friendfinder/suggestions", true);
                    break;
            }
        }
    }

    /**
     * User follows or unfollows a user.
     *
     * @param user   User object
     * @param follow if true, follows the user OR unfollows the user
     */
    @Override
    public void onFollowUser(User user, boolean follow) {
        super.onFollowUser(user, follow);

        // A grid is repainted only when it contains the user and is not the page currently on
        // screen, or when the fragment is not visible. For example, following someone while the
        // visible suggestions page is up repaints only the Facebook grid, and only if that user is
        // in it.
        if (mViewFlipper != null && (!isVisible() || mViewFlipper.getDisplayedChild() != TAB_SUGGESTIONS) && user != null && mSuggestedUserGridViewAdapter != null) {
            if (mSuggestedUserGridViewAdapter.contains(user)) {
                mSuggestedUserGridViewAdapter.notifyDataSetChanged();
            }
        }
        if (mViewFlipper != null && (!isVisible() || mViewFlipper.getDisplayedChild() != TAB_FACEOOK_FRIENDS) && user != null && mFacebookFriendsAdapter != null) {
            if (mFacebookFriendsAdapter.contains(user)) {
                mFacebookFriendsAdapter.notifyDataSetChanged();
            }
        }
    }

    //--------------------PREVENT BUGS--------------------//

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fixed entry is written before the superclass saves state, so the saved bundle always
        // holds at least one key.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // Both adapters are cleared and nulled. The tab clicks, pull-to-refresh and
        // onActivityCreated rebuild them when needed.
        super.onDetach();

        // clear data
        if (mSuggestedUserGridViewAdapter != null) {
            mSuggestedUserGridViewAdapter.clear(true);
            mSuggestedUserGridViewAdapter = null;
        }
        if (mFacebookFriendsAdapter != null) {
            mFacebookFriendsAdapter.clear(true);
            mFacebookFriendsAdapter = null;
        }
    }

    @Override
    public void onDestroy() {
        // Adapters are cleared as in onDetach. Then the root layout is passed to
        // Views.unbindDrawables, and the view references are nulled, which the null checks
        // throughout the fragment tolerate.
        super.onDestroy();

        // clear data
        if (mSuggestedUserGridViewAdapter != null) {
            mSuggestedUserGridViewAdapter.clear(true);
            mSuggestedUserGridViewAdapter = null;
        }
        if (mFacebookFriendsAdapter != null) {
            mFacebookFriendsAdapter.clear(true);
            mFacebookFriendsAdapter = null;
        }

        Views.unbindDrawables(mContainerLL);

        mContainerLL = null;
        mViewFlipper = null;
        mSuggestedUsersGridView = null;
        mFacebookLoginBtn = null;
        mFacebookFriendsGV = null;
        mFacebookFriendCount = null;

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}

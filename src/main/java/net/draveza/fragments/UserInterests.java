/*
 * Lists the user's interest lists in a pull-to-refresh list and reacts to two actions.
 * onActivityCreated binds the views, sets their listeners and then calls initUsers, which creates
 * the adapter, opens the loading dialog and starts loading. Tapping a row opens a users screen.
 * That screen gets a query string built from the row's filter, the row's total result count and
 * its users, stored through ObjectStorageManager. The done button opens an outfit overview:
 * friends' outfits when the user follows anyone, otherwise top outfits. A pull to refresh reloads
 * the list, and the adapter's total-results callback ends the refresh indicator.
 */
package net.draveza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Iterator;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.UserInterestAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequestHelper;
import net.draveza.api.FFXApiRequests;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.managers.ObjectStorageManager;
import net.draveza.objects.User;
import net.draveza.objects.UserList;
import net.draveza.utils.Jump;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInterests extends BaseFragment {

    private UserInterestAdapter mUserInterestsAdapter;

    //Views
    private PullToRefreshListView mUserLV;
    private Button mDoneBtn;

    //Get Default Layout View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_interests, container, false);
        return view;
    }


    //Set RetainableInstace + Option Menu
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    //Init Views, Listeners + Users, Do Tasks
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initViewListners();
        initUsers();

        //GA-Tracking
        GoogleAnalyticsTasks.trackScreen("/interests", true);
    }


    //- Custom Functions -----------------------------------------------------------------------------------------------------------------------

    //Init Views
    private void initViews() {
        mUserLV = (PullToRefreshListView) getView().findViewById(R.id.user_lv);
        mDoneBtn = (Button) getView().findViewById(R.id.done_btn);
    }


    //Init Views Listener
    private void initViewListners() {
        if (mUserLV != null) {
            mUserLV.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The tapped row is shifted down by one to get the adapter index, so row 0 is
                    // not treated as an adapter row. For example, tapping row 3 reads adapter item
                    // 2.
                    int pos = position - 1;
                    UserList lst = mUserInterestsAdapter.getItem(pos);

                    if (mUserInterestsAdapter != null && lst != null) {

                        Bundle args = new Bundle();

                        //Read filter values of the list
                        JSONObject data = lst.getFilter();
                        if (data != null) {
                            HashMap<String, String> filter = new HashMap<String, String>();
                            // Each filter key is copied into a string map. A key whose value
                            // cannot be read as a string throws JSONException, leaves value null
                            // and is skipped.
                            Iterator iFilter = data.keys();

                            while (iFilter.hasNext()) {
                                String key = (String) iFilter.next();
                                String value = null;

                                if (key != null) {
                                    try {
                                        value = data.getString(key);
                                    } catch (JSONException e) {
                                        //Nothing to do here
                                    }
                                }


                                if (key != null && value != null) {
                                    filter.put(key, value);
                                }

                            }
                            // The filter is turned into a users request asking for 30 results from
                            // offset 0. The request is then turned into the query string the
                            // target screen receives.
                            args.putString("queryStringWithoutOffset", FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getUsers(filter, 30, 0, false, null, true), true));
                        }

                        //Values
                        args.putInt("totalResultsAvailable", mUserInterestsAdapter.getItem(pos).getTotalResultsAvailable());

                        args.putBoolean("ShowFollowAllButton", true);

                        // The users are passed as the string ObjectStorageManager returns. If that
                        // string is null, the key is left out of the arguments.
                        String objectUsers = ObjectStorageManager.storeObjects(lst.getUsers());

                        if (objectUsers != null)
                            args.putString("ObjectUsers", objectUsers);

                        // The row's title goes along with the arguments to the users screen.
                        Jump.intoUsers(args, lst.getTitle());
                    }

                }
            });

            mUserLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // A refresh before any adapter exists builds one through initUsers. Otherwise
                    // the existing adapter is cleared and loads again.
                    if (mUserInterestsAdapter == null) {
                        initUsers();
                    } else {
                        mUserInterestsAdapter.clear(true);
                        mUserInterestsAdapter.load();
                    }
                }
            });
        }

        if (mDoneBtn != null) {
            mDoneBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Bundle args = new Bundle();

                    // When the user returned by FFXStreetStyleApp.getUser_2() follows at least one
                    // account, the overview is filtered to that user's friends' outfits. Otherwise
                    // it shows top outfits.
                    if (FFXStreetStyleApp.getUser_2().getNumFollowing() > 0) {
                        HashMap<String, String> filters = new HashMap<String, String>();
                        // The numeric id is joined to an empty string to turn it into the String
                        // the filter map requires.
                        filters.put("user_id_friends_outfits", FFXStreetStyleApp.getUser_2().getId() + "");
                        // The outfits request asks for 30 results from offset 0 before it is
                        // turned into a query string.
                        String queryWithoutOffset = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(filters, 30, 0, false, null, true), true);

                        //Param
                        args.putString("queryStringWithoutOffset", queryWithoutOffset);
                        args.putInt("LoadingResultFallback", 2);
                        args.putString("GAGalleryScreenName", "/outfits/friends");

                        // show outfits from followed users
                        Jump.intoOutfitOverview(args, getResources().getString(R.string.outfits_from_friends));
                    } else {
                        // The top-outfits query comes from the helper with the argument 3, and
                        // focusedOutfit 10 is added to the arguments.
                        String queryWithoutOffset = FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(3);

                        //Param
                        args.putString("queryStringWithoutOffset", queryWithoutOffset);
                        args.putString("GAGalleryScreenName", "/outfits/top/day");
                        args.putInt("focusedOutfit", 10);

                        //show top outfits if user does not follow anybody
                        Jump.intoOutfitOverview(args, getResources().getString(R.string.popupmenu_topoutfits));
                    }
                }
            });
        }
    }


    //Init UserList
    private void initUsers() {
        // Each call replaces the previous adapter. Row clicks and refreshes always use the current
        // one through mUserInterestsAdapter.
        mUserInterestsAdapter = new UserInterestAdapter(getActivity(), null);
        mUserInterestsAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {

            @Override
            public void onTotalResultsSet(int total) {
                // The pull-to-refresh indicator is ended once the adapter reports its total, which
                // covers both the first load and later refreshes.
                if (mUserLV != null) {
                    mUserLV.onRefreshComplete();
                }
            }

            @Override
            public void onItemsLoaded(int items) {
                //Left empty
            }
        });


        if (mUserLV != null) {
            // The adapter is attached before load() starts, so rows appear as the adapter fills.
            mUserLV.getRefreshableView().setAdapter(mUserInterestsAdapter);
        }

        //Do Task
        FFXDialogs.startLoadingDialog(getActivity());
        mUserInterestsAdapter.load();
    }


    public boolean isDoneBtnClicked() {
        return false;
    }


    //- Overrides -----------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBecomeVisibleFromBackstack() {
        super.onBecomeVisibleFromBackstack();
        GoogleAnalyticsTasks.trackScreen("/interests", true);
    }


    //Update List on Follow/Defollow user occured
    @Override
    public void onFollowUser(final User user, final boolean follow) {
        super.onFollowUser(user, follow);
        // Rows are redrawn only while the fragment is not visible and only if the adapter holds
        // the changed user. The list is then up to date when it is shown again.
        if (!isVisible()) {
            if (mUserInterestsAdapter != null && mUserInterestsAdapter.contains(user)) {
                mUserInterestsAdapter.notifyDataSetChanged();
            }
        }
    }


    //Create Options Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    //- Destory --------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

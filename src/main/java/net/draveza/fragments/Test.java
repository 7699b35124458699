/*
 * Loads a single page of outfits into a staggered grid. onActivityCreated finds the grid and
 * starts a request whose background step sends the outfit query built by FFXApiRequestHelper with
 * the argument 1. The result set is turned into outfits by ObjectFactory and wrapped in an
 * adapter. The before and after hooks are empty, so no loading dialog appears, and an error only
 * writes a log line.
 */
package net.draveza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.android.grid.StaggeredGridView;

import net.draveza.R;
import net.draveza.adapter.OutfitStaggedGridViewAdapter;
import net.draveza.api.FFXApiRequestHelper;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.helper.Logger;
import net.draveza.objects.ApiError;
import net.draveza.objects.ObjectFactory;

import org.json.JSONObject;

public class Test extends BaseFragment {

    StaggeredGridView mStaggeredGridView;
    OutfitStaggedGridViewAdapter mOutfitGridViewAdapter;


    //- Default Fragment Functions --------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test, container, false);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }


    //Get Views, load Outfits into the Grid
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Get Views
        mStaggeredGridView = (StaggeredGridView) getView().findViewById(R.id.grid_view);

        // The request is held only in this local variable, and a new one is built and started
        // every time onActivityCreated runs.
        FFXAsyncRequest mAsyncRequest = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
            @Override
            public void onResult(JSONObject result) {
                Logger.log("test", "test 123");
                // The adapter is built even when the grid is missing. It is only attached when
                // mStaggeredGridView was found.
                mOutfitGridViewAdapter = new OutfitStaggedGridViewAdapter(getActivity(),ObjectFactory.getOutfits(FFXApiResultHelper.getResultSet(result)));
                if(mStaggeredGridView != null){
                    mStaggeredGridView.setAdapter(mOutfitGridViewAdapter);
                }
            }

            @Override
            public void onError(ApiError error) {
                Logger.log("test", "test error");
            }

            @Override
            public JSONObject doInBackground() {
                return FFXApiRequests.send(FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(1));
            }

            @Override
            public void before() {

            }

            @Override
            public void after() {

            }
        });


        mAsyncRequest.start();

    }


}

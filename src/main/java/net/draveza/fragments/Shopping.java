/*
 * Shows the products that belong to one outfit item, one page at a time, in a ViewPager with left
 * and right arrow buttons and a header title. The item arrives as a JSON string in the arguments.
 * onActivityCreated parses it, binds the views and starts productSearchTask, which fetches the
 * products in the background. When the result arrives, the task builds the adapter and attaches it
 * to the pager. After that, each page change sets which arrows show, updates the header and
 * reports an analytics screen. The instance is retained, and onDestroy drops every view and
 * adapter reference, so later callbacks rely on their null checks.
 */
package net.draveza.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.draveza.R;
import net.draveza.adapter.ShoppingViewPagerAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.objects.ApiError;
import net.draveza.objects.OutfitItem;
import net.draveza.views.Views;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shopping extends BaseFragment {

    private ShoppingViewPagerAdapter mViewPagerAdapter;
    private OutfitItem mOutfitItem;

    private LinearLayout mContainerLL;
    private ViewPager mViewPager;
    private TextView mMoveLeftLL, mMoveRightLL;

    private RelativeLayout mHeaderRL;
    private TextView mHeaderTitleTV;

    /**
     * mMaxPos is the index of the last page. It is recomputed in onPageSelected, while mMinPos
     * stays at the first index, 0.
     */
    private int mCurrentPos = 0, mMaxPos = 0;
    private final int mMinPos = 0;

    //Tasks
    private FFXAsyncRequest productSearchTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject result) {
            // The left arrow is not touched here, so it keeps the visibility it had before.
            JSONArray resultSet = FFXApiResultHelper.getResultSets(result);

            // getActivity() is null if the fragment detached while the request was running.
            // Without this check, building the adapter or showing the toast would fail.
            if (resultSet != null && getActivity() != null) {
                mViewPagerAdapter = new ShoppingViewPagerAdapter(getActivity(), mOutfitItem, resultSet);

                // The right arrow shows only when there is a page to move to. With a single page,
                // neither arrow is changed.
                if (mViewPagerAdapter.getCount() > 1)
                    setMoveButtons(false, true);

                setHeaderTitle();

                // The pager is null if the views were never bound or onDestroy already ran.
                if (mViewPager != null) {
                    mViewPager.setAdapter(mViewPagerAdapter);
                }

            } else if (getActivity() != null) {
                FFXDialogs.showErrorToast(getActivity());
            }
        }

        @Override
        public void onError(ApiError error) {
            if (getActivity() != null)
                FFXDialogs.showErrorToast(getActivity());
        }

        @Override
        public JSONObject doInBackground() {

            // An item with an id is looked up by that id. Otherwise the lookup uses its type and
            // brand. Both ask for 30 results from offset 0.
            if (mOutfitItem != null) {
                if (mOutfitItem.getId() != null) {
                    return FFXApiRequests.getProducts(mOutfitItem.getId(), 30, 0, false, false);
                } else {
                    return FFXApiRequests.getProducts(mOutfitItem.getType(), mOutfitItem.getBrand(), null, 30, 0, false, false);
                }
            }

            return null;
        }

        @Override
        public void before() {
            // The loading dialog opened in before() is closed in after(), on both the result path
            // and the error path.
            FFXDialogs.startLoadingDialog(getActivity());
        }

        @Override
        public void after() {
            FFXDialogs.stopLoadingDialog();
        }
    });


    //- Default Fragment Functions --------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mOutfitItem, the adapter and the task across configuration
        // changes, while onActivityCreated still runs again for the new view.
        setRetainInstance(true);
    }

    //Analyse Arguments + Do Init Actions
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GoogleAnalyticsTasks.trackScreen("/shopping/products", true);

        // Parsing must come first, because the branch below depends on whether mOutfitItem was
        // set.
        analyseArguments(getArguments());

        if (mOutfitItem != null) {
            // Views and listeners are bound before the task starts, so onResult can find
            // mViewPager and the arrow buttons.
            initViewsAndActions();

            if (productSearchTask != null)
                productSearchTask.start();
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
            }
        }

    }


    //- Custom Methods -----------------------------------------------------------------------------------------------------------------------

    //Init Views + Actions
    private void initViewsAndActions() {
        //Views
        mContainerLL = (LinearLayout) getView().findViewById(R.id.root_ll);
        mViewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        mMoveLeftLL = (TextView) getView().findViewById(R.id.move_left);
        mMoveRightLL = (TextView) getView().findViewById(R.id.move_right);
        mHeaderRL = (RelativeLayout) getView().findViewById(R.id.header_root);
        mHeaderTitleTV = (TextView) getView().findViewById(R.id.header_product_overview_title);

        //Listener
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Nothing to do here
            }

            //Set Move Buttons
            @Override
            public void onPageSelected(int position) {
                if (mViewPagerAdapter != null && mViewPager != null) {
                    mCurrentPos = mViewPager.getCurrentItem();
                    // Example: an adapter with 4 pages gives mMaxPos 3. Page 0 shows only the
                    // right arrow, page 3 only the left, and pages 1 and 2 show both. With 1 page,
                    // mMaxPos is 0, no branch matches and the arrows stay as they were.
                    mMaxPos = mViewPagerAdapter.getCount() - 1;

                    //First Screen
                    if (mCurrentPos == 0 && mMaxPos > 0) {
                        setMoveButtons(false, true);
                    }

                    //Last Screen
                    if (mCurrentPos == mMaxPos && mMaxPos > 0) {
                        setMoveButtons(true, false);
                    }

                    //Middle Screens
                    if (mCurrentPos > 0 && mCurrentPos < mMaxPos) {
                        setMoveButtons(true, true);
                    }

                    //Set Header Title
                    setHeaderTitle();

                    //Ga Tracking
                    if (mViewPagerAdapter.isOutfitContent(mCurrentPos)) {
                        GoogleAnalyticsTasks.trackScreen("/shopping/outfits", true);
                    } else {
                        GoogleAnalyticsTasks.trackScreen("/shopping/products", true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Nothing to do here
            }
        });

        //Set Listerns for MoveButtons
        mMoveLeftLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPagerAdapter != null && mViewPager != null) {
                    // The pager moves only while it is above the first page. The jump has no
                    // animation, and onPageSelected then updates the arrows and the header.
                    if (mViewPager.getCurrentItem() > mMinPos && mViewPager != null) {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, false);
                        mViewPager.invalidate();
                    }
                }
            }
        });
        mMoveRightLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPagerAdapter != null && mViewPager != null) {
                    if (mViewPager.getCurrentItem() < mViewPagerAdapter.getCount() && mViewPager != null) {
                        // The page changes with no animation. The page listener above then updates
                        // the arrows, the header and the tracked screen.
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, false);
                        mViewPager.invalidate();
                    }
                }
            }
        });
    }


    //Set Header Title
    public void setHeaderTitle() {
        // The header container is shown even when the adapter is not ready yet. The title text is
        // filled only once the pager and adapter both exist.
        if (mHeaderRL != null) {
            mHeaderRL.setVisibility(View.VISIBLE);
        }

        if (mHeaderTitleTV != null && mViewPager != null && mViewPagerAdapter != null) {
            // A null name from the adapter becomes an empty string, so the previous page's title
            // is cleared rather than left on screen.
            String title = mViewPagerAdapter.getReadableFilterName(mViewPager.getCurrentItem());
            if (title == null) {
                title = "";
            }

            //Set Props
            mHeaderTitleTV.setText(title);
            mHeaderTitleTV.setVisibility(View.VISIBLE);
        }
    }


    //Set Move Buttons Visbility
    private void setMoveButtons(boolean left, boolean right) {
        // Calls made before the views are bound do nothing. Hidden arrows use INVISIBLE, so they
        // keep their layout space.
        if (mMoveLeftLL != null && mMoveRightLL != null) {
            //Left Button
            if (left) {
                mMoveLeftLL.setVisibility(View.VISIBLE);
            } else {
                mMoveLeftLL.setVisibility(View.INVISIBLE);
            }

            //Right Button
            if (right) {
                mMoveRightLL.setVisibility(View.VISIBLE);
            } else {
                mMoveRightLL.setVisibility(View.INVISIBLE);
            }
        }
    }


    //Analyse Arguments
    private void analyseArguments(Bundle arguments) {
        // A missing key leaves mOutfitItem unchanged. Malformed JSON sets it to null, and
        // onActivityCreated then shows the general error toast.
        if (arguments != null && arguments.containsKey("ObjectOutfitItem")) {
            try {
                mOutfitItem = new OutfitItem(new JSONObject(arguments.getString("ObjectOutfitItem")));
            } catch (JSONException e) {
                mOutfitItem = null;
            }
        }
    }

    //! Called when Fragment gets visible again, after a backstack pressed event
    @Override
    public void onBecomeVisibleFromBackstack() {
        super.onBecomeVisibleFromBackstack();


        //Ga Tracking
        if (mViewPager != null && mViewPagerAdapter != null) {
            // The screen is reported again for the page that is visible on return, using the same
            // outfit-or-product test as the page listener.
            if (mViewPagerAdapter.isOutfitContent(mViewPager.getCurrentItem())) {
                GoogleAnalyticsTasks.trackScreen("/shopping/outfits", true);
            } else {
                GoogleAnalyticsTasks.trackScreen("/shopping/products", false);
            }
        }
    }


    //- Overrides -----------------------------------------------------------------------------------------------------------------------

    /*
    * Workaround: puts a dummy entry into the saved state before saving it.
    */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The entry is written before calling super, so the saved Bundle is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }


    //- Destory --------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drawables under the root layout are unbound first, while the reference still exists.
        // Nulling the fields then lets the views and adapter be collected.
        Views.unbindDrawables(mContainerLL);
        mContainerLL = null;
        mViewPager = null;
        mHeaderRL = null;
        mMoveLeftLL = null;
        mMoveRightLL = null;
        mHeaderTitleTV = null;
        mViewPagerAdapter = null;
    }

}

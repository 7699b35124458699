/*
 * Serves a ViewPager with one pull-to-refresh grid page for each JSON result object in the given
 * array. Each page's kind is decided by the "Type" of the first entry in its result set. An outfit
 * page gets an outfit grid whose clicks open a gallery, and the gallery reports position and
 * content changes back to that grid. Any other page gets a product grid whose clicks open the
 * product's link. Page count, page contents and readable titles all read the same array through
 * getResult, so a page index is always an array index.
 */
package net.draveza.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.fragments.Gallery;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Outfit;
import net.draveza.objects.OutfitItem;
import net.draveza.objects.Product;
import net.draveza.objects.ProductFilter;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingViewPagerAdapter extends PagerAdapter {

    private LayoutInflater mLayoutInflator;
    /**
     * One result object per page; when null the pager shows zero pages.
     */
    private JSONArray mResultContent;
    private Context mContext;
    private OutfitItem mOutfitItem;

    /**
     * The array is stored as given, so later changes to it change what getCount and getResult
     * report.
     */
    public ShoppingViewPagerAdapter(Context context, OutfitItem outfitItem, JSONArray adapterContent) {
        mContext = context;

        mResultContent = adapterContent;
        mOutfitItem = outfitItem;

        if (mContext != null) {
            // Left null without a context, in which case instantiateItem builds no pages.
            mLayoutInflator = LayoutInflater.from(mContext);
        }
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
        
        // Detaching the adapter means the removed grid no longer references the adapter or its
        // click listeners.
        if (view != null && view instanceof PullToRefreshGridView) {
            PullToRefreshGridView gridView = (PullToRefreshGridView) view;
            gridView.setAdapter(null);
        }
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public int getCount() {
        return mResultContent != null ? mResultContent.length() : 0;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        View view = null;

        if (mLayoutInflator == null) {
            // With no inflater, no view can be built; the pager itself is returned as the page key
            // and nothing is added.
            return collection;
        }

        if (isOutfitContent(position)) {
            PullToRefreshGridView gridView = null;

            // Large tablets get the five-column layout and all other devices the three-column one.
            if (Device.isLargeTablet()) {
                view = gridView = (PullToRefreshGridView) mLayoutInflator.inflate(R.layout.pull_to_refresh_gridview_column_5, null);
            } else {
                view = gridView = (PullToRefreshGridView) mLayoutInflator.inflate(R.layout.pull_to_refresh_gridview_column_3, null);
            }

            final OutfitStaggedGridViewAdapter outfitGridViewAdapter = new OutfitStaggedGridViewAdapter(mContext, getOutfits(position));
            // The query kept for loading more outfits is built from the outfit item's type and
            // brand, so mOutfitItem must be non-null on outfit pages or this throws
            // NullPointerException.
            outfitGridViewAdapter.setQueryStringWithoutOffset(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfitsByItemAndBrand(mOutfitItem.getType(), mOutfitItem.getBrand(), 30, 0, false, null, true), true));

            outfitGridViewAdapter.setTotalResultsAvailable(FFXApiResultHelper.getTotalResultsAvailable(getResult(position)));

            if (view != null) {
                // A final copy is needed so the anonymous gallery listener below can scroll this
                // grid.
                final PullToRefreshGridView pullToRefreshView = gridView;

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (mContext != null) {

                            // Opens the gallery at the clicked position with the grid adapter's
                            // current query, outfits, total and sponsored count, titled with the
                            // outfits string.
                            Gallery gallery = Jump.intoGallery(outfitGridViewAdapter.getQueryStringWithoutOffset(), outfitGridViewAdapter.getOutfits(), outfitGridViewAdapter.getTotalResultsAvailable(), outfitGridViewAdapter.getSponsoredOutfitCount(), position, null, mContext.getResources().getString(R.string.outfits), null);
                            gallery.setOnViewPagerPositionListener(new Gallery.OnViewPagerPositionListener() {
                                @Override
                                public void onPositionChange(Integer position) {
                                    // As the user pages through the gallery, the grid marks the
                                    // outfit as visited and scrolls to the same position, so
                                    // closing the gallery shows the last viewed item.
                                    if (pullToRefreshView != null && position != null) {

                                        if (outfitGridViewAdapter != null) {
                                            outfitGridViewAdapter.setPositionVisited(position);
                                        }

                                        pullToRefreshView.requestFocusFromTouch();
                                        pullToRefreshView.getRefreshableView().setSelection(position);
                                    }
                                }

                                @Override
                                public void onContentChange(ArrayList<Outfit> currentOutfits) {
                                    if (currentOutfits != null && outfitGridViewAdapter != null) {
                                        // The grid gets its own copy of the gallery's list, so
                                        // later changes the gallery makes to its list do not alter
                                        // the grid's data without a notify.
                                        ArrayList<Outfit> outfits = new ArrayList<Outfit>();
                                        outfits.addAll(currentOutfits);
                                        outfitGridViewAdapter.setOutfits(outfits);
                                        outfitGridViewAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                });

                gridView.setAdapter(outfitGridViewAdapter);
            }

            ((ViewPager) collection).addView(view, 0);
        } else {
            PullToRefreshGridView gridView = null;

            // Phones get two columns, large tablets five and other devices three.
            if (Device.isSmartPhone()) {
                view = gridView = (PullToRefreshGridView) mLayoutInflator.inflate(R.layout.pull_to_refresh_gridview_column_2, null);
            } else if (Device.isLargeTablet()) {
                view = gridView = (PullToRefreshGridView) mLayoutInflator.inflate(R.layout.pull_to_refresh_gridview_column_5, null);
            } else {
                view = gridView = (PullToRefreshGridView) mLayoutInflator.inflate(R.layout.pull_to_refresh_gridview_column_3, null);
            }

            gridView.getRefreshableView().setSelector(R.drawable.background_transparent);

            // The filter may be null when the result carries none or it fails to parse.
            final ProductGridViewAdapter productGridViewAdapter = new ProductGridViewAdapter(mContext, getProductFilter(position), ObjectFactory.getProducts(FFXApiResultHelper.getResultSet(getResult(position))));
            productGridViewAdapter.setTotalResultsAvailable(FFXApiResultHelper.getTotalResultsAvailable(getResult(position)));

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Product product = productGridViewAdapter.getItem(position);

                    // Products without a permalink do nothing on click; otherwise an ACTION_VIEW
                    // intent hands the link to whatever app handles that URI.
                    if (product != null && product.getPermaLink() != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(product.getPermaLink()));

                        if (mContext != null) {
                            mContext.startActivity(i);

                            // The visit is tracked only after startActivity returns.
                            GoogleAnalyticsTasks.trackVisitShop(product.getId(), false);
                        }
                    }
                }
            });

            gridView.setAdapter(productGridViewAdapter);

            ((ViewPager) collection).addView(view, 0);
        }

        // This view is the page key that isViewFromObject compares against.
        return view;
    }

    /**
     * Returns null when the result is missing, has no "filter" key or the filter is not a JSON
     * object.
     */
    private ProductFilter getProductFilter(int index) {

        JSONObject result = getResult(index);
        if (result != null && result.has("filter")) {
            try {
                return new ProductFilter(result.getJSONObject("filter"));
            } catch (JSONException e) {
            }
        }

        return null;
    }

    /**
     * Returns null for product pages, so the outfit adapter only ever receives lists parsed from
     * outfit results.
     */
    private ArrayList<Outfit> getOutfits(int index) {
        return isOutfitContent(index) ? ObjectFactory.getOutfits(FFXApiResultHelper.getResultSet(getResult(index))) : null;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view.equals(obj);
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, so pages are rebuilt from mResultContent after a state restore.
        return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }

    /**
     * A null array, an out-of-range index or a non-object entry all give null, because
     * getJSONObject throws JSONException and it is swallowed here.
     */
    public JSONObject getResult(int index) {
        try {
            if (mResultContent != null)
                return mResultContent.getJSONObject(index);
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * Looks up the entry at position inside the result set of page index; a missing result set, a
     * position past the end or a non-object entry gives null.
     */
    public JSONObject getItem(int index, int position) {

        JSONArray content = FFXApiResultHelper.getResultSet(getResult(index));
        if (content != null && position < content.length()) {
            try {
                return content.getJSONObject(position);
            } catch (JSONException e) {
            }
        }

        return null;
    }

    /**
     * Only the first entry is checked, so a page whose result set is empty has no type.
     */
    private String getType(int index) {
        JSONObject object = getItem(index, 0);
        if (object != null)
            try {
                return object.getString("Type");
            } catch (JSONException e) {
            }

        return null;
    }

    public boolean isOutfitContent(int index) {
        String type = getType(index);

        // The match is exact and case-sensitive; an empty page or any other type counts as product
        // content.
        return type != null && type.equals("Outfit");
    }

    /**
     * For example, brand "Acme", item "Jacket" and colors [red, blue] give "Acme Jacket
     * (red,blue)"; brand alone gives "Acme (red,blue)". A filter with neither brand nor item falls
     * through to the no-products string, and a null context gives null.
     */
    public String getReadableFilterName(int index) {

        if(isOutfitContent(index)) {
            return mContext != null ? mContext.getResources().getString(R.string.outfits) : null;
        } else {
            ProductFilter filter = getProductFilter(index);
            if (filter != null) {

                String brand = filter.getBrand();
                String item = filter.getItem();

                ArrayList<String> colors = filter.getColors();
                String colorText = "";
                // An empty color list joins to an empty string and so adds no parentheses.
                if (colors != null) {
                    colorText = TextUtils.join(",", colors);
                    if (!colorText.isEmpty()) {
                        colorText = " (" + colorText + ")";
                    }
                }

                boolean hasBrand = !StringHelper.isNullOrEmpty(brand);
                boolean hasItem = !StringHelper.isNullOrEmpty(item);

                if (hasBrand && hasItem) {
                    return brand + " " + item + colorText;
                } else if (hasBrand) {
                    return brand + colorText;
                } else if (hasItem) {
                    return item + colorText;
                }
            }
        }

        return mContext != null ? mContext.getResources().getString(R.string.no_products_found) : null;
    }
}

/*
 * Backs a grid where each cell shows a collection's name, its outfit count and up to three preview
 * images. Collections come from the constructor, the setters, or paged requests whose offset is
 * the current item count; getView asks for the next page when isReadyToLoadMoreItems allows it.
 * Preview outfits are fetched per collection by a separate request and cached in previewImages
 * under the filter's string form. A finished preview request calls notifyDataSetChanged, and
 * getView then redraws the cells from that cache.
 */
package net.draveza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.Collection;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Outfit;
import net.draveza.views.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutfitFavGridViewCollectionAdapter extends FFXBaseAdapter {

    /**
     * Holds the items behind getCount and getItem; its size also serves as the offset of the next
     * page request.
     */
    private final ArrayList<Collection> mCollectionList = new ArrayList<Collection>();
    /**
     * Preview outfits keyed by a collection filter's toString. An empty list is stored before a
     * request starts, so the same filter is not requested twice while one is pending. The entry is
     * removed again on error, so a later getView retries.
     */
    private final HashMap<String, ArrayList<Outfit>> previewImages = new HashMap<String, ArrayList<Outfit>>();
    private LayoutInflater mLayoutInflator;
    private Context mContext;

    /**
     * Falls back to the application context when context is null. The items of adapterData are
     * added to this adapter's own list, so later changes to the caller's list do not show here.
     */
    public OutfitFavGridViewCollectionAdapter(Context context, ArrayList<Collection> adapterData) {

        if (context != null) {
            mContext = context;
        } else {
            mContext = FFXStreetStyleApp.getInstance().getApplicationContext();
        }

        mLayoutInflator = LayoutInflater.from(mContext);

        if (adapterData != null) {
            mCollectionList.addAll(adapterData);
        }

    }

    @Override
    public int getCount() {
        return mCollectionList.size();
    }

    @Override
    public Collection getItem(int position) {
        return isPositionValid(position) ? mCollectionList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Valid positions run from 0 to size minus one; on an empty list no position is valid.
     */
    private boolean isPositionValid(int position) {
        return position >= 0 && position < mCollectionList.size();
    }

    /**
     * Reuses recycled cells through the ViewHolder stored as the view's tag, so the findViewById
     * lookups run once per inflated cell.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            // ===== inflate the collection item layout ==========
            if (mLayoutInflator != null) {
                convertView = mLayoutInflator.inflate(R.layout.adapter_gridview_collection_item, parent,
                        false);
            } else {
                return convertView;
            }

            viewHolder.mMonthTV = (TextView) convertView.findViewById(R.id.month_tv);
            viewHolder.mNumOutfitsTV = (TextView) convertView.findViewById(R.id.num_outfits_tv);

            UrlImageView previewImage1 = (UrlImageView) convertView.findViewById(R.id.preview_1_IV);
            UrlImageView previewImage2 = (UrlImageView) convertView.findViewById(R.id.preview_2_IV);
            UrlImageView previewImage3 = (UrlImageView) convertView.findViewById(R.id.preview_3_IV);

            if (previewImage1 != null) {
                previewImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Only the first preview is given a height ratio; the other two keep their layout
                // size.
                previewImage1.getImageView().setHeightRatio(2.0);
            }

            if (previewImage2 != null) {
                previewImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            if (previewImage3 != null) {
                previewImage3.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Nulls are added as well, so the list always has three entries whose index i matches
            // outfit i in the cache; readers must check each entry for null.
            viewHolder.mPreviewImageViewList.add(0, previewImage1);
            viewHolder.mPreviewImageViewList.add(1, previewImage2);
            viewHolder.mPreviewImageViewList.add(2, previewImage3);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Null when position is out of range, in which case the cell is returned without new text
        // or images.
        Collection collection = getItem(position);

        if (collection != null) {

            if (viewHolder.mMonthTV != null) {
                viewHolder.mMonthTV.setText(collection.getName());
            }

            if (viewHolder.mNumOutfitsTV != null && mContext != null) {
                viewHolder.mNumOutfitsTV.setText(collection.getNumOutfits() + " " + mContext
                        .getResources().getString(R.string.outfits));
            }

            loadPreviewImages(viewHolder, getItem(position), position);

            // Paging is driven by scrolling: drawing a cell can start the next page request.
            if (isReadyToLoadMoreItems(position)) {
                loadNextItems();
            }
        }

        return convertView;
    }

    public void load() {
        loadNextItems();
    }

    private void loadNextItems() {
        // No request starts when there is no base query, since getFullQueryString then returns
        // null.
        if (!StringHelper.isNullOrEmpty(getFullQueryString())) {
            mCollectionRequest.start();
        }
    }

    private String getFullQueryString() {
        // For a base query q with 20 items loaded this yields q&offset=20.
        return (!StringHelper.isNullOrEmpty(getQueryStringWithoutOffset()))
                ? getQueryStringWithoutOffset() + "&offset=" + getCount() : null;
    }

    /**
     * With notifyImmediatly false, the caller must call notifyDataSetChanged itself.
     */
    public void addCollections(ArrayList<Collection> newCollections, boolean notifyImmediatly) {
        if (newCollections != null) {
            mCollectionList.addAll(newCollections);

            if (notifyImmediatly) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Neither notifies the grid nor drops the collection's cached previews.
     */
    public void removeItem(int position) {
        if (isPositionValid(position)) {
            mCollectionList.remove(position);
        }
    }

    /**
     * Also drops the preview cache, so previews are fetched again when cells are drawn.
     */
    public void clear() {
        mCollectionList.clear();
        previewImages.clear();
    }

    public ArrayList<Collection> getCollections() {
        return mCollectionList;
    }

    /**
     * collections must not be null, since ArrayList.addAll throws on null. The grid is not
     * notified here.
     */
    public void setCollections(ArrayList<Collection> collections) {
        clear();
        mCollectionList.addAll(collections);
    }

    private static class ViewHolder {
        private TextView mMonthTV;
        private TextView mNumOutfitsTV;
        private ArrayList<UrlImageView> mPreviewImageViewList = new ArrayList<UrlImageView>(3);
    }

    private void loadPreviewImages(final ViewHolder viewHolder, final Collection collection,
                                   int position) {

        // Clears every preview first so a recycled cell does not keep showing another collection's
        // images while new ones load or while a request is pending.
        for (int i = 0; i < viewHolder.mPreviewImageViewList.size(); i++) {
            if (viewHolder.mPreviewImageViewList.get(i) != null) {
                viewHolder.mPreviewImageViewList.get(i).clear();
            }
        }

        // Collections whose filters give the same string share one cache entry.
        if (previewImages.containsKey(collection.getFilter().toString())) {
            ArrayList<Outfit> outfits = previewImages.get(collection.getFilter().toString());

            // While a request is pending the entry is empty, so no image is set and the cells stay
            // cleared.
            if (outfits != null) {
                for (int i = 0; i < outfits.size(); i++) {
                    if ((viewHolder.mPreviewImageViewList.get(i) != null
                            && outfits.get(i) != null)) {
                        viewHolder.mPreviewImageViewList.get(i)
                                .setImageUrl(outfits.get(i).getImagePreviewURL());
                        viewHolder.mPreviewImageViewList.get(i).loadImage();
                    }
                }
            }

        } else {
            // Placeholder that marks this filter as requested.
            previewImages.put(collection.getFilter().toString(), new ArrayList<Outfit>(3));
            new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
                @Override
                public void onResult(JSONObject result) {
                    JSONArray resultSet = FFXApiResultHelper.getResultSet(result);

                    if (resultSet != null && viewHolder != null) {
                        int amount;

                        // Caps the previews at three to match the three image views: 5 results
                        // give 3, 2 results give 2.
                        if (resultSet.length() > 3) {
                            amount = 3;
                        } else {
                            amount = resultSet.length();
                        }

                        ArrayList<Outfit> outfits = new ArrayList<>();

                        // Entries that fail to parse are skipped, so the list can be shorter than
                        // amount.
                        for (int i = 0; i < amount; i++) {
                            try {
                                Outfit outfit = ObjectFactory
                                        .getOutfit(resultSet.getJSONObject(i));
                                outfits.add(outfit);
                            } catch (JSONException e) {
                                // nothing to do.
                            }
                        }

                        // The result is written to the cache rather than to viewHolder, which may
                        // by now belong to a cell showing another position; notifyDataSetChanged
                        // redraws cells from the cache.
                        previewImages.put(collection.getFilter().toString(), outfits);

                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(ApiError error) {
                    previewImages.remove(collection.getFilter().toString());
                }

                @Override
                public JSONObject doInBackground() {
                    // Asks the API for outfits matching the collection's filter.
                    return FFXApiRequests
                            .getOutfits(collection.getFilterAsHashmap(), 3, 0, false, null, false);
                }

                @Override
                public void before() {

                }

                @Override
                public void after() {

                }
            }).start();
        }
    }

    public HashMap<String, ArrayList<Outfit>> getPreviewImages() {
        return previewImages;
    }

    /**
     * One request object serves every page; each run recomputes the query with the current count
     * as offset.
     */
    private final FFXAsyncRequest mCollectionRequest = new FFXAsyncRequest(
            new FFXAsyncRequest.RequestListener() {
                @Override
                public void onResult(JSONObject result) {
                    // Records the total before parsing, for the base adapter's paging decisions.
                    setTotalResultsAvailable(FFXApiResultHelper.getTotalResultsAvailable(result));
                    ArrayList<Collection> newCollectionItems = new ArrayList<Collection>();
                    JSONArray newResultSetData = FFXApiResultHelper.getResultSet(result);

                    if (newResultSetData != null) {
                        for (int i = 0; i < newResultSetData.length(); i++) {
                            try {
                                // Entries that fail to parse are skipped, and the rest of the page
                                // is still added.
                                newCollectionItems.add(new Collection(newResultSetData.getJSONObject(i)));
                            } catch (JSONException e) {
                                continue;
                            }
                        }

                        // Appends the page and refreshes the grid at once.
                        addCollections(newCollectionItems, true);
                    }
                }

                @Override
                public void onError(ApiError error) {
                }

                @Override
                public JSONObject doInBackground() {
                    return FFXApiRequests.send(getFullQueryString());
                }

                @Override
                public void before() {
                    setLoadingInProgress(true);
                }

                @Override
                public void after() {
                    // Closes any loading dialog, clears the loading flag and reports the new item
                    // count to the listener, if one is set.
                    FFXDialogs.stopLoadingDialog();
                    setLoadingInProgress(false);
                    if (adapterListener != null) {
                        adapterListener.onItemsLoaded(getCount());
                    }
                }
            }
    );

}

/*
 * ViewPager adapter showing one outfit per page, with a full-screen ad page that can be added to
 * the sequence. The constructor takes the first outfits and, unless the user has remove-ads
 * enabled, creates the ad view and starts loading it. instantiateItem builds a fresh OutfitView
 * per page, mapping pager pages to outfit indexes around the ad page, and starts
 * mLoadNextItemsTask near the end. That task sends the stored query with the current outfit count
 * as offset and appends the result. Zoom, image and paging callbacks are forwarded to listeners
 * set by the caller. insertAd enables the ad page, and cleanUp tears down live views and
 * listeners.
 */
package net.draveza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdView;

import java.util.ArrayList;

import net.draveza.FFXStreetStyleApp;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.helper.AdHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Outfit;
import net.draveza.views.OutfitView;
import net.draveza.views.ZoomImageView;

import org.json.JSONObject;

public class GalleryPagerAdapter extends PagerAdapter
{
    /**
     * Gets whether the full-screen ad loaded (true) or failed (false).
     */
    public interface AdapterAdListener
    {
        public void onAdLoaded(final boolean pLoaded);
    }

    /**
     * Spacing between ad pages after the first, used by isPotentialAdPosition.
     */
    private static final int                                        AD_INTERVAL            = 10;
    /**
     * Set from each response; unlike FFXBaseAdapter, negatives are not clamped here.
     */
    private              int                                        mTotalResultsAvailable = 0;
    private              FFXBaseAdapter.AdapterListener             mAdapterListener;
    private              UrlImageViewCallback                       mOnImageLoadedListener;
    private              AdapterAdListener                          mAdListener;
    private              ZoomImageView.ZoomImageViewListener        mZoomImageViewListener;
    /**
     * Raised in before() and cleared in after(), so page instantiation does not start a second
     * fetch while one runs.
     */
    private              boolean                                    mIsLoadingMoreInProgress      = false;
    private              String                                     mQueryStringWithoutOffset;
    /**
     * Sent back as a filter on the next request and replaced by the count returned in each
     * response.
     */
    private              int                                        mPreviousSponsoredOutfitCount = 0;
    /**
     * Applied to each new OutfitView and pushed to live ones by showOutfitItems.
     */
    private              boolean                                    mShowItems                    = true;
    /**
     * Once true, getCount adds one page and instantiateItem may place the ad view.
     */
    private              boolean                                    mFullScreenAdIsInjected       = false;
    /**
     * Page of the first ad slot, set by insertAd; null means no ad page exists.
     */
    private              Integer                                    mFirstAdPosition              = null;
    /**
     * Page where the ad view was last placed; getRealPosition shifts pages after it back by one.
     */
    private              Integer                                    mCurrentAdPosition            = null;
    private final        ArrayList<Outfit>                          mOutfits                      = new ArrayList<Outfit>();
    /**
     * Views currently instantiated, added in instantiateItem and removed in destroyItem, so
     * showOutfitItems and cleanUp reach only live pages.
     */
    private final        ArrayList<OutfitView>                      mOutfitViews                  = new ArrayList<OutfitView>();
    private final        FFXAsyncRequest                            mLoadNextItemsTask            = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener()
    {

        @Override
        public void onResult(final JSONObject pResult)
        {
            // Outfits are added first, so onItemsLoaded fires before onTotalResultsSet; the
            // sponsored count stored last feeds the next request's filter.
            addOutfits(ObjectFactory.getOutfits(FFXApiResultHelper.getResultSet(pResult)), true);
            setTotalResultsAvailable(FFXApiResultHelper.getTotalResultsAvailable(pResult));
            setSponsoredOutfitCount(FFXApiResultHelper.getSponsoredOutfitCount(pResult));
        }

        @Override
        public void onError(final ApiError pApiError)
        {
            ;
        }

        @Override
        public JSONObject doInBackground()
        {
            // Builds, for example, "...&offset=20&filter[previousSponsoredOutfitCount]=2".
            // The offset counts outfits only, not the injected ad page.
            return (mQueryStringWithoutOffset != null) ? FFXApiRequests.send(mQueryStringWithoutOffset + "&offset=" + mOutfits.size() + "&filter[previousSponsoredOutfitCount]=" + getSponsoredOutfitCount()) : null;
        }

        @Override
        public void before()
        {
            mIsLoadingMoreInProgress = true;
        }

        @Override
        public void after()
        {
            mIsLoadingMoreInProgress = false;
            // Runs after success and after error alike, so the dialog closes and the flag drops
            // even when the request fails.
            FFXDialogs.stopLoadingDialog();
        }
    });
    private              AdView                                     mAdView;
    private              Context                                    mContext;

    public GalleryPagerAdapter(final Context pContext,
                               final ArrayList<Outfit> pOutfits)
    {
        // May be null; initFullScreenAds then creates no ad view.
        mContext = pContext;

        if (pOutfits != null)
        {
            mOutfits.addAll(pOutfits);
        }

        // The ad is created and its load requested at construction; with remove-ads enabled,
        // mAdView stays null.
        if(!FFXStreetStyleApp.getUser_2().hasRemoveAdsEnabled())
        {
            initFullScreenAds();
            loadFullScreenAd();
        }
    }

    private void initFullScreenAds()
    {
        if (mContext != null)
        {
            mAdView = new AdView(mContext, "YOUR_ALVIRO_AD_TOKEN", AdHelper.getAppropriateAdSize());
            // The listener only reports load success or failure, to analytics and to mAdListener;
            // the other callbacks do nothing.
            mAdView.setListener(new AdListener()
            {
                @Override
                public void onAdPresentScreen(final Ad pAd)
                {

                }

                @Override
                public void onAdLoad(final Ad pAd)
                {
                    GoogleAnalyticsTasks.trackAdvertisement("AlviroFullScreen", true);

                    if (mAdListener != null)
                    {
                        // mAdListener is read when the callback fires, so a listener set after
                        // construction still receives the result.
                        mAdListener.onAdLoaded(true);
                    }
                }

                @Override
                public void onAdLeaveApplication(final Ad pAd)
                {

                }

                @Override
                public void onAdFailedToLoad(final Ad pAd)
                {
                    GoogleAnalyticsTasks.trackAdvertisement("AlviroFullScreen", false);

                    if (mAdListener != null)
                    {
                        mAdListener.onAdLoaded(false);
                    }
                }

                @Override
                public void onAdDismissScreen(final Ad pAd)
                {

                }

                @Override
                public void onAdClick(final Ad pAd)
                {

                }
            });
        }
    }

    /**
     * Does nothing when no ad view was created, that is, with a null context or remove-ads
     * enabled.
     */
    private void loadFullScreenAd()
    {
        if (mAdView != null)
        {
            mAdView.loadAd();
        }
    }

    @Override
    public int getCount()
    {
        // With 40 outfits and the ad injected the pager has 41 pages; before insertAd it has 40.
        return (mFullScreenAdIsInjected) ? mOutfits.size() + 1 : mOutfits.size();
    }

    private boolean isPotentialAdPosition(final int pPosition)
    {
        // A page is an ad page at mFirstAdPosition and every AD_INTERVAL pages after it: with first
        // 25, pages 25, 35 and 45 qualify, none below 25.
        return (mFirstAdPosition != null && (pPosition == mFirstAdPosition || (pPosition > mFirstAdPosition && (pPosition - mFirstAdPosition) % AD_INTERVAL == 0)));
    }

    /**
     * Maps a pager page to an outfit index. With the ad at page 25, page 26 shows outfit 25 and
     * page 24 shows outfit 24. Before any ad was placed, pages map one to one. The ad page itself
     * is returned unchanged, but instantiateItem handles that page before this mapping.
     */
    public int getRealPosition(int pAdapterPosition)
    {
        int realPosition = pAdapterPosition;

        if (mCurrentAdPosition != null && pAdapterPosition >= mCurrentAdPosition)
        {
            if (pAdapterPosition == mCurrentAdPosition)
            {
                realPosition = pAdapterPosition;
            }
            else if (pAdapterPosition > mCurrentAdPosition)
            {
                realPosition = pAdapterPosition - 1;
            }
        }

        return realPosition;
    }

    /**
     * The first ad slot becomes the total count reported by the server: with 50 available, page 50
     * is the ad. The method does not call notifyDataSetChanged, so the pager sees the extra page
     * only after the caller notifies.
     */
    public void insertAd()
    {
        mFirstAdPosition = getTotalResultsAvailable();
        mFullScreenAdIsInjected = true;
    }

    public Integer getAdPosition()
    {
        return mCurrentAdPosition;
    }

    @Override
    public Object instantiateItem(View collection, int position)
    {
        final View view;

        if ((mFullScreenAdIsInjected) &&
                isPotentialAdPosition(position))
        {
            // ad position
            mCurrentAdPosition = position;
            ((ViewPager) collection).addView(mAdView, 0);
            view = mAdView;
        }
        else
        {
            // outfit view
            final int realPosition = getRealPosition(position);
            // Each page gets a new OutfitView. Its listeners read the adapter's fields when an
            // event fires, so setOutfitListener and setOnOutfitLoadCompleteListener take effect
            // even for pages already built.
            final OutfitView outfitView = new OutfitView(mContext);
            view = outfitView;

            outfitView.setZoomImageViewListener(new ZoomImageView.ZoomImageViewListener()
            {
                @Override
                public void onZoom(float pScaleFactor)
                {
                    if (mZoomImageViewListener != null)
                    {
                        mZoomImageViewListener.onZoom(pScaleFactor);
                    }
                }

                @Override
                public void onDoubleClick()
                {
                    if (mZoomImageViewListener != null)
                    {
                        mZoomImageViewListener.onDoubleClick();
                    }
                }

                @Override
                public void onClick()
                {
                    if (mZoomImageViewListener != null)
                    {
                        mZoomImageViewListener.onClick();
                    }
                }
            });

            outfitView.setOnOutfitLoadCompleteListener(new UrlImageViewCallback()
            {

                @Override
                public void onLoaded(ImageView pImageView, Bitmap pLoadedBitmap, String pUrl, boolean pLoadedFromCache)
                {
                    if (mOnImageLoadedListener != null)
                    {
                        mOnImageLoadedListener.onLoaded(pImageView, pLoadedBitmap, pUrl, pLoadedFromCache);
                    }
                }
            });

            // A page whose index is beyond the loaded outfits stays empty but is still added and
            // tracked.
            if (mOutfits != null &&
                    realPosition >= 0 &&
                    realPosition < mOutfits.size())
            {
                final Outfit outfit = mOutfits.get(realPosition);

                if (outfit != null)
                {
                    outfitView.setOutfitItems(outfit.getItems());
                    outfitView.loadOutfit(outfit.getImageStandardURL());
                }
            }

            outfitView.showItems(mShowItems);

            mOutfitViews.add(outfitView);
            ((ViewPager) collection).addView(outfitView, 0);

            // check if it's time to load next items
            if (isItTimeToLoadMoreItems(realPosition))
            {
                // The check uses the outfit index against getCount(), which includes the ad page
                // once injected.
                loadOutfits();
            }
        }

        return view;
    }

    /**
     * The position is near the end of getCount(), which includes the ad page once it is injected;
     * more are loaded while fewer outfits than the total are in.
     */
    public boolean isItTimeToLoadMoreItems(final int pPosition)
    {
        // With 40 outfits, no ad and 100 available, indexes 31 to 39 qualify; nothing qualifies
        // once all 100 are loaded or while a fetch runs.
        return ((pPosition > (getCount() - 10)) &&
                !mIsLoadingMoreInProgress &&
                (mOutfits.size() < getTotalResultsAvailable()));
    }

    /**
     * Needs a non-empty query set through setQueryString first; otherwise no request starts.
     */
    public void loadOutfits()
    {
        if (mQueryStringWithoutOffset != null && !mQueryStringWithoutOffset.isEmpty())
        {
            mLoadNextItemsTask.start();
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Uses only the view object, not the position, which is why cleanUp can pass 0. Outfit views
     * are cleaned up and untracked. The ad view gets a new ad load requested when its page goes
     * away. Either view is then removed from the pager.
     */
    @Override
    public void destroyItem(View collection, int position, Object view)
    {
        if (view != null && view instanceof OutfitView)
        {
            ((OutfitView) view).cleanUp();
            mOutfitViews.remove((OutfitView) view);
        }

        if (view != null && view instanceof AdView)
        {
            ((AdView) view).loadAd();
        }

        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the page's view itself as its key, so identity of the two
        // objects decides the match.
        return view.equals(object);
    }

    @Override
    public void finishUpdate(View container)
    {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
    }

    /**
     * Returns no state, and restoreState ignores what it gets, so pager state is not kept across
     * recreation.
     */
    @Override
    public Parcelable saveState()
    {
        return null;
    }

    @Override
    public void startUpdate(View container)
    {
    }

    /**
     * A null list changes nothing; otherwise the listener gets getCount(), which counts the ad
     * page when injected.
     */
    public void addOutfits(final ArrayList<Outfit> pOutfits, final boolean pNotifyAfterwards)
    {
        if (pOutfits != null)
        {
            mOutfits.addAll(pOutfits);

            if (pNotifyAfterwards)
            {
                notifyDataSetChanged();
            }

            if (mAdapterListener != null)
            {
                mAdapterListener.onItemsLoaded(getCount());
            }
        }
    }

    /**
     * Takes an outfit index, not a pager page; a sponsored value of 1 marks the outfit, and
     * out-of-range indexes give false.
     */
    public boolean isItSponsoredOutfit(int pPosition)
    {
        Outfit outfit = getOutfit(pPosition);
        boolean isSponsored = (outfit != null) ? (outfit.getSponsored() == 1) : false;

        return isSponsored;
    }

    public void setTotalResultsAvailable(int pTotalResults)
    {
        mTotalResultsAvailable = pTotalResults;

        if (mAdapterListener != null)
        {
            mAdapterListener.onTotalResultsSet(pTotalResults);
        }
    }

    public int getTotalResultsAvailable()
    {
        return mTotalResultsAvailable;
    }

    public void setQueryString(final String pQueryUrlStringWithoutOffset)
    {
        mQueryStringWithoutOffset = pQueryUrlStringWithoutOffset;
    }

    public String getQueryString()
    {
        return mQueryStringWithoutOffset;
    }

    public void setSponsoredOutfitCount(final int pCount)
    {
        mPreviousSponsoredOutfitCount = pCount;
    }

    public int getSponsoredOutfitCount()
    {
        return mPreviousSponsoredOutfitCount;
    }

    /**
     * Indexes into the outfit list directly, with no ad shift; out of range yields null.
     */
    public Outfit getOutfit(final int pPosition)
    {
        if (pPosition >= 0 && pPosition < mOutfits.size())
        {
            return mOutfits.get(pPosition);
        }

        return null;
    }

    /**
     * Stores the flag for pages built later and applies it to every live outfit view now.
     */
    public void showOutfitItems(final boolean pShow)
    {
        mShowItems = pShow;

        // show hide in created views
        for (int i = 0; i < mOutfitViews.size(); ++i)
        {
            final OutfitView outfitView = mOutfitViews.get(i);

            if (outfitView != null)
            {
                outfitView.showItems(pShow);
            }
        }
    }

    /**
     * Compares ids by int value and returns an outfit index; a null id or no match returns 0, the
     * same as the first outfit.
     */
    public int findOutfitPosition(final Integer pOutfitId)
    {
        if (pOutfitId != null)
        {
            for (int i = 0; i < mOutfits.size(); i++)
            {
                Outfit outfit = mOutfits.get(i);

                if (outfit != null && outfit.getId() != null && outfit.getId().intValue() == pOutfitId.intValue())
                {
                    return i;
                }
            }
        }

        return 0;
    }

    public ArrayList<Outfit> getOutfits()
    {
        // Returns the adapter's own list, so changes a caller makes alter what the pages show.
        return mOutfits;
    }

    public void setOnOutfitLoadCompleteListener(final UrlImageViewCallback pCallback)
    {
        mOnImageLoadedListener = pCallback;
    }

    public void setOutfitListener(final ZoomImageView.ZoomImageViewListener pZoomImageViewListener)
    {
        mZoomImageViewListener = pZoomImageViewListener;
    }

    public void setAdapterListener(final FFXBaseAdapter.AdapterListener pAdapterListener)
    {
        mAdapterListener = pAdapterListener;
    }

    public void setAdListener(final AdapterAdListener pAdListener)
    {
        mAdListener = pAdListener;
    }

    /**
     * Destroys each tracked outfit view through destroyItem, then drops all outfits and the three
     * forwarding listeners. Callbacks from pages built earlier then reach nothing.
     */
    public void cleanUp(View pVieWPager)
    {
        if (pVieWPager != null)
        {
            // iterate over a copy, destroyItem removes entries from mOutfitViews
            for (View outfitView : new ArrayList<OutfitView>(mOutfitViews))
            {
                destroyItem(pVieWPager, 0, outfitView);
            }
        }

        mOutfitViews.clear();
        mOutfits.clear();

        mZoomImageViewListener = null;
        mOnImageLoadedListener = null;
        mAdapterListener = null;
    }
}

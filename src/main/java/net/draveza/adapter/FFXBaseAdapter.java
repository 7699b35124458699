/*
 * Base for paging list adapters: stub BaseAdapter methods returning 0 or null for subclasses to
 * override, plus shared paging state. It holds the listener, the total reported by the server, a
 * loading flag and a saved scroll position; subclasses set the flag around requests and compare
 * their count against the total to decide when to fetch more.
 */
package net.draveza.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class FFXBaseAdapter extends BaseAdapter
{
    /**
     * Callbacks for paging: onItemsLoaded gets the count after a page arrives, onTotalResultsSet
     * the total reported by the server.
     */
    public interface AdapterListener
    {
        public void onItemsLoaded(final int pTotalItemsLoaded);

        public void onTotalResultsSet(final int pTotalResultsAvailable);
    }

    @Override
    public int getCount()
    {
        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return null;
    }

    public AdapterListener adapterListener;
    /**
     * Stored for subclasses that build their own paged queries; nothing in this class reads it.
     */
    private String         queryStringWithoutOffset;
    private boolean        isLoadingInProgress       = false;
    private int            totalResultsAvailable;
    private int            savedAdapterPosition      = 0;

    public FFXBaseAdapter()
    {
        super();
    }

    public void setTotalResultsAvailable(int pTotalResultsAvailable)
    {
        // Negative totals are clamped to 0, so the check getCount() < total stays false and no
        // further loading starts.
        if (pTotalResultsAvailable < 0)
        {
            pTotalResultsAvailable = 0;
        }

        this.totalResultsAvailable = pTotalResultsAvailable;

        if (adapterListener != null)
        {
            adapterListener.onTotalResultsSet(this.totalResultsAvailable);
        }
    }

    public int getTotalResultsAvailable()
    {
        return this.totalResultsAvailable;
    }

    public void setQueryStringWithoutOffset(final String pQuery)
    {
        this.queryStringWithoutOffset = pQuery;
    }

    public String getQueryStringWithoutOffset()
    {
        return this.queryStringWithoutOffset;
    }

    public void setAdapterListener(AdapterListener pAdapterListener)
    {
        this.adapterListener = pAdapterListener;
    }

    public boolean isLoadingInProgress()
    {
        return isLoadingInProgress;
    }

    public void setLoadingInProgress(boolean isLoadingInProgress)
    {
        this.isLoadingInProgress = isLoadingInProgress;
    }

    /**
     * A negative position is saved as 0, so a later restore never scrolls to a negative index.
     */
    public void saveAdapterPosition(final int pAdapterPosition)
    {
        if (pAdapterPosition < 0)
        {
            this.savedAdapterPosition = 0;
        }
        else
        {
            this.savedAdapterPosition = pAdapterPosition;
        }
    }

    public int getSavedAdapterPosition()
    {
        return this.savedAdapterPosition;
    }

    /**
     * Same rule as CommentsAdapter.isItTimeToLoadMoreItems: within the last 9 positions, idle, and
     * fewer items than the total; with 20 items and 50 available, positions 11 to 19 qualify.
     */
    public boolean isReadyToLoadMoreItems(final int pCurrentPosition)
    {
        return ((pCurrentPosition > (getCount() - 10)) &&
                !isLoadingInProgress() &&
                (getCount() < getTotalResultsAvailable()));
    }
}

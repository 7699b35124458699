/*
 * Adapter for a list of comments on one outfit, fetched from the API in pages of 30 and appended
 * as the user scrolls. An FFXAsyncRequest handles fetching: before() raises the shared loading
 * flag, doInBackground asks for the next page at offset getCount(), onResult stores the server's
 * total and appends the parsed comments, and after() clears the flag and reports the new count to
 * adapterListener. getView builds rows through a ViewHolder, shows comments marked via
 * markNewComment in bold, and starts the next page once a row near the end is drawn. addComment
 * prepends locally without notifying.
 */
package net.draveza.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.helper.FFXDateFormatter;
import net.draveza.objects.ApiError;
import net.draveza.objects.Comment;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Outfit;
import net.draveza.thirdparty.RoundedImageView;

import org.json.JSONObject;

public class CommentsAdapter extends FFXBaseAdapter
{
    /**
     * Caches a row's child views on the row through setTag, so recycled rows skip the findViewById
     * lookups; each field may be null if the layout lacks that id, and getView checks each one
     * before use.
     */
    private static class ViewHolder
    {
        private TextView mCommentText;
        private TextView mCommentAuthor;
        private TextView mCommentTime;
        private RoundedImageView mUserProfileImage;
    }

    /**
     * Comments in display order; getCount() is its size, and that size is also the offset of the
     * next page request.
     */
    private final ArrayList<Comment> mComments       = new ArrayList<Comment>();
    /**
     * Comment ids registered by markNewComment; getView shows any comment whose id is here in
     * bold.
     */
    private final ArrayList<Integer> mNewComments    = new ArrayList<Integer>();
    private final FFXAsyncRequest mOutfitCommentsRequest  = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

        @Override
        public void onResult(final JSONObject pResult)
        {
            // The total is set before the comments are added, so the notify inside addComments
            // already sees the new limit for isItTimeToLoadMoreItems.
            setTotalResultsAvailable(FFXApiResultHelper.getTotalResultsAvailable(pResult));
            addComments(ObjectFactory.getComments(FFXApiResultHelper.getResultSet(pResult)), true);
        }

        @Override
        public void onError(final ApiError pApiError)
        {
            ;
        }

        @Override
        public JSONObject doInBackground()
        {
            // Asks for 30 comments on the outfit, starting after those already held: with 60
            // loaded, the offset is 60. A null outfit yields a null result instead of a request.
            return (mOutfit != null) ? FFXApiRequests.getComments(mOutfit.getId(), "Outfit", 30, getCount(), false) : null;
        }

        @Override
        public void before()
        {
            // Sets the flag checked by isItTimeToLoadMoreItems, so rows drawn during the fetch
            // don't start a second request.
            setLoadingInProgress(true);
        }

        @Override
        public void after()
        {
            FFXDialogs.stopLoadingDialog();
            setLoadingInProgress(false);

            // The listener is the public field inherited from FFXBaseAdapter and gets the count
            // after the page was appended.
            if (adapterListener != null)
            {
                adapterListener.onItemsLoaded(getCount());
            }
        }
    });
    private       Outfit             mOutfit;
    private       LayoutInflater     mLayoutInflator;
    private       Context            mContext;

    public CommentsAdapter(final Context pContext, final Outfit pOutfit)
    {
        // A null context falls back to the application context, so the inflater below can always
        // be created.
        if (pContext != null)
        {
            mContext = pContext;
        }
        else
        {
            mContext = FFXStreetStyleApp.getInstance().getApplicationContext();
        }

        mLayoutInflator = LayoutInflater.from(mContext);
        mOutfit = pOutfit;
    }

    /**
     * Appends to the end of the list, keeping the server's order; a null list changes nothing and
     * sends no notification.
     */
    public void addComments(final ArrayList<Comment> pComments, final boolean pNotifyAfterwards)
    {
        if (pComments != null)
        {
            mComments.addAll(pComments);

            if (pNotifyAfterwards)
            {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount()
    {
        return mComments.size();
    }

    @Override
    public Comment getItem(int position)
    {
        if ((position >= 0) && (position < mComments.size()))
        {
            return mComments.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        if ((position >= 0) && (position < mComments.size()))
        {
            // Comments without an id report 0, the same value as out-of-range positions.
            return (mComments.get(position).getId() != null) ? mComments.get(position).getId() : 0;
        }

        return 0;
    }

    /**
     * Puts the comment at the top by rebuilding the list as the new one followed by the old ones.
     * It does not call notifyDataSetChanged, so the list view shows it only after the caller
     * notifies.
     */
    public void addComment(final Comment pComment)
    {
        if (pComment != null)
        {
            final ArrayList<Comment> newComments = new ArrayList<Comment>();
            newComments.add(pComment);
            newComments.addAll(mComments);

            mComments.clear();
            mComments.addAll(newComments);
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder holder;
        final Comment comment;

        if (convertView == null)
        {
            holder = new ViewHolder();

            if (mLayoutInflator != null)
            {
                convertView = mLayoutInflator.inflate(R.layout.adapter_outfit_comment_item, null);
            }
            else
            {
                // Without an inflater no row can be built, so a null view is returned for an empty
                // convertView.
                return convertView;
            }

            holder.mCommentText = (TextView) convertView.findViewById(R.id.comment_text);
            holder.mCommentAuthor = (TextView) convertView.findViewById(R.id.comment_author);
            holder.mCommentTime = (TextView) convertView.findViewById(R.id.comment_time);
            holder.mUserProfileImage = (RoundedImageView) convertView.findViewById(R.id.comment_author_thumb);

            if (holder.mUserProfileImage != null)
            {
                holder.mUserProfileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            convertView.setTag(holder);
        }
        else
        {
            // A recycled row carries the holder stored by setTag when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        comment = getItem(position);

        if (comment != null)
        {
            // start async loading of user picture
            if (holder.mUserProfileImage != null && comment.getUser() != null)
            {
                // The picture is fetched asynchronously into the recycled ImageView.
                UrlImageViewHelper.setUrlDrawable(
                        holder.mUserProfileImage,
                        getItem(position).getUser().getImageCommentURL(),
                        null,
                        600000L);
            }

            if (holder.mCommentTime != null)
            {
                holder.mCommentTime.setText(FFXDateFormatter.getFormattedElapsedTimeAsString(comment.getDatetime()));
            }

            if (holder.mCommentText != null)
            {
                holder.mCommentText.setText(comment.getContent());

                if (mNewComments.contains(comment.getId()))
                {
                    holder.mCommentText.setTypeface(Typeface.DEFAULT_BOLD);
                }
                else
                {
                    // Resetting to the plain typeface is needed because a recycled row may still
                    // be bold from a new comment it showed before.
                    holder.mCommentText.setTypeface(Typeface.DEFAULT);
                }
            }

            if (holder.mCommentAuthor != null && comment.getUser() != null)
            {
                holder.mCommentAuthor.setText(comment.getUser().getName());
            }

            // Drawing a row near the end starts the next page; see isItTimeToLoadMoreItems for the
            // bounds.
            if (isItTimeToLoadMoreItems(position))
            {
                loadNextItems();
            }
        }

        return convertView;
    }

    private void loadNextItems()
    {
        if (mOutfit != null)
        {
            mOutfitCommentsRequest.start();
        }
    }

    /**
     * Starts the first page, or the next one, on request; it does nothing while no outfit is set.
     */
    public void load()
    {
        loadNextItems();
    }

    public boolean isItTimeToLoadMoreItems(final int pPosition)
    {
        // True within the last 9 rows while no fetch runs and more exist: with 30 loaded and 75
        // available, positions 21 to 29 qualify; once 75 are loaded, nothing does.
        return ((pPosition > (getCount() - 10)) &&
                !isLoadingInProgress() &&
                (getCount() < getTotalResultsAvailable()));
    }

    /**
     * Matches by id with equals; a null id or no match returns 0, the same as the first comment's
     * position.
     */
    public int findPosition(final Integer pCommentId)
    {
        if (pCommentId != null)
        {
            for (int i = 0; i < mComments.size(); i++)
            {
                if (pCommentId.equals(mComments.get(i).getId()))
                {
                    return i;
                }
            }
        }

        return 0;
    }

    public void markNewComment(final Integer pNewCommentId)
    {
        if (pNewCommentId != null)
        {
            mNewComments.add(pNewCommentId);
        }
    }

    /**
     * Empties the comments only; the new-comment ids and the total from the server are kept.
     */
    public void clear(final boolean pNotifyDataSetChanged)
    {
        mComments.clear();

        if (pNotifyDataSetChanged)
        {
            notifyDataSetChanged();
        }
    }
}

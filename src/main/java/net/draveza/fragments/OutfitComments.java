/*
 * Shows one outfit's header (image, name, owner, like and comment counts) above two tabs in a view
 * flipper: a pull-to-refresh list of comments and a pull-to-refresh grid of users who liked the
 * outfit. analyseArguments runs from onActivityCreated and resolves the outfit from either a JSON
 * string argument or an id. With an id, it loads details from the server first when the object is
 * not created yet. Only after that does init wire views, listeners and the comments tab, so the
 * view code assumes mOutfit is set. The likes adapter is built lazily on the first tab tap, and
 * onDestroy stops the send request, clears both adapters and drops every view reference.
 */
package net.draveza.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.adapter.CommentsAdapter;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.UserAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.analytics.INFOnlineTrackingTasks;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.Comment;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Outfit;
import net.draveza.objects.User;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;
import net.draveza.views.UrlImageView;
import net.draveza.views.Views;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutfitComments extends BaseFragment {

	private PullToRefreshListView mCommentLV;
	private TextView mInfoUserNameTV, mOutfitNameTV, mCommentCountTV;
	private UrlImageView mOutfitImageWIV;
	private EditText mCommentET;
	private RelativeLayout mTabCommentsRL, mTabUserLikesRL;
	private ImageView mSendCommentIV, mTabCommentsDeviderIV,
			mTabUserLikesDeviderIV, mOutfitDescription;
	private ViewFlipper mViewFlipper;
	private CommentsAdapter mCommentsAdapter;
	private UserAdapter mUserGVAdapter;
	private Outfit mOutfit;
	private FFXAsyncRequest mSendCommentTask;
	/**
	 * Id from the "CommentId" argument; the adapter marks it, and after the first load it selects
	 * that comment's row once, then is reset to null so later reloads don't jump again.
	 */
	private Integer scrollToComment;
	/**
	 * True when the outfit was resolved from "outfit_id" rather than a JSON object; decides
	 * whether tapping the image opens a one-outfit gallery or simply goes back.
	 */
	private boolean mOutfitWasUnknownBefore = false;
	/**
	 * The tab constants double as flipper child indices and as the switch cases in the tracking
	 * code.
	 */
	private static final int TAB_COMMENTS = 0;
	private static final int TAB_LIKES = 1;
	private PullToRefreshGridView mUserGV;
	private TextView mLikesTV;
	private LinearLayout mContainerLL;

	// #############################################
	// Android methods
	// #############################################
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_outfit_comments, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps mOutfit and both adapters across configuration changes
		// instead of recreating them.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreate because init reaches views through getView(), which
		// only exists once onCreateView has returned the inflated layout.
		analyseArguments();
	}

	// #############################################
	// Local methods
	// #############################################
	private void init() {
		initViews();
		initViewListeners();

		// Guarded because init can run from the server callback, when the fragment may no longer
		// be attached.
		if (getActivity() != null) {
			// Panning keeps the comment field visible above the keyboard instead of resizing the
			// layout.
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		// Views and listeners must be set up first, since tab switching and the comment adapter
		// write to those fields.
		setViewFlipperPosition(TAB_COMMENTS);
		// init the tabs
		initOutfitComments(true);
	}

	private void analyseArguments() {
		Bundle bundle = getArguments();

		if (bundle != null) {

			if (bundle.containsKey("CommentId"))
				scrollToComment = bundle.getInt("CommentId");

			// If the JSON fails to parse, the exception is swallowed and init never runs, so the
			// screen stays unpopulated.
			if (bundle.containsKey("ObjectOutfit")) {
				try {
					mOutfit = (Outfit) ObjectFactory.getOutfit(new JSONObject(
							bundle
									.getString("ObjectOutfit")));
					mOutfitWasUnknownBefore = false;
					init();
				} catch (JSONException e) {
				}
			} else if (bundle.containsKey("outfit_id")) {
				// Retrieve the data from the database / server with the
				// outfitId
				mOutfit = ObjectFactory.getOutfit(bundle.getInt("outfit_id"));

				// An outfit that is not created yet is fetched first, and init is deferred to the
				// onCreated callback behind a loading dialog.
				if (!mOutfit.isCreated()) {
					FFXDialogs.startLoadingDialog(getActivity());
					mOutfit.loadDetailsFromServer(bundle.getInt("outfit_id"),
							new Outfit.OutfitListener() {

								@Override
								public void onCreated() {
									mOutfitWasUnknownBefore = true;
									init();
								}
							});
				} else {
					mOutfitWasUnknownBefore = true;
					init();
				}
			}
		}
	}

	/**
	 * Parses a new Outfit from the JSON argument on every call; returns null when the bundle or
	 * key is missing or parsing fails.
	 */
	private Outfit getOutfit(Bundle bundle) {
		if (bundle != null && bundle.containsKey("ObjectOutfit")) {
			try {
				return ObjectFactory.getOutfit(new JSONObject(
						bundle.getString("ObjectOutfit")));
			} catch (JSONException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Prefers the "outfit_id" int; otherwise it falls back to the id of the parsed JSON outfit,
	 * re-reading getArguments() rather than the passed bundle, and returns null if neither yields
	 * an outfit.
	 */
	private Integer getOutfitId(Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey("outfit_id")) {
				return bundle.getInt("outfit_id");
			} else {
				final Outfit o = getOutfit(getArguments());

				if (o != null) {
					return o.getId();
				}
			}
		}
		return null;
	}

	private void initViews() {
		mContainerLL = (LinearLayout) getView().findViewById(
				R.id.root_ll);
		mCommentLV = (PullToRefreshListView) getView().findViewById(
				R.id.commentsListView);
		mInfoUserNameTV = (TextView) getView().findViewById(
				R.id.textViewCommentsUserName);
		mOutfitNameTV = (TextView) getView().findViewById(
				R.id.textViewCommentsOutfitName);
		mOutfitImageWIV = (UrlImageView) getView().findViewById(
				R.id.comment_outfit_thumb);
		mCommentET = (EditText) getView().findViewById(R.id.new_comment);
		mSendCommentIV = (ImageView) getView().findViewById(
				R.id.new_comment_send);
		mViewFlipper = (ViewFlipper) getView().findViewById(R.id.flipper);
		mTabCommentsRL = (RelativeLayout) getView().findViewById(
				R.id.tabCommentsRL);
		mTabCommentsDeviderIV = (ImageView) getView().findViewById(
				R.id.tabCommentsDeviderIV);
		mTabUserLikesRL = (RelativeLayout) getView().findViewById(
				R.id.tabUserLikesRL);
		mTabUserLikesDeviderIV = (ImageView) getView().findViewById(
				R.id.tabUserLikesDeviderIV);
		mUserGV = (PullToRefreshGridView) getView().findViewById(
				R.id.view2);
		mOutfitDescription = (ImageView) getView().findViewById(
				R.id.outfit_description_iv);
		mLikesTV = (TextView) getView().findViewById(R.id.likesTV);
		mCommentCountTV = (TextView) getView().findViewById(R.id.comment_tv);

		if (mOutfitImageWIV != null)
			mOutfitImageWIV.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// Hides the keyboard and clears focus so that opening the screen does not start typing in
		// the comment field.
		if (mCommentET != null) {
			InputMethodManager imm = (InputMethodManager) getView()
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCommentET.getWindowToken(), 0);

			mCommentET.clearFocus();
		}

		if (mLikesTV != null) {
			// Preliminary count from the outfit, e.g. 12 favs gives "12 Likes"; the users adapter
			// later overwrites it with the server total.
			mLikesTV.setText(mOutfit.getNumFavs() + " Likes");
		}

		if (mCommentCountTV != null) {
			mCommentCountTV.setText(mOutfit.getNumComments() + " "
					+ getResources().getString(R.string.comments));
		}

		if (mOutfitNameTV != null)
			mOutfitNameTV.setText(mOutfit.getName());

		if (mInfoUserNameTV != null && mOutfit.getUser() != null) {
			mInfoUserNameTV.setText(mOutfit.getUser().getName());
		}

		if (mOutfitImageWIV != null && mOutfit != null)
			mOutfitImageWIV.loadImage(mOutfit.getImageStandardURL());

		// The description icon is wired and shown only for a non-empty description; otherwise the
		// field is set to null.
		if (!StringHelper.isNullOrEmpty(mOutfit.getDescription())
				&& mOutfitDescription != null) {
			mOutfitDescription.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOutfit != null) {
						FFXDialogs.showAlert(getActivity(),
								mOutfit.getName(), mOutfit.getDescription(),
								true);
					}

				}
			});
			mOutfitDescription.setVisibility(View.VISIBLE);
		} else {
			mOutfitDescription = null;
		}

	}

	/**
	 * Builds a fresh adapter on each call, replacing any previous one; the refresh path passes
	 * false because it calls load() itself and shows no loading dialog.
	 */
	private void initOutfitComments(final boolean loadAfterwards) {
		mCommentsAdapter = new CommentsAdapter(getActivity(), mOutfit);
		// scrollToComment may be null here, in which case no comment is targeted.
		mCommentsAdapter.markNewComment(scrollToComment);

		if (mCommentLV != null)
			mCommentLV.setAdapter(mCommentsAdapter);

		// Load the comments
		if (loadAfterwards) {
			FFXDialogs.startLoadingDialog(getActivity());

			mCommentsAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {

				@Override
				public void onTotalResultsSet(int totalResults) {
					if (mCommentCountTV != null) {
						mCommentCountTV.setText(totalResults
								+ " "
								+ getResources().getString(
										R.string.comments));
					}
				}

				@Override
				public void onItemsLoaded(int currentAmount) {
					if (mCommentLV != null) {
						// Ends the pull indicator for both the initial load and pull-to-refresh
						// reloads.
						mCommentLV.onRefreshComplete();
					}
					
					if(scrollToComment != null && mCommentLV != null && mCommentsAdapter != null) {
						// findPosition maps the comment id to a row index in the inner ListView;
						// clearing scrollToComment afterwards makes this a one-time jump.
						mCommentLV.getRefreshableView().setSelection(mCommentsAdapter.findPosition(scrollToComment));
						scrollToComment = null;
					}
				}
			});
			mCommentsAdapter.load();
		}
	}

	/**
	 * The query asks for users who faved this outfit, 30 at a time starting at offset 0, and is
	 * handed to the adapter as its base query string.
	 */
	private void initUsers(boolean loadAfterwards) {
		mUserGVAdapter = new UserAdapter(getView().getContext(),
				(JSONArray) null, 1);

		// Tablets request the "imagePreviewURL" image quality key instead of the adapter's
		// default.
		if (Device.isTablet())
			mUserGVAdapter.setImageQuality("imagePreviewURL");

		mUserGVAdapter.setQueryStringWithoutOffset(FFXApiCore
				.getQueryStringFromParameter(FFXApiRequests
						.getUsersWhoHaveFavedAnOutfit(mOutfit.getId(),
								30, 0, true), true));
		// The listener is attached before setAdapter and load so that the first result already
		// updates the likes label and stops the refresh indicator.
		mUserGVAdapter.setAdapterListener(new FFXBaseAdapter.AdapterListener() {

			@Override
			public void onTotalResultsSet(int totalResults) {
				if (mLikesTV != null) {
					mLikesTV.setText(totalResults + " Likes");
				}
			}

			@Override
			public void onItemsLoaded(int currentAmount) {
				if (mUserGV != null) {
					mUserGV.onRefreshComplete();
				}
			}
		});

		if (mUserGV != null)
			mUserGV.setAdapter(mUserGVAdapter);

		// Load the users who liked the outfit
		if (loadAfterwards) {
			FFXDialogs.startLoadingDialog(getActivity());

			mUserGVAdapter.load();

		}
	}

	/**
	 * Switches the flipper child, moves the blue highlight to the active tab's divider, and
	 * reports the screen to both analytics services; e.g. outfit 42 on the likes tab tracks
	 * "/users/outfit/42". Tracking only happens when both divider views exist, and any position
	 * other than the two tabs is treated like the comments tab.
	 */
	private void setViewFlipperPosition(int position) {
		if (mViewFlipper != null) {
			if (position >= 0 && position <= mViewFlipper.getChildCount())
				mViewFlipper.setDisplayedChild(position);

			if (mTabCommentsDeviderIV != null && mTabUserLikesDeviderIV != null) {
				switch (position) {
				case TAB_COMMENTS:
					mTabCommentsDeviderIV
							.setImageResource(R.color.holo_blue_light);
					mTabUserLikesDeviderIV
							.setImageResource(android.R.color.transparent);
					if (mOutfit != null) {
						GoogleAnalyticsTasks
								.trackScreen(
										"/comments/outfit"
												+ "/"
												+ mOutfit.getId(),
										false);
					} else {
						GoogleAnalyticsTasks
								.trackScreen(
										"/comments/outfit",
										false);
					}

					INFOnlineTrackingTasks
							.trackScreen("/comments/outfit");
					break;

				case TAB_LIKES:
					mTabCommentsDeviderIV
							.setImageResource(android.R.color.transparent);
					mTabUserLikesDeviderIV
							.setImageResource(R.color.holo_blue_light);
					if (mOutfit != null) {
						GoogleAnalyticsTasks
								.trackScreen(
										"/users/outfit"
												+ "/" + mOutfit.getId(),
										false);
					} else {
						GoogleAnalyticsTasks
								.trackScreen(
										"/users/outfit",
										false);
					}

					INFOnlineTrackingTasks
							.trackScreen("/users/outfit");
					break;

				default:
					mTabCommentsDeviderIV
							.setImageResource(R.color.holo_blue_light);
					mTabUserLikesDeviderIV
							.setImageResource(android.R.color.transparent);
					if (mOutfit != null) {
						GoogleAnalyticsTasks
								.trackScreen(
										"/comments/outfit"
												+ "/"
												+ mOutfit.getId(),
										false);
					} else {
						GoogleAnalyticsTasks
								.trackScreen(
										"/comments/outfit",
										false);
					}

					INFOnlineTrackingTasks
							.trackScreen("/comments/outfit");
					break;
				}
			}
		}
	}

	// #############################################
	// Lifecycle
	// #############################################
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes one fixed key/value pair before the superclass saves, so the saved bundle always
		// holds at least one entry.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The pending send request is stopped before the views its callbacks touch are set to null
		// below.
		if (mSendCommentTask != null) {
			mSendCommentTask.stop();
			mSendCommentTask = null;
		}

		if (mCommentsAdapter != null) {
			mCommentsAdapter.clear(true);
			mCommentsAdapter = null;
		}

		if (mUserGVAdapter != null) {
			mUserGVAdapter.clear(true);
			mUserGVAdapter = null;
		}

		// The root layout is handed to Views.unbindDrawables before its reference is dropped.
		Views.unbindDrawables(mContainerLL);
		
		mContainerLL = null;
		mCommentLV = null;
		mOutfitNameTV = null;
		mInfoUserNameTV = null;
		mOutfitImageWIV = null;
		mCommentET = null;
		mSendCommentIV = null;
		mTabCommentsRL = null;
		mTabUserLikesRL = null;
		mTabCommentsDeviderIV = null;
		mTabUserLikesDeviderIV = null;
		mViewFlipper = null;
		mUserGVAdapter = null;
		mUserGV = null;
		mLikesTV = null;
		mOutfitDescription = null;
		mCommentCountTV = null;
	}

	// #############################################
	// Listeners
	// #############################################
	private void initViewListeners() {
		if (mInfoUserNameTV != null) {
			mInfoUserNameTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mOutfit != null)
						Jump.intoProfile(mOutfit.getUser());
				}
			});
		}

		if (mOutfitImageWIV != null) {
			mOutfitImageWIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An outfit reached by id opens a gallery holding just this outfit, titled
					// from the owner's name; one passed in as JSON goes back instead.
					if (mOutfitWasUnknownBefore) {
						ArrayList<Outfit> list = new ArrayList<Outfit>();
						list.add(mOutfit);

						Jump.intoGallery(
										null,
										list,
										null,
										null,
										null,
										null,
										StringHelper.getProfileOutfitsTitle(mOutfit.getUser() .getName()),
										null);
					} else {
						getActivity().onBackPressed();
					}
				}
			});
		}

		if (mSendCommentIV != null) {
			mSendCommentIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Anonymous users get the authentication dialog instead of a send attempt.
					if (!FFXStreetStyleApp.getUser_2().isLoggedIn()) {
						FFXDialogs
								.showNotAuthenticatedDialog(getActivity());
					} else {
						sendComment();
					}
				}
			});
		}

		if (mTabCommentsRL != null) {
			mTabCommentsRL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setViewFlipperPosition(TAB_COMMENTS);

					if (mCommentsAdapter == null)
						initOutfitComments(true);
				}
			});
		}

		if (mTabUserLikesRL != null) {
			mTabUserLikesRL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setViewFlipperPosition(TAB_LIKES);

					if (mUserGVAdapter == null)
						initUsers(true);
				}
			});
		}

		if (mCommentLV != null) {
			// Lets focusable child views inside comment rows receive focus instead of the whole
			// row swallowing it.
			mCommentLV.getRefreshableView().setItemsCanFocus(true);
			mCommentLV
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// the list's header takes the first position
							position -= 1;
							if (position >= 0 && mCommentsAdapter != null)
								Jump.intoProfile(mCommentsAdapter.getItem(
										position).getUser());
						}

					});
			mCommentLV
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// A refresh clears the existing adapter and reloads from scratch;
							// without one, it builds an adapter without the loading dialog and
							// loads it here.
							if (mCommentsAdapter != null) {
								mCommentsAdapter.clear(true);
								mCommentsAdapter.load();
							} else {
								initOutfitComments(false);
								mCommentsAdapter.load();
							}
						}
					});
		}

		if (mUserGV != null) {
			mUserGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (mUserGVAdapter != null) {
						// Unlike the comment list, grid positions map straight to adapter items
						// with no header offset.
						Jump.intoProfile(mUserGVAdapter.getItem(position));
					}
				}
			});
			mUserGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

				@Override
				public void onRefresh(
						PullToRefreshBase<StaggeredGridView> refreshView) {
					// Same refresh pattern as the comment list: clear and reload, or build without
					// a dialog and then load.
					if (mUserGVAdapter != null) {
						mUserGVAdapter.clear(true);
						mUserGVAdapter.load();
					} else {
						initUsers(false);
						mUserGVAdapter.load();
					}
				}
			});
		}
	}

	// #############################################
	// Task methods
	// #############################################
	private void sendComment() {
		if (mCommentET != null) {
			String mCommentText = mCommentET.getText().toString();
			// Requires at least two characters, e.g. "a" shows the length toast while "ok" is
			// sent; whitespace counts, so two spaces pass.
			if (mCommentText.length() > 1) {
				InputMethodManager imm = (InputMethodManager) getView()
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCommentET.getWindowToken(), 0);

				// The request object is created once and reused; each send calls start() on the
				// same instance.
				if (mSendCommentTask == null)
					initSendCommentTask();

				mSendCommentTask.start();
			} else {
				// The toast is skipped while the activity is finishing.
				if (!getActivity().isFinishing())
					Toast.makeText(getActivity(), R.string.comment_length,
							Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void initSendCommentTask() {
		// doInBackground posts the field's current text as a comment on type "Outfit" for this
		// outfit's id, returning null if the field is gone. before and after bracket the request
		// with the loading dialog.
		mSendCommentTask = new FFXAsyncRequest(
				new FFXAsyncRequest.RequestListener() {

					@Override
					public void onResult(JSONObject result) {
						GoogleAnalyticsTasks
								.trackCommentSend(mOutfit
										.getId());

						// On success the new comment is built locally from the logged-in user's
						// JSON and the field text, with datetime "now", instead of reloading the
						// list.
						Comment newComment = new Comment();
						User me = new User();
						me.create(FFXStreetStyleApp
								.getUser_2().getJSONObject());
						newComment.setUser(me);
						// The text is read again from the field, so this must happen before the
						// field is cleared at the end of this callback.
						newComment.setContent(mCommentET.getText()
								.toString());
						newComment.setDatetime("now");

						if (mCommentLV != null) {
							if (mCommentsAdapter != null) {
								mCommentsAdapter
										.addComment(newComment);
								mCommentsAdapter.notifyDataSetChanged();
							}
							((ListView) mCommentLV
									.getRefreshableView())
									.setSelection(0);
						}

						if (mCommentET != null)
							mCommentET.setText("");
					}

					@Override
					public void onError(ApiError error) {
						FFXDialogs.showErrorToast(getActivity());
					}

					@Override
					public JSONObject doInBackground() {
						return mCommentET != null ? FFXApiRequests
								.sendComment(
										"Outfit",
										mOutfit.getId(),
										mCommentET.getText().toString())
								: null;
					}

					@Override
					public void before() {
						FFXDialogs.startLoadingDialog(getActivity());
					}

					@Override
					public void after() {
						FFXDialogs.stopLoadingDialog();
					}
				});
	}

	/**
	 * Repeats the analytics screen tracking for whichever flipper child is showing, without
	 * changing the tab dividers.
	 */
	@Override
	public void onBecomeVisibleFromBackstack() {
		super.onBecomeVisibleFromBackstack();
		if (mViewFlipper != null) {

			switch (mViewFlipper.getDisplayedChild()) {
			case TAB_COMMENTS:
				if (mOutfit != null) {
					GoogleAnalyticsTasks.trackScreen(
							"/comments/outfit"
									+ "/" + mOutfit.getId(), false);
				} else {
					GoogleAnalyticsTasks
							.trackScreen(
									"/comments/outfit",
									false);
				}

				INFOnlineTrackingTasks
						.trackScreen("/comments/outfit");
				break;

			case TAB_LIKES:
				if (mOutfit != null) {
					GoogleAnalyticsTasks.trackScreen(
							"/users/outfit"
									+ "/" + mOutfit.getId(), false);
				} else {
					GoogleAnalyticsTasks
							.trackScreen(
									"/users/outfit",
									false);
				}

				INFOnlineTrackingTasks
						.trackScreen("/users/outfit");
				break;

			default:
				if (mOutfit != null) {
					GoogleAnalyticsTasks.trackScreen(
							"/comments/outfit"
									+ "/" + mOutfit.getId(), false);
				} else {
					GoogleAnalyticsTasks
							.trackScreen(
									"/comments/outfit",
									false);
				}

				INFOnlineTrackingTasks
						.trackScreen("/comments/outfit");
				break;
			}
		}
	}

	@Override
	public void onFollowUser(User user, boolean follow) {
		super.onFollowUser(user, follow);
		// The likes grid is re-rendered unless the fragment is visible with the comments tab
		// showing, and only when the followed user is one of the grid's items.
		if (mViewFlipper != null && !(isVisible() && mViewFlipper.getDisplayedChild() == TAB_COMMENTS)) {
			if (user != null && mUserGVAdapter != null
					&& mUserGVAdapter.contains(user)) {
				mUserGVAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public String getFragmentIdentifier() {
		String outfitId;
		// Id sources in order: the outfit JSON, then "outfit_id", then the tag. For outfit 42 this
		// returns "net.draveza.fragments.OutfitComments42".
		final Outfit o = getOutfit(getArguments());

		if (o != null) {
			outfitId = "" + o.getId();
		} else {
			// A null Integer from getOutfitId becomes the string "null" here, which the following
			// check detects.
			outfitId = "" + getOutfitId(getArguments());
		}

		if(outfitId.contains("null")) {
			// no outfit id known, fall back to the tag to stay unique
			outfitId = "" + getTag();
		}

		return getClass().getName() + outfitId;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

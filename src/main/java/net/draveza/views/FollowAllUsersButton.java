/*
 * Shows one "follow all" button for a list of users. When clicked, it follows each listed user
 * whom the local relation store marks with status 4, the value this code writes when unfollowing.
 * A caller passes the list in through init(ArrayList), which works out followAll from the store
 * and restyles the button. Each follow goes through updateUserStatus, which writes status 1 to the
 * store, starts UpdateFriendStatusService, raises the signed-in user's following count and
 * notifies FollowUserEventManager listeners. followAll is the flag that both the click handler and
 * updateButtonUI read.
 */
package net.draveza.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.databases.DatabaseHandler;
import net.draveza.databases.UserRelationDatabase;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.eventmanagers.FollowUserEventManager;
import net.draveza.objects.User;
import net.draveza.services.UpdateFriendStatusService;

public class FollowAllUsersButton extends Button {

	private Context context;
	/**
	 * True once every listed user is followed. A click then only shows a toast, and updateButtonUI
	 * picks the active drawable and the green text.
	 */
	private boolean followAll = false;
	private ArrayList<User> users;
	/**
	 * Fetched once when the view is built and may be null. With no store, a click follows every
	 * eligible user, and isFollowingAll reports false.
	 */
	private UserRelationDatabase userRelationDatabase = DatabaseHandler.getUserRelationDatabase();
	private int followAllDrawableResourceActive = R.drawable.rounded_green_transparent;
	private int followAllDrawableResourceInactive = R.drawable.rounded_ffx_transparent;

	public FollowAllUsersButton(Context context) {
		super(context);
		init(context);
	}

	public FollowAllUsersButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FollowAllUsersButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		setFocusable(false);
		setFocusableInTouchMode(false);
		setGravity(Gravity.CENTER);
		setTextSize(13);

		updateButtonUI();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!FFXStreetStyleApp.getUser_2().isLoggedIn()) {
					FFXDialogs.showNotAuthenticatedDialog(getContext());
				} else if (followAll) {
					if (getContext() != null) {
						Toast.makeText(getContext(), "You follow them already!", Toast.LENGTH_SHORT).show();
					}
				} else {
					if (users != null) {
						for (User user : users) {
							// Skips null entries, users without an id, and the signed-in user, so
							// no one follows themselves.
							if (user == null || user.getId() == null || user.equals(FFXStreetStyleApp.getUser_2())) {
								continue;
							}

							// With no store there is no status to check, so every remaining user
							// gets a follow request.
							if (userRelationDatabase == null) {
								updateUserStatus(user, true);
								continue;
							}

							int userStatus = userRelationDatabase.getUserStatus(user.getId());
							switch (userStatus) {
							case 4:
								updateUserStatus(user, true);
								break;
							}
						}
						// Set even when no one was followed, for example with an empty list, so a
						// second click only shows the toast.
						followAll = true;
						updateButtonUI();
						GoogleAnalyticsTasks.trackFollowAllUsers(true, users.size());
					}
				}
			};
		});
	}

	private void updateButtonUI() {
		if (followAll) {
			setText(getResources().getString(R.string.follow_all));
			setTextColor(getResources().getColor(R.color.green_follow));
			setBackgroundResource(followAllDrawableResourceActive);
		} else {
			setText(getResources().getString(R.string.follow_all));
			setBackgroundResource(followAllDrawableResourceInactive);
			setTextColor(getResources().getColor(R.color.ffx_pink_native));
		}
	}

	private void updateUserStatus(User user, boolean follow) {
		if (user != null) {
			Intent intent = new Intent().setClass(context, UpdateFriendStatusService.class);
			intent.putExtra("Id", user.getId());

			// The count is read again on each call, so a loop adds up: with 5 following and three
			// users at status 4, the count ends at 8.
			int userFollowingAmount = FFXStreetStyleApp.getUser_2().getNumFollowing();
			if (follow) {
				intent.putExtra("friendStatus", "1");
				userFollowingAmount++;
			} else {
				intent.putExtra("friendStatus", "0");
				userFollowingAmount--;
			}
			// Clamps at zero: unfollowing at a count of 0 gives -1, which is stored as 0.
			if (userFollowingAmount < 0) {
				userFollowingAmount = 0;
			}

			if (userRelationDatabase != null) {
				if (follow) {
					userRelationDatabase.setUserStatus(user.getId(), 1);
				} else {
					userRelationDatabase.setUserStatus(user.getId(), 4);
				}
			}

			if (context != null) {
				context.startService(intent);
			}

			FFXStreetStyleApp.getUser_2().setNumFollowing(userFollowingAmount);
			FollowUserEventManager.notifiyFollowUserListeners(user, follow);
		}
	}

	/**
	 * A null list is ignored, which leaves the earlier list and flag in place.
	 */
	public void init(ArrayList<User> users) {
		if (users != null) {
			this.users = users;
			followAll = isFollowingAll();
			updateButtonUI();
		}
	}

	public void setFollowAllDrawableResourceActive(int drawableId) {
		this.followAllDrawableResourceActive = drawableId;
		updateButtonUI();
	}

	public void setFollowAllDrawableResourceInactive(int drawableId) {
		this.followAllDrawableResourceInactive = drawableId;
		updateButtonUI();
	}

	/**
	 * Returns false if the list or the store is null, or if any entry is null or has status 4. An
	 * empty list, or one holding only the signed-in user, returns true.
	 */
	private boolean isFollowingAll() {
		if (users != null && userRelationDatabase != null) {
			for (User user : users) {
				if (user == null) {
					return false;
				}

				if (user.equals(FFXStreetStyleApp.getUser_2())) {
					continue;
				}

				int userStatus = userRelationDatabase.getUserStatus(user.getId());
				switch (userStatus) {
				case 4:
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
}

/*
 * Toggles the follow state for a single user. The last known relation status is kept in
 * userStatus, and the button draws itself from it. A caller binds the user with init(User), which
 * hides the button for the signed-in user and otherwise loads the status from the relation store.
 * A click flips the status and, through updateUserStatus, writes the store, starts
 * UpdateFriendStatusService, adjusts the signed-in user's following count and notifies
 * FollowUserEventManager listeners.
 */
package net.draveza.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.databases.DatabaseHandler;
import net.draveza.databases.UserRelationDatabase;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.eventmanagers.FollowUserEventManager;
import net.draveza.objects.User;
import net.draveza.services.UpdateFriendStatusService;

public class FollowUserButton extends Button {

	private Context context;
	private User user;
	/**
	 * Starts at 4, the value written on unfollow, so a button with no user bound reads as
	 * "follow".
	 */
	private int userStatus = 4;
	private UserRelationDatabase userRelationDatabase = DatabaseHandler.getUserRelationDatabase();

	public FollowUserButton(Context context) {
		super(context);
		init(context);
	}

	public FollowUserButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FollowUserButton(Context context, AttributeSet attrs, int defStyle) {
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
				} else {
					// Statuses 1 and 3 both count as followed and switch to 4, and 4 switches to
					// 1. Any other value leaves the status as it is and draws the follow look.
					switch (userStatus) {
					case 1:
					case 3:
						// The field changes before the request is made. It changes even when
						// updateUserStatus sends nothing because no user or id is bound.
						userStatus = 4;
						updateUserStatus(false);
						break;
					case 4:
						userStatus = 1;
						updateUserStatus(true);
						break;
					}
					updateButtonUI();
				}
			};

		});
	}

	private void updateButtonUI() {
		switch (userStatus) {
		case 1:
		case 3:
			setText(getResources().getString(R.string.profile_following));
			setTextColor(getResources().getColor(R.color.green_follow));
			setBackgroundResource(R.drawable.rounded_green_transparent);
			break;
		case 4:
		default:
			setText(getResources().getString(R.string.profile_follow));
			setBackgroundResource(R.drawable.rounded_ffx_transparent);
			setTextColor(getResources().getColor(R.color.ffx_pink_native));
			break;
		}
	}

	private void updateUserStatus(boolean follow) {
		if (user != null && user.getId() != null) {
			Intent intent = new Intent().setClass(context, UpdateFriendStatusService.class);
			intent.putExtra("Id", user.getId());

			int userFollowingAmount = FFXStreetStyleApp.getUser_2().getNumFollowing();
			if (follow) {
				intent.putExtra("friendStatus", "1");
				userFollowingAmount++;
			} else {
				intent.putExtra("friendStatus", "0");
				userFollowingAmount--;
			}
			// Clamps the count at zero, so unfollowing at 0 stores 0, not -1.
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
	 * A null user is ignored and leaves the previous binding and status in place.
	 */
	public void init(User user) {
		if (user != null) {
			this.user = user;
			if (FFXStreetStyleApp.getUser_2().getId() != null && user.getId() != null
					&& FFXStreetStyleApp.getUser_2().getId().equals(user.getId())) {

				setVisibility(View.INVISIBLE);
			} else {
				// Only the INVISIBLE state, which is set above for the signed-in user, is undone
				// here; a GONE set by a caller stays.
				if (getVisibility() == View.INVISIBLE) {
					setVisibility(View.VISIBLE);
				}

				// Without a store or an id, the status from the previously bound user is kept,
				// which matters when the view is reused for another user.
				if (userRelationDatabase != null && user.getId() != null) {
					userStatus = userRelationDatabase.getUserStatus(user.getId());
				}
				updateButtonUI();
			}
		}
	}
}

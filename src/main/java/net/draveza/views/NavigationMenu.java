/*
 * Builds the app's side navigation drawer. It inflates the drawer layout into itself, finds the
 * header and item views, fills the header with the signed-in user's picture and name, and wires
 * each item to a Jump call that opens a screen. The activity feed and profile items need a
 * signed-in user and show the not-authenticated dialog otherwise. Outfit list items pass a Bundle
 * carrying a query string without offset and an analytics screen name. The upload item opens an
 * ImageChooserDialog, checks the picked image and forwards its URI; it is also the only item that
 * reports to the OnItemClickListener.
 */
package net.draveza.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.HashMap;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequestHelper;
import net.draveza.api.FFXApiRequests;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.dialogs.ImageChooserDialog;
import net.draveza.helper.StringHelper;
import net.draveza.thirdparty.RoundedImageView;
import net.draveza.utils.Jump;

public class NavigationMenu extends RelativeLayout {
	
	//header
	private RoundedImageView profilePicture;
	private TextView userNameTV;

	//navigation_items
	private LinearLayout activityFeedItemLL;
	private LinearLayout outfitsFromFriendsLL;
	private LinearLayout newOutfitsItemLL;
	private LinearLayout topOutfitsItemLL;
	private LinearLayout outfitsOfTheDayItemLL;
	private LinearLayout outfitsOfTheWeekItemLL;
	private LinearLayout discoverItemLL;
	private LinearLayout findFriendsItemLL;
	private LinearLayout profileSectionLL;
	private LinearLayout uploadOutfitItemLL;
	private RelativeLayout ffxHeaderArea;
	private LinearLayout searchItemLL;

	/**
	 * Set through setOnItemClickListener. Only the upload item calls it, after its dialog is
	 * shown.
	 */
	public OnItemClickListener onItemClickListener;
	/**
	 * Kept between clicks and cleared by its cancel listener, so a new dialog is built after each
	 * cancel or each accepted image.
	 */
	private ImageChooserDialog imageChooserDialog;

	public NavigationMenu(Context context) {
		super(context);
		init(context);
	}

	public NavigationMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NavigationMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (context != null) {
			// Inflated with no parent and then added, so every findViewById below searches the
			// drawer layout inside this view.
			View view = this.inflate(context, R.layout.include_navigation_drawer, null);

			addView(view);

			// Views must be found before listeners are attached. Each listener step checks its
			// field for null, so a layout without that item is simply left unwired.
			initViews();
			initViewListeners();
		}
	}

	private void initViews() {
		profileSectionLL = (LinearLayout) findViewById(R.id.profile_section_ll);
		profilePicture = (RoundedImageView) findViewById(R.id.userWIV);
		activityFeedItemLL = (LinearLayout) findViewById(R.id.drawerFriendStreamLL);
		newOutfitsItemLL = (LinearLayout) findViewById(R.id.drawerNewOutfitsLL);
		topOutfitsItemLL = (LinearLayout) findViewById(R.id.drawerTopOutfitsLL);
		outfitsOfTheDayItemLL = (LinearLayout) findViewById(R.id.drawerOutfitsOfTheDayLL);
		outfitsOfTheWeekItemLL = (LinearLayout) findViewById(R.id.drawerOutfitsOfTheWeekLL);
		discoverItemLL = (LinearLayout) findViewById(R.id.drawerDiscoverLL);
		findFriendsItemLL = (LinearLayout) findViewById(R.id.drawerFindFriendsLL);
		uploadOutfitItemLL = (LinearLayout) findViewById(R.id.drawerUploadOutfitLL);
		searchItemLL = (LinearLayout) findViewById(R.id.drawerSearchLL);
		ffxHeaderArea = (RelativeLayout) findViewById(R.id.ffx_header_ll);
		userNameTV = (TextView) findViewById(R.id.user_name_tv);
		outfitsFromFriendsLL = (LinearLayout) findViewById(R.id.drawerOutfitsFromFriendsLL);

		// A missing or empty image URL falls back to a fixed default thumbnail address.
		if (profilePicture != null) {
			profilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String profileImageUrl = FFXStreetStyleApp.getUser_2().getImageStandardURL();
			if (StringHelper.isNullOrEmpty(profileImageUrl)) {
				profileImageUrl = "http://media1.outfitshare.example/profiles/thumb_default.jpg";
			}
			setProfileImage(profileImageUrl);
		}
		setUserName(FFXStreetStyleApp.getUser_2().getName());
	}

	private void initViewListeners() {
		if (activityFeedItemLL != null) {
			activityFeedItemLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FFXStreetStyleApp.getUser_2().isLoggedIn()) {
						Jump.intoActivityFeed(null);
					} else {
						FFXDialogs.showNotAuthenticatedDialog(getContext());
					}
				}
			});
		}

		if (outfitsFromFriendsLL != null) {
			outfitsFromFriendsLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> parameterList = new HashMap<String, String>();
					// Limits the outfits to those of the signed-in user's friends by passing that
					// user's id as an extra request parameter.
					parameterList.put("user_id_friends_outfits", "" + FFXStreetStyleApp.getUser_2().getId());
					String query = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(parameterList, 30,
							0, false, null, true), true);

					Bundle bundle = new Bundle();
					bundle.putString("queryStringWithoutOffset", query);
					bundle.putInt("LoadingResultFallback", 2);
					bundle.putString("GAGalleryScreenName", "/outfits/friends");

					Jump.intoOutfitOverview(bundle, getResources().getString(R.string.outfits_from_friends));
				}
			});
		}
		if (newOutfitsItemLL != null) {
			newOutfitsItemLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("queryStringWithoutOffset", FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(1));
					bundle.putString("GAGalleryScreenName", "/outfits/new/all");

					Jump.intoOutfitOverview(bundle, getResources().getString(R.string.popupmenu_newoutfits));
				}
			});
		}
		if (topOutfitsItemLL != null) {
			topOutfitsItemLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("queryStringWithoutOffset", FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(3));
					bundle.putString("GAGalleryScreenName", "/outfits/top/day");
					bundle.putInt("focusedOutfit", 10);

					Jump.intoOutfitOverview(bundle, getResources().getString(R.string.popupmenu_topoutfits));
				}
			});
		}
		if (outfitsOfTheDayItemLL != null) {
			outfitsOfTheDayItemLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> parameterList = new HashMap<String, String>();
					// Selects outfits by tag, as the week item does with its own tag.
					parameterList.put("tags", "the outfit of the day");
					String query = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(parameterList, 30,
							0, false, null, true), true);

					Bundle bundle = new Bundle();
					bundle.putString("queryStringWithoutOffset", query);
					bundle.putString("GAGalleryScreenName", "/outfits/ootd");

					Jump.intoOutfitOverview(bundle, getResources().getString(R.string.outfits_of_the_day));
				}
			});
		}
		if (outfitsOfTheWeekItemLL != null) {
			outfitsOfTheWeekItemLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> parameterList = new HashMap<String, String>();
					parameterList.put("tags", "the outfit of the week");
					String query = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(parameterList, 30,
							0, false, null, true), true);

					Bundle bundle = new Bundle();
					bundle.putString("queryStringWithoutOffset", query);
					bundle.putString("GAGalleryScreenName", "/outfits/ootw");
					Jump.intoOutfitOverview(bundle, getResources().getString(R.string.outfits_of_the_week));
				}
			});
		}
		if (discoverItemLL != null) {
			discoverItemLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Jump.intoDiscover(null);
				}
			});
		}
		if (findFriendsItemLL != null) {
			findFriendsItemLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Jump.intoFriendFinder(null);
				}
			});
		}
		if (profileSectionLL != null) {
			profileSectionLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FFXStreetStyleApp.getUser_2().isLoggedIn()) {
						Jump.intoProfile(FFXStreetStyleApp.getUser_2());
					} else {
						FFXDialogs.showNotAuthenticatedDialog(getContext());
					}
				}
			});
		}
		if (uploadOutfitItemLL != null) {
			uploadOutfitItemLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (imageChooserDialog == null) {
						// The cast requires this view to sit in an Activity context; any other
						// context throws ClassCastException here.
						imageChooserDialog = new ImageChooserDialog((Activity) getContext(), new ImageChooserDialog.ImageChooseListener() {
							@Override
							public void onImageSelected(Uri imagePath, Bitmap selectedImageBitmap) {
								boolean imageTooSmall = false;
								try {
									if (selectedImageBitmap != null) {
										// Both sides must be at least 400 pixels: 400x600 passes,
										// while 300x500 shows the toast and stops.
										if (selectedImageBitmap.getWidth() >= 400 && selectedImageBitmap.getHeight() >= 400) {
											imageTooSmall = false;
										} else {
											imageTooSmall = true;
											Toast.makeText(getContext(), R.string.selected_picture_is_invalid, Toast.LENGTH_LONG).show();
										}
										// The bitmap is used only for the size check, so it is
										// recycled right away; only the URI is passed on.
										selectedImageBitmap.recycle();
									}
								} catch (Exception ex) {

								}
								// A null bitmap, or an exception during the check, leaves
								// imageTooSmall false, so the URI still goes through.
								if (imageTooSmall) {
									return;
								}

								if (imagePath != null) {
									if (imageChooserDialog != null) {
										// cancel() also runs the cancel listener below, which
										// clears the stored dialog before the upload screen opens.
										imageChooserDialog.cancel();
									}

									Bundle bundle = new Bundle();
									bundle.putString("ImageUri", imagePath.toString());

									Jump.intoUploadOutfit(bundle);
								}
							}
						}, false);
						imageChooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								imageChooserDialog = null;
							}
						});
					}
					// Shown on every click, whether the dialog was just built or reused.
					imageChooserDialog.show();
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(uploadOutfitItemLL);
					}
				}
			});
		}
		if (searchItemLL != null) {
			searchItemLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Jump.intoSearch(null);
				}
			});
		}
	}
	
	public LinearLayout getProfileSectionView()
	{
		return profileSectionLL;
	}

	public void setProfileImage(String imageURL) {
		if (!StringHelper.isNullOrEmpty(imageURL)) {
			// Loads through UrlImageViewHelper with a cache duration of 600000 ms, which is ten
			// minutes. The callback sets the bitmap only when the view exists and loading returned
			// a bitmap, so a failed load keeps the current picture.
			UrlImageViewHelper.loadUrlDrawable(getContext(), imageURL, 600000L, new UrlImageViewCallback() {
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					if (profilePicture != null && loadedBitmap != null) {
						profilePicture.setImageBitmap(loadedBitmap);
					}
				}
			});
		}
	}

	public void setUserName(String userName) {
		// A null name or a missing view leaves the current text unchanged.
		if (userNameTV != null && userName != null)
			userNameTV.setText(userName);
	}

	public void showFFXHeaderLayout(boolean show) {
		if (ffxHeaderArea != null) {
			if (show) {
				ffxHeaderArea.setVisibility(View.VISIBLE);
				// Raised above its sibling views so it is not covered when shown. Hiding uses
				// INVISIBLE, so the area still takes its space in the layout.
				ffxHeaderArea.bringToFront();
			} else {
				ffxHeaderArea.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Replaces any earlier listener. A null value stops notifications, since the upload click
	 * checks for null.
	 */
	public void setOnItemClickListener(OnItemClickListener l) {
		onItemClickListener = l;
	}

	public interface OnItemClickListener {
		public void onItemClick(View view);
	}
}

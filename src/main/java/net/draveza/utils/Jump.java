package net.draveza.utils;

import android.os.Bundle;

import java.util.ArrayList;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.fragments.ActivityFeed;
import net.draveza.fragments.BaseFragment;
import net.draveza.fragments.Discover;
import net.draveza.fragments.FriendFinder;
import net.draveza.fragments.Gallery;
import net.draveza.fragments.Notifications;
import net.draveza.fragments.OutfitComments;
import net.draveza.fragments.OutfitOverview;
import net.draveza.fragments.Profile;
import net.draveza.fragments.Search;
import net.draveza.fragments.Shopping;
import net.draveza.fragments.Test;
import net.draveza.fragments.UploadOutfit;
import net.draveza.fragments.UserInterests;
import net.draveza.fragments.Users;
import net.draveza.fragments.Webview;
import net.draveza.helper.StringHelper;
import net.draveza.managers.FFXFragmentManager;
import net.draveza.managers.ObjectStorageManager;
import net.draveza.objects.Outfit;
import net.draveza.objects.User;

/**
 * Implements simple jumps into the app's fragments via the registered {@link ActivityInterface}.
 */
public class Jump {
	private static ActivityInterface activityInterface;

    /**
     * Outfits go into ObjectStorageManager and only the returned hash travels in the Bundle under
     * "ObjectOutfits". If storing yields null, the key is left out. Every other argument is
     * likewise only put when non-null.
     */
    public static Gallery intoGallery(String pApiQueryStringWithoutOffset, ArrayList<Outfit> pOutfits, Integer pTotalResultsAvailable, Integer pSponsoredOutfitCount, Integer pOutfitPosition, Integer pFocusedOutfit, String pFragmentTitle, Bundle pExtras) {
		Bundle fragmentArguments = new Bundle();
		if (pOutfits != null) {
            String idHash = ObjectStorageManager.storeObjects(pOutfits);
            if (idHash != null) {
                fragmentArguments.putString("ObjectOutfits", idHash);
            }
		}

        if (pApiQueryStringWithoutOffset != null) {
            fragmentArguments.putString("queryStringWithoutOffset", pApiQueryStringWithoutOffset);
        }

		// "focusedOutfit" and "FocusedOutfit" differ only in case. Bundle keys are case-sensitive,
		// so these are two separate entries filled from two separate parameters.
		if (pOutfitPosition != null) {
			fragmentArguments.putInt("focusedOutfit", pOutfitPosition);
		}
		if (pFocusedOutfit != null) {
            fragmentArguments.putInt("FocusedOutfit", pFocusedOutfit);
		}
        if (pTotalResultsAvailable != null) {
            fragmentArguments.putInt("totalResultsAvailable", pTotalResultsAvailable);
        }
		if (pSponsoredOutfitCount != null) {
            fragmentArguments.putInt("SponsoredOutfitCount", pSponsoredOutfitCount);
		}
		// Extras are merged last, so any key they share with the entries above replaces the value
		// set here.
		if (pExtras != null) {
			fragmentArguments.putAll(pExtras);
		}
		Gallery fragment = new Gallery();
		fragment.setArguments(fragmentArguments);
		// Without a registered interface the fragment is still built and returned but not shown.
		// Every jump method here follows this rule.
		if (activityInterface != null) {
			// A fresh unique tag per call means each jump adds a new fragment rather than reusing
			// one already shown under an older tag.
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(), pFragmentTitle);
		}
        return fragment;
	}

	/**
	 * <p>Jump into the {@link OutfitOverview}.</p>
	 *
	 * @param pArgs
	 *            The fragment arguments; may be null.
	 * @param pFragmentTitle
	 *            The fragment title to show in the action bar.
	 */
	public static OutfitOverview intoOutfitOverview(Bundle pArgs, String pFragmentTitle) {
		OutfitOverview fragment = new OutfitOverview();
		// With null arguments the fragment keeps whatever arguments it was constructed with.
		if (pArgs != null) {
			fragment.setArguments(pArgs);
		}
		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(), pFragmentTitle);
		}
		return fragment;
	}

	/**
	 * Builds the same keys as intoGallery, plus "GAGalleryScreenName", but takes no extras bundle.
	 * Shows the result through the Bundle overload.
	 */
	public static OutfitOverview intoOutfitOverview(String pApiQueryStringWithoutOffset, ArrayList<Outfit> pOutfits, Integer pTotalResultsAvailable, Integer pSponsoredOutfitCount, Integer pOutfitPosition, Integer pFocusedOutfit, String pGoogleAnalyticsGalleryScreenName,
                                                    String pFragmentTitle) {
		Bundle args = new Bundle();
		if (pOutfits != null) {
            String idHash = ObjectStorageManager.storeObjects(pOutfits);
            if (idHash != null) {
                args.putString("ObjectOutfits", idHash);
            }
		}

        if (pApiQueryStringWithoutOffset != null) {
            args.putString("queryStringWithoutOffset", pApiQueryStringWithoutOffset);
        }
		if (pOutfitPosition != null) {
            args.putInt("focusedOutfit", pOutfitPosition);
		}
		if (pFocusedOutfit != null) {
            args.putInt("FocusedOutfit", pFocusedOutfit);
		}
        if (pTotalResultsAvailable != null) {
            args.putInt("totalResultsAvailable", pTotalResultsAvailable);
        }
		if (pSponsoredOutfitCount != null) {
            args.putInt("SponsoredOutfitCount", pSponsoredOutfitCount);
		}
        if (pGoogleAnalyticsGalleryScreenName != null) {
            args.putString("GAGalleryScreenName", pGoogleAnalyticsGalleryScreenName);
        }
        return intoOutfitOverview(args, pFragmentTitle);
	}

	/**
	 * <p>Jump into the user detail view.</p>
	 * @param pUser
	 *            (<b>NOT NULL</b>) User object which should be shown.
	 */
	public static Profile intoProfile(User pUser) {
        Bundle args = new Bundle();
		// The user travels in the arguments as its toString form under "ObjectUser". pUser must
		// not be null, or this line throws before any fragment is created.
		args.putString("ObjectUser", pUser.toString());

		String fragmentTitle;
		Profile fragment = new Profile();
		fragment.setArguments(args);

        // Comparing with the app's current user picks the fixed "my profile" title. Any other user
        // gets a title built from that user's name.
        if (pUser.equals(FFXStreetStyleApp.getUser_2())) {
			fragmentTitle = FFXStreetStyleApp.getInstance().getResources().getString(R.string.popupmenu_myprofile);
        }
		else {
			fragmentTitle = StringHelper.getProfileUserTitle(pUser.getName());
		}

		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(), fragmentTitle);
		}
		return fragment;
	}

	/*
	 * Action jumps start here
	 */
	public static UploadOutfit intoUploadOutfit(Bundle args) {
		UploadOutfit uploadFragment = new UploadOutfit();
		if (args != null) {
			uploadFragment.setArguments(args);
		}
		if (activityInterface != null) {
			activityInterface.onChangeFragment(uploadFragment, FFXFragmentManager.getUniqueFragmentTag(),
					FFXStreetStyleApp.getInstance().getResources().getString(R.string.menu_outfit_upload));
		}
		return uploadFragment;
	}

	public static Discover intoDiscover(Bundle args) {
		Discover fragment = new Discover();
		if (args != null) {
			fragment.setArguments(args);
		}

		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(),
					FFXStreetStyleApp.getInstance().getResources().getString(R.string.discover));
		}
		return fragment;
	}

	public static FriendFinder intoFriendFinder(Bundle args) {
		FriendFinder fragment = new FriendFinder();
		if (args != null) {
			fragment.setArguments(args);
		}
		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(),
					FFXStreetStyleApp.getInstance().getResources().getString(R.string.menu_find_friends));
		}
		return fragment;
	}

	public static Notifications intoNotifications(Bundle args) {
		Notifications fragment = new Notifications();
		if (args != null) {
			fragment.setArguments(args);
		}
		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(),
					FFXStreetStyleApp.getInstance().getResources().getString(R.string.notifications));
		}
		return fragment;
	}

	public static OutfitComments intoOutfitComment(Outfit pOutfit) {
		OutfitComments fragment;
		// A null outfit returns null and skips the activity interface, so nothing is shown.
		if (pOutfit == null) {
			fragment = null;
		} else {
			Bundle args = new Bundle();
			// The outfit is passed as its toString form under "ObjectOutfit".
			args.putString("ObjectOutfit", pOutfit.toString());
			fragment = intoOutfitComment(args);
		}
        return fragment;
	}

	/**
	 * Creates the comments fragment and hands it to the activity interface,
	 * if one is set.
	 */
	public static OutfitComments intoOutfitComment(Bundle args) {

		// create fragment
		OutfitComments fragment = new OutfitComments();

		// add arguments if not null
		if (args != null)
			fragment.setArguments(args);

		// add to fragment manger if interface is set
		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(),
					FFXStreetStyleApp.getInstance().getResources().getString(R.string.comments));
		}

		return fragment;
	}

	public static Search intoSearch(Bundle args) {

		// create fragment
		Search fragment = new Search();

		// add arguments if not null
		if (args != null)
			fragment.setArguments(args);

		// add to fragment manger if interface is set
		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(),
					FFXStreetStyleApp.getInstance().getResources().getString(R.string.search));
		}

		return fragment;
	}

	public static Shopping intoShopping(Bundle args) {

		// create fragment
		Shopping fragment = new Shopping();

		// add arguments if not null
		if (args != null)
			fragment.setArguments(args);

		// add to fragment manger if interface is set
		if (activityInterface != null) {
			// This title is a literal string rather than a string resource.
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(), "Shopping");
		}

		return fragment;
	}

	public static Webview intoWebView(Bundle args) {

		// create fragment
		Webview fragment = new Webview();

		// add arguments if not null
		if (args != null)
			fragment.setArguments(args);

		// add to fragment manger if interface is set
		if (activityInterface != null) {
			// A null action bar title is passed through to the interface unchanged.
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(), null);
		}

		return fragment;
	}

	public static ActivityFeed intoActivityFeed(Bundle args) {

		// create fragment
		ActivityFeed fragment = new ActivityFeed();

		// add arguments if not null
		if (args != null)
			fragment.setArguments(args);

		// add to fragment manger if interface is set
		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(),
					FFXStreetStyleApp.getInstance().getResources().getString(R.string.menu_friend_stream));
		}

		return fragment;
	}

	public static Test intoTest(Bundle args) {

		// create fragment
		Test fragment = new Test();

		// add arguments if not null
		if (args != null)
			fragment.setArguments(args);

		// add to fragment manger if interface is set
		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(),
					FFXStreetStyleApp.getInstance().getResources().getString(R.string.menu_friend_stream));
		}

		return fragment;
	}

	public static UserInterests intoUserInterests(Bundle args) {

		// create fragment
		UserInterests fragment = new UserInterests();

		// add arguments if not null
		if (args != null)
			fragment.setArguments(args);

		// add to fragment manger if interface is set
		if (activityInterface != null) {
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(),
					FFXStreetStyleApp.getInstance().getResources().getString(R.string.interests));
		}

		return fragment;
	}

	public static Users intoUsers(Bundle args, String pFragmentTitle) {
		// create fragment
		Users fragment = new Users();

		// add arguments if not null
		if (args != null)
			fragment.setArguments(args);

		// add to fragment manager if interface is set
		if (activityInterface != null) {
			// The title comes from the caller, so it may be null.
			activityInterface.onChangeFragment(fragment, FFXFragmentManager.getUniqueFragmentTag(), pFragmentTitle);
		}

		return fragment;
	}

	// *****************************************************************************************************************
	// HELPER
	// *****************************************************************************************************************

    /**
	 * Sets the callback that performs the fragment changes.
	 */
	public static void setActivityInterface(ActivityInterface aInterface) {
		// Replaces any earlier interface. Passing null makes later jumps build fragments without
		// showing them.
		activityInterface = aInterface;
	}

	/**
	 * The interface callback.
	 */
	public interface ActivityInterface {
		/**
		 * Change the current fragment to the new one.
		 * 
		 * @param newFragment
		 *            The new fragment which should be set.
		 * @param fragmentTag
		 *            The tag which should used to in the fragment manager.
		 * @param actionBarTitle
		 *            The action bar title which should be displayed.
		 */
		void onChangeFragment(BaseFragment newFragment, String fragmentTag, String actionBarTitle);
	}
}

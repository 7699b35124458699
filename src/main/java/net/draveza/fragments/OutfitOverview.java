/*
 * Shows outfits in a pull-to-refresh staggered grid, filled either from a query string or from an
 * outfit list handed over through ObjectStorageManager under a key given in the arguments.
 * onActivityCreated finds the views, wires the listeners, reads the arguments and builds the
 * adapter, in that order, because the later steps check outfitGV and mIntentResultFallback. A
 * ViewFlipper switches between the grid and a fallback view, driven by the total result count that
 * the adapter reports. Tapping an outfit opens a gallery through Jump, whose callbacks update the
 * adapter and mLastOutfitPosition; that position is restored when the fragment returns from the
 * backstack. The content type derived from the query string decides which filter dialog variant is
 * shown and whether the filter menu item is visible.
 */
package net.draveza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import net.draveza.R;
import net.draveza.adapter.FFXBaseAdapter;
import net.draveza.adapter.OutfitStaggedGridViewAdapter;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequestHelper;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.dialogs.OutfitFilterDialog;
import net.draveza.helper.StringHelper;
import net.draveza.managers.ObjectStorageManager;
import net.draveza.objects.Outfit;
import net.draveza.utils.Jump;
import net.draveza.views.Views;

/**
 * Klasse zum Anzeigen von Outfits in einem StaggedGrid
 */
public class OutfitOverview extends BaseFragment {

	/** Inhalt im Outfit Overview ist unbekannt */
	public static final int GALLERY_CONTENT_TYPE_UNKNOWN = 4;
	/** Inhalt im Outfit Overview sind neue Outfits */
	public static final int GALLERY_CONTENT_TYPE_NEW_OUTFITS = 1;
	/** Inhalt im Outfit Overview sind top Outfits */
	public static final int GALLERY_CONTENT_TYPE_TOP_OUTFITS = 2;
	/** Inhalt im Outfit Overview sind sonstige Outfits */
	public static final int GALLERY_CONTENT_TYPE_OTHER = 3;

	/**
	 * Child indices of the ViewFlipper. The LoadingResultFallback argument is used directly as a
	 * child index, so it has to be one of these values.
	 */
	public static final int POS_OUTFIT_CONTENT = 0;
	public static final int POS_NO_RESULTS = 1;
	public static final int POS_NO_FOLLOWERS = 2;

	/**
	 * Stays UNKNOWN until a non-empty query string arrives. UNKNOWN falls into the default branch
	 * of showOutfitFilter, so the filter does nothing, yet the menu item stays visible because
	 * only OTHER hides it.
	 */
	private int mGalleryContentType = GALLERY_CONTENT_TYPE_UNKNOWN;

	/** Adapter der Outfits in der StaggedGridView */
	private OutfitStaggedGridViewAdapter outfitGA;

	/** View beinhaltet eine StaggedGridView */
	private PullToRefreshGridView outfitGV;

	/**
	 * Written by the gallery's position callback and reset on every tap; null means there is no
	 * selection to restore.
	 */
	private Integer mLastOutfitPosition;
	/**
	 * When set and the adapter reports zero results, the flipper shows this child instead of the
	 * grid.
	 */
	private Integer mIntentResultFallback;

	private String mGoogleAnalyticsGalleryScreen;
	private Button mNoFollowersFindPeopleBtn;
	private ImageView mNoFollowersRefreshIV;

	private ViewFlipper viewFlipper;

	/** Dialog über den die Filterfunktion angewendet wird */
	private OutfitFilterDialog outfitFilterDialog;

	/**
	 * The screen name is updated before initAdapters because initAdapters tracks it. Because no
	 * outfits are passed, the new adapter is built from the query alone; if that query is null or
	 * empty, nothing changes and the old adapter stays in place.
	 */
	private OutfitFilterDialog.OnOptionClickListener onFilterOptionClickListener = new OutfitFilterDialog.OnOptionClickListener() {

		@Override
		public void onOptionClicked(int vid, String queryStringWithoutOffset, String googleAnalyticsScreenName) {
			if (googleAnalyticsScreenName != null) {
				mGoogleAnalyticsGalleryScreen = googleAnalyticsScreenName;
			} else {
				mGoogleAnalyticsGalleryScreen = "/outfits";
			}
			initAdapters(queryStringWithoutOffset, null, 0, null, null, 0);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_outfit_overview, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields survive configuration changes, so onActivityCreated can run again while
		// outfitGA and the filter dialog still exist.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views must come first because the listeners and initAdapters skip their work when
		// outfitGV is null. The fallback views come last because mIntentResultFallback is read
		// from the arguments.
		initViews();
		initViewListeners();
		initOutfitOverviewFromArguments(getArguments());

		if (mIntentResultFallback != null) {
			initResultFallbackViews();
		}
	}

	private void initViews() {

		outfitGV = (PullToRefreshGridView) getView().findViewById(R.id.outfit_gv);

		viewFlipper = (ViewFlipper) getView().findViewById(R.id.view_flipper);
		if (viewFlipper != null) {
			viewFlipper.setDisplayedChild(POS_OUTFIT_CONTENT);
		}
	}

	private void initViewListeners() {
		if (outfitGV != null) {
			outfitGV.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if (outfitGA != null) {
						// Cleared so that a position from an earlier gallery visit is not restored
						// unless the new gallery reports one.
						mLastOutfitPosition = null;
						String title = null;
						if (getActivity() != null && getActivity().getActionBar() != null && getActivity().getActionBar().getTitle() != null) {
							title = getActivity().getActionBar().getTitle().toString();
						}

						// The gallery receives the adapter's current list, query, totals and the
						// tapped position; the action bar title is passed only when every part of
						// it is non-null.
						Gallery gallery = Jump.intoGallery(outfitGA.getQueryStringWithoutOffset(), outfitGA.getOutfits(), outfitGA.getTotalResultsAvailable(), outfitGA.getSponsoredOutfitCount(), pos, null, title, null);
						gallery.setOnViewPagerPositionListener(new Gallery.OnViewPagerPositionListener() {

							@Override
							public void onPositionChange(Integer pos) {
								mLastOutfitPosition = pos;
								if (outfitGA != null) {
									outfitGA.setPositionVisited(pos);
								}
							}

							@Override
							public void onContentChange(ArrayList<Outfit> content) {
								if (content != null && outfitGA != null) {
									// The adapter gets its own copy, so later changes to the
									// gallery's list do not alter the grid's data.
									ArrayList<Outfit> tmp = new ArrayList<Outfit>();
									tmp.addAll(content);
									outfitGA.setOutfits(tmp);
									outfitGA.notifyDataSetChanged();
								}
							}
						});
					}
				}
			});

			outfitGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

				@Override
				public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
					if (outfitGA != null) {
						// Clears the list and reloads it; the pull indicator is stopped in
						// onItemsLoaded. Without an adapter there is nothing to load, so the
						// refresh is completed at once so the indicator doesn't stay spinning.
						outfitGA.clear(true);
						outfitGA.load();
					} else {
						outfitGV.onRefreshComplete();
					}
				}
			});
		}
	}

	private void initResultFallbackViews() {
		if (mIntentResultFallback != null) {
			switch (mIntentResultFallback) {
			// The no-results view has no controls to wire.
			case POS_NO_RESULTS:
				break;
			case POS_NO_FOLLOWERS:
				mNoFollowersFindPeopleBtn = (Button) getView().findViewById(R.id.no_followers_find_people_btn);
				mNoFollowersRefreshIV = (ImageView) getView().findViewById(R.id.no_followers_refresh__iv);

				if (mNoFollowersFindPeopleBtn != null) {
					mNoFollowersFindPeopleBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Jump.intoDiscover(null);
						}
					});
				}

				if (mNoFollowersRefreshIV != null) {
					mNoFollowersRefreshIV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (viewFlipper != null) {
								// Switches back to the grid first. If no adapter was ever built,
								// because neither a query nor outfits were present, the arguments
								// are read again; otherwise the existing adapter reloads.
								viewFlipper.setDisplayedChild(POS_OUTFIT_CONTENT);

								if (outfitGA == null) {
									initOutfitOverviewFromArguments(getArguments());
								} else {
									outfitGA.clear(true);
									FFXDialogs.startLoadingDialog(getActivity());
									outfitGA.load();
								}
							}
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Gibt Query String mit Filterinfos zurück
	 * 
	 * @param bundle
	 * @return String | null
	 */
	private String getQueryString(Bundle bundle) {
		// Returns null when the bundle is null or the key is absent.
		String queryString = null;
		if (bundle != null) {
			if (bundle.containsKey("queryStringWithoutOffset")) {
				queryString = bundle.getString("queryStringWithoutOffset");
			}
		}
		return queryString;
	}

	/**
	 * Setzt Parameter der übergebenen Argumente.
	 * 
	 * @param bundle
	 */
	private void initOutfitOverviewFromArguments(Bundle bundle) {
		if (bundle != null) {
			String queryString = getQueryString(bundle);

			ArrayList<Outfit> outfits = null;
			Integer ffxId = null;
			Integer focusedOutfit = null;
			// Zero counts and null ids are the defaults when the matching keys are missing.
			int totalResultsAvailable = 0;
			int sponsoredCount = 0;

			if (bundle.containsKey("ObjectOutfits")) {
				String storageKey = bundle.getString("ObjectOutfits");
				if (storageKey != null) {
					// The outfits are read from shared storage and the key is removed right away,
					// so a later pass over the same arguments gets its data from the kept adapter
					// or the query string.
					outfits = (ArrayList<Outfit>) ObjectStorageManager.getObjects(storageKey);
					ObjectStorageManager.removeStoredObjects(storageKey);
					if (outfits == null && outfitGA != null) {
						outfits = outfitGA.getOutfits();
					}
				}
			}

			// The keys differ only in case: the lowercase key fills the focused position and the
			// capitalised one fills ffxId.
			if (bundle.containsKey("focusedOutfit")) {
				focusedOutfit = bundle.getInt("focusedOutfit");
			}

			if (bundle.containsKey("FocusedOutfit")) {
				ffxId = bundle.getInt("FocusedOutfit");
			}

			if (bundle.containsKey("totalResultsAvailable")) {
				totalResultsAvailable = bundle.getInt("totalResultsAvailable");
			}

			if (bundle.containsKey("SponsoredOutfitCount")) {
				sponsoredCount = bundle.getInt("SponsoredOutfitCount");
			}

			// The content type is only recomputed for a non-empty query; otherwise it keeps its
			// previous value.
			if (!StringHelper.isNullOrEmpty(queryString)) {
				mGalleryContentType = calculateGalleryContentTypeFromQueryString(queryString);
			}

			if (bundle.containsKey("GAGalleryScreenName")) {
				mGoogleAnalyticsGalleryScreen = bundle.getString("GAGalleryScreenName");
			} else {
				mGoogleAnalyticsGalleryScreen = "/outfits";
			}

			if (bundle.containsKey("LoadingResultFallback")) {
				mIntentResultFallback = bundle.getInt("LoadingResultFallback");
			}

			// Even with both queryString and outfits null this is called, but initAdapters then
			// does nothing.
			initAdapters(queryString, outfits, totalResultsAvailable, focusedOutfit, ffxId, sponsoredCount);
		}
	}

	/**
	 * Initialisiert die Outfit StaggedGrid.
	 * 
	 * @param queryStringWithoutOffset
	 *            Filter für Daten
	 * @param outfits
	 *            vorhandene Outfits oder null
	 * @param focusedOutfitPosition
	 *            Position des Outfits, das fokussiert werden soll
	 */
	private void initAdapters(String queryStringWithoutOffset, ArrayList<Outfit> outfits, int totalResultsAvailable, Integer focusedOutfitPosition, Integer ffxUserProfileId, int sponsoredCount) {
		// The adapter is replaced only when there is a query or a list; otherwise outfitGA keeps
		// its previous value, possibly null.
		if (!StringHelper.isNullOrEmpty(queryStringWithoutOffset) || outfits != null) {
			if (outfitGV != null) {
				// A new adapter replaces any previous one here without clearing it.
				outfitGA = new OutfitStaggedGridViewAdapter(getActivity(), outfits);
				outfitGA.setQueryStringWithoutOffset(queryStringWithoutOffset);
				outfitGA.setTotalResultsAvailable(totalResultsAvailable);
				outfitGA.setSponsoredOutfitCount(sponsoredCount);
				outfitGA.setAdapterListener(new FFXBaseAdapter.AdapterListener() {

					@Override
					public void onTotalResultsSet(int totalResults) {
						// Example: with fallback POS_NO_FOLLOWERS (2) and zero results the flipper
						// shows child 2. With zero results and no fallback, the flipper is left as
						// it is. Any positive count shows the grid.
						if (totalResults == 0 && mIntentResultFallback != null) {
							if (viewFlipper != null) {
								viewFlipper.setDisplayedChild(mIntentResultFallback);
							}
						} else {
							if (totalResults > 0) {
								if (viewFlipper != null) {
									viewFlipper.setDisplayedChild(POS_OUTFIT_CONTENT);
								}
							}
						}
					}

					@Override
					public void onItemsLoaded(int responseItems) {
						if (outfitGV != null) {
							outfitGV.onRefreshComplete();
						}
					}
				});

				outfitGV.setAdapter(outfitGA);

				// Loads only when the adapter starts empty. For example, twenty outfits taken from
				// storage are shown directly without a load.
				if (outfitGA.getCount() == 0) {
					FFXDialogs.startLoadingDialog(getActivity());
					outfitGA.load();
				}

				GoogleAnalyticsTasks.trackScreen(mGoogleAnalyticsGalleryScreen, true);
			}
		}
	}

	/**
	 * Berechnet den Contenttype anhand des Query Strings
	 * 
	 * @param queryString
	 */
	private int calculateGalleryContentTypeFromQueryString(String queryString) {
		// The query is compared with the query strings generated for the values 1 to 6. Values 1
		// and 2 map to NEW, values 3 to 6 map to TOP, and any other query maps to OTHER. Example:
		// a query equal to the string generated for 4 gives TOP.
		int contentType = GALLERY_CONTENT_TYPE_OTHER;

		if (queryString.equals(FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(1))) {
			contentType = GALLERY_CONTENT_TYPE_NEW_OUTFITS;
		} else if (queryString.equals(FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(2))) {
			contentType = GALLERY_CONTENT_TYPE_NEW_OUTFITS;
		} else if (queryString.equals(FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(3))) {
			contentType = GALLERY_CONTENT_TYPE_TOP_OUTFITS;
		} else if (queryString.equals(FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(4))) {
			contentType = GALLERY_CONTENT_TYPE_TOP_OUTFITS;
		} else if (queryString.equals(FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(5))) {
			contentType = GALLERY_CONTENT_TYPE_TOP_OUTFITS;
		} else if (queryString.equals(FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(6))) {
			contentType = GALLERY_CONTENT_TYPE_TOP_OUTFITS;
		}

		return contentType;
	}

	private void showOutfitFilter() {
		GoogleAnalyticsTasks.trackGalleryActions("OutfitFilter", null);

		switch (mGalleryContentType) {
		case GALLERY_CONTENT_TYPE_NEW_OUTFITS:
			// The dialog is created once, with variant 1 for new outfits or 2 for top outfits, and
			// reused on later calls.
			if (outfitFilterDialog == null) {
				outfitFilterDialog = new OutfitFilterDialog(getActivity(), 1, onFilterOptionClickListener);
			}
			outfitFilterDialog.show();
			break;
		case GALLERY_CONTENT_TYPE_TOP_OUTFITS:
			if (outfitFilterDialog == null) {
				outfitFilterDialog = new OutfitFilterDialog(getActivity(), 2, onFilterOptionClickListener);
			}
			outfitFilterDialog.show();
			break;
		case GALLERY_CONTENT_TYPE_OTHER:
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.outfit_options, menu);

		// Only OTHER hides the filter item.
		if (mGalleryContentType == GALLERY_CONTENT_TYPE_OTHER) {
			MenuItem item = menu.findItem(R.id.menu_item_filter);
			if (item != null) {
				item.setVisible(false);
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_item_filter:
			showOutfitFilter();
			break;
		}
		// Every item counts as handled, including ones that are not the filter.
		return true;
	}

	@Override
	public void onBecomeVisibleFromBackstack() {
		super.onBecomeVisibleFromBackstack();

		// Scrolls the grid back to the last outfit viewed in the gallery.
		if (outfitGV != null && mLastOutfitPosition != null) {
			outfitGV.requestFocusFromTouch();
			outfitGV.getRefreshableView().setSelection(mLastOutfitPosition);
		}
	}

	@Override
	public void onOutfitFav(Outfit outfit, boolean likedOutfit) {
		super.onOutfitFav(outfit, likedOutfit);
		// Redraws only while the fragment is hidden and the outfit is in the adapter's list;
		// contains relies on Outfit.equals.
		if (!isVisible() && outfitGA != null && outfit != null && outfitGA.getOutfits() != null && outfitGA.getOutfits().contains(outfit)) {
			outfitGA.notifyDataSetChanged();
		}
	}

	@Override
	public String getFragmentIdentifier() {
		// The identifier joins the class name with the query string; with no query, string
		// concatenation appends "null".
		return this.getClass().getName() + getQueryString(getArguments());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drawables are unbound before the adapter is cleared and dropped; the filter dialog is
		// then cancelled, cleared and released.
		Views.unbindDrawables(outfitGV);
		if (outfitGA != null) {
			outfitGA.clear(true);
			outfitGA = null;
		}

		if (outfitFilterDialog != null) {
			outfitFilterDialog.cancel();
			outfitFilterDialog.clear();
			outfitFilterDialog = null;
		}
	}

}

/*
 * Offers a radio list of outfit feed filters, either two new-outfit choices or four top-outfit
 * periods depending on filterType, and reports the chosen one to an OnOptionClickListener. Each
 * radio button's view id is one of the shifted constants. The checked-change handler maps that id
 * to the query helper argument and the API path, calls the listener, and closes the dialog. clear
 * detaches the listener, after which a selection neither reports nor closes.
 */
package net.draveza.dialogs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.draveza.R;
import net.draveza.api.FFXApiRequestHelper;
import net.draveza.utils.Device;

/**
 * This class shows dialog  for filter option for outfit.
 *
 */
public class OutfitFilterDialog extends BaseDialog {

	/**
	 * Accepted filterType values; any other value builds an empty group.
	 */
	public static final int FILTER_TYPE_NEW_OUTFITS = 1;
	public static final int FILTER_TYPE_TOP_OUTFITS = 2;
	/**
	 * Each id is n shifted left 8 bits, e.g. 3 << 8 = 768. The handler passes the unshifted n (3)
	 * to getQueryStringWithoutOffsetForOutfits, so id >> 8 equals that argument for all six
	 * options.
	 */
	private static final int TOP_OUTFITS_DAY = 3 << 8;
	private static final int TOP_OUTFITS_WEEK = 4 << 8;
	private static final int TOP_OUTFITS_MONTH = 5 << 8;
	private static final int TOP_OUTFITS_ALL = 6 << 8;

	/**
	 * 1 << 8 = 256 and 2 << 8 = 512, distinct from the top-outfit ids 768 through 1536, so one
	 * switch can tell all six apart.
	 */
	private static final int NEW_OUTFITS_ALL = 1 << 8;
	private static final int NEW_OUTFITS_GENUINE = 2 << 8;

	// Fields


	private final float TEXT_SIZE = 16;
	private OnOptionClickListener optionClickListener = null;

	// Views
	private RadioButton topOutfitsDayRB;
	private RadioButton topOutfitsWeekRB;
	private RadioButton topOutfitsMonthRB;
	private RadioButton topOutfitsAllRB;
	private RadioButton allNewOutfitsRB;
	private RadioButton allGeniuneOutfitsRB;
	private Context context;
	/**
	 * A single LayoutParams instance is shared by every radio button: full width, 48dp high.
	 */
	private LinearLayout.LayoutParams radioButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Device.getDP(48));

	/**
	 * This is the interface that is called when the user clicks on an option.
	 * 
	 * 
	 */
	public interface OnOptionClickListener {
		/**
		 * id is the checked view id, queryString comes from the request helper, and path is the
		 * matching API path.
		 */
		public void onOptionClicked(int id, String queryString, String path);
	}

	public OutfitFilterDialog(Context context, int filterType, OnOptionClickListener optionClickListener) {
		super(context, 1);
		init(context, optionClickListener, filterType);
	}

	/**
	 * Initializes the dialog
	 * 
	 * @param optionClickedListener
	 *            to call if a user select an item
	 * 
	 * @param filterType
	 *            The type of filter options to show
	 */
	private void init(Context context, OnOptionClickListener optionClickedListener, int filterType) {
		// With a null context nothing is built and the listener stays null.
		if (context != null) {
			this.context = context;
			/************ Initialize Dialog Options **************/
			showConfirmButton(false);
			// The confirm button is hidden, so picking an option or cancelling is the only way to
			// close the dialog.
			getDialog().setCancelable(true);
			this.optionClickListener = optionClickedListener;
			
			RadioGroup options = new RadioGroup(this.context);
			switch (filterType) {
			case FILTER_TYPE_NEW_OUTFITS:
				setTitle(this.context.getResources().getString(R.string.popupmenu_newoutfits));
				allNewOutfitsRB = new RadioButton(this.context);
				allNewOutfitsRB.setId(NEW_OUTFITS_ALL);
				allNewOutfitsRB.setTextSize(TEXT_SIZE);
				allNewOutfitsRB.setText(this.context.getResources().getString(R.string.all_new_outfits));
				allNewOutfitsRB.setLayoutParams(radioButtonLayoutParams);
				// Checked before the listener is attached, so this default is not reported to the
				// caller.
				allNewOutfitsRB.setChecked(true);

				allGeniuneOutfitsRB = new RadioButton(this.context);
				allGeniuneOutfitsRB.setId(NEW_OUTFITS_GENUINE);
				allGeniuneOutfitsRB.setTextSize(TEXT_SIZE);
				allGeniuneOutfitsRB.setText(this.context.getResources().getString(R.string.menu_karma));
				allGeniuneOutfitsRB.setLayoutParams(radioButtonLayoutParams);

				// Set options of radiogroup
				options.addView(allNewOutfitsRB);
				options.addView(allGeniuneOutfitsRB);
				break;
			case FILTER_TYPE_TOP_OUTFITS:
				setTitle(this.context.getResources().getString(R.string.popupmenu_topoutfits));

				topOutfitsDayRB = new RadioButton(this.context);
				topOutfitsDayRB.setId(TOP_OUTFITS_DAY);
				topOutfitsDayRB.setTextSize(TEXT_SIZE);
				topOutfitsDayRB.setText(this.context.getResources().getString(R.string.menu_hot_day));
				topOutfitsDayRB.setLayoutParams(radioButtonLayoutParams);

				topOutfitsWeekRB = new RadioButton(this.context);
				topOutfitsWeekRB.setId(TOP_OUTFITS_WEEK);
				topOutfitsWeekRB.setTextSize(TEXT_SIZE);
				topOutfitsWeekRB.setText(this.context.getResources().getString(R.string.menu_hot_week));
				topOutfitsWeekRB.setLayoutParams(radioButtonLayoutParams);

				topOutfitsMonthRB = new RadioButton(this.context);
				topOutfitsMonthRB.setId(TOP_OUTFITS_MONTH);
				topOutfitsMonthRB.setTextSize(TEXT_SIZE);
				topOutfitsMonthRB.setText(this.context.getResources().getString(R.string.menu_hot_month));
				topOutfitsMonthRB.setLayoutParams(radioButtonLayoutParams);

				topOutfitsAllRB = new RadioButton(this.context);
				topOutfitsAllRB.setId(TOP_OUTFITS_ALL);
				topOutfitsAllRB.setTextSize(TEXT_SIZE);
				topOutfitsAllRB.setText(this.context.getResources().getString(R.string.menu_hot_all));
				topOutfitsAllRB.setLayoutParams(radioButtonLayoutParams);

				// Set options of radiogroup
				options.addView(topOutfitsDayRB);
				options.addView(topOutfitsWeekRB);
				options.addView(topOutfitsMonthRB);
				options.addView(topOutfitsAllRB);
				// Also checked before the listener is set, so the day option starts selected
				// without a callback.
				topOutfitsDayRB.setChecked(true);

				
				break;
			// No title or buttons are added; the group stays empty.
			default:
				break;
			}

			// Set listeners
			options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (optionClickListener != null) {
						switch (checkedId) {
						case NEW_OUTFITS_ALL:
							optionClickListener.onOptionClicked(checkedId, FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(1), "/outfits/new/all");
							break;
						case NEW_OUTFITS_GENUINE:
							optionClickListener.onOptionClicked(checkedId, FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(2), "/outfits/new/genuine");
							break;
						case TOP_OUTFITS_DAY:
							optionClickListener.onOptionClicked(checkedId, FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(3), "/outfits/top/day");
							break;
						case TOP_OUTFITS_WEEK:
							optionClickListener.onOptionClicked(checkedId, FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(4), "/outfits/top/week");
							break;
						case TOP_OUTFITS_MONTH:
							optionClickListener.onOptionClicked(checkedId, FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(5), "/outfits/top/month");
							break;
						case TOP_OUTFITS_ALL:
							optionClickListener.onOptionClicked(checkedId, FFXApiRequestHelper.getQueryStringWithoutOffsetForOutfits(6), "/outfits/top/all");
							break;
						default:
							break;
						}
						// Closes the dialog after any reported change, even for an id the switch
						// does not match. With a null listener, nothing is called and the dialog
						// stays open.
						cancel();
					}
				}
			});

			addChildView(options);
		}
	}

	/**
	 * After this call, selection changes are ignored and no longer close the dialog.
	 */
	public void clear() {
		if (optionClickListener != null) {
			optionClickListener = null;
		}
	}

}

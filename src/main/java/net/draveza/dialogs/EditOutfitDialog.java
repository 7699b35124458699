/*
 * Shows an edit-or-delete menu for one outfit in a list and tints that item's layout pink while
 * the menu is up. Edit serializes the outfit to JSON under "ObjectOutfit" and jumps to the upload
 * screen. Delete works in two steps: the delete option reveals a confirm area, abort hides it, and
 * confirm passes the stored position to the delete listener only in mode 1. Cancelling the dialog
 * restores the item's background.
 */
package net.draveza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.draveza.R;
import net.draveza.objects.Outfit;
import net.draveza.utils.Device;
import net.draveza.utils.Jump;

public class EditOutfitDialog extends Dialog {

	private RelativeLayout mLayout = null;
	private Context mContext = null;
    private OutfitDeleteListener mOutfitDeleteListener = null;
	/**
	 * Handed back unchanged to OutfitDeleteListener.onOutfitDelete.
	 */
	private int mPosition = -1;
	/**
	 * Only mode 1 lets the confirm option notify the delete listener.
	 */
	private int mMode = 1;
    private Outfit outfit = null;

	public static final int ERROR = -1;

    TextView editOutfitTV = null;
	TextView deleteOutfitTV = null;
	TextView confirmTV = null;
	TextView abortTV = null;
	RelativeLayout confirmAreaRL = null;

	public EditOutfitDialog(Context context, RelativeLayout layout, int position, int mode, Outfit outfit) {
		super(context);
		mContext = context;
		mLayout = layout;
		mPosition = position;
		mMode = mode;
        this.outfit = outfit;
		// Listeners are wired here, before setOnOutfitDeleteListener can run. The confirm handler
		// reads mOutfitDeleteListener at click time, so a listener set after construction still
		// takes effect.
		init();
	}

	private void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_edit_outfit);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setCancelable(true);

		editOutfitTV = (TextView) findViewById(R.id.edit_outfit_tv);
		deleteOutfitTV = (TextView) findViewById(R.id.delete_outfit_tv);
		confirmTV = (TextView) findViewById(R.id.confirm_tv);
		abortTV = (TextView) findViewById(R.id.abort_tv);
		confirmAreaRL = (RelativeLayout) findViewById(R.id.confirm_area_rl);

        if(editOutfitTV != null)
        {
            editOutfitTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (outfit != null && mContext != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ObjectOutfit", outfit.getJSONObject().toString());
                        Jump.intoUploadOutfit(bundle);
                        // Uses cancel rather than dismiss so the OnCancelListener below restores
                        // the list item's background.
                        cancel();
                    }
                }
            });
        }

		if (confirmTV != null) {
			confirmTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirm neither dismisses the dialog nor hides the confirm area; it only
					// reports the position.
					if (mMode == 1 && mOutfitDeleteListener != null) {
						mOutfitDeleteListener.onOutfitDelete(mPosition);
					}
				}
			});
		}

		if (abortTV != null) {
			abortTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showConfirmOption(false);
				}
			});
		}

		if (deleteOutfitTV != null) {

			deleteOutfitTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showConfirmOption(true);
				}
			});
		}

		// Runs on back press, on an outside touch (the dialog is cancelable) and after edit. Large
		// tablets get a border drawable back; other devices get a transparent background. A plain
		// dismiss skips this.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mLayout != null) {
					if (Device.isLargeTablet()) {
						mLayout.setBackgroundResource(R.drawable.follow_border_transparent);
					} else {
						mLayout.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
					}
				}
			}
		});

		// The highlight is applied at construction time, not when the dialog is shown.
		if (mLayout != null) {
			mLayout.setBackgroundColor(mContext.getResources().getColor(R.color.ffx_pink_native));
		}
	}

    public void setOnOutfitDeleteListener(OutfitDeleteListener outfitDeleteListener) {
        mOutfitDeleteListener = outfitDeleteListener;
    }

	private void showConfirmOption(boolean flag) {
		if (confirmTV != null && abortTV != null && confirmAreaRL != null) {
			if (flag) {
				confirmAreaRL.setVisibility(View.VISIBLE);
				// Raises both options above their siblings in the RelativeLayout so they draw on
				// top of and receive taps over the delete and edit rows.
				confirmTV.bringToFront();
				abortTV.bringToFront();
			} else {
				confirmAreaRL.setVisibility(View.GONE);
			}
		}
	}

    public interface OutfitDeleteListener {
        public void onOutfitDelete(int position);
    }
}

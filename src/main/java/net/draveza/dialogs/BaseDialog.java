/*
 * Builds a reusable wrapper around an Android Dialog whose layout is picked by mode. The
 * two-button layout adds a cancel button; the one-button layout is used for any other mode. Every
 * constructor goes through init, which inflates the layout and looks up the header, title, content
 * area and buttons by id. Every other method null-checks those views, so a BaseDialog created with
 * a null context does nothing. Callers stack views into the content area, set texts and listeners,
 * then call show() and close().
 */
package net.draveza.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.draveza.R;
import net.draveza.utils.Device;
import net.draveza.views.Views;

public class BaseDialog {

	/**
	 * Stays null when init received a null context; show() and close() both guard on it.
	 */
	private Dialog dialog = null;
	private LinearLayout headerAreaLL = null;
	private LinearLayout contentAreaLL = null;
	private TextView titleTV = null;
	private Button mConfirmBtn = null;
	private Context context = null;
	private Button mCancelBtn = null;

    /**
     * Any mode other than these two falls to the one-button layout through the switch default.
     */
    public static final int MODE_TWO_BOTTONS = 2;

    public static final int MODE_ONE_BOTTON = 1;

    public BaseDialog(Context context, int mode) {
        init(context, mode, null, null);
    }

    public BaseDialog(Context context, int mode, String title) {
        init(context, mode, title, null);
    }

    public BaseDialog(Context context, int mode, String title, View[] view) {
        init(context, mode, title, view);
    }

    /**
     * Calling this again builds a new Dialog and rebinds every field to that new dialog's views.
     */
    public void init(Context context, int mode, String title, View[] view) {
		if (context != null) {
			this.context = context;
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            switch (mode)
            {
                case MODE_TWO_BOTTONS:
                    dialog.setContentView(R.layout.dialog_ffx_yes_no);
                    // Only the two-button layout binds a cancel button, so in one-button mode
                    // every No-button setter is a no-op.
                    mCancelBtn = (Button) dialog.findViewById(R.id.cancel_button);
                    break;
                case MODE_ONE_BOTTON:
                default:
                    dialog.setContentView(R.layout.dialog_ffx_ok);
                    break;
            }

			// No dimming, and ColorDrawable(0) makes the window background transparent, so only
			// the layout's own drawables are visible.
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			// The back key does not close the dialog; the confirm button's default handler or
			// close() must.
			dialog.setCancelable(false);

			headerAreaLL = (LinearLayout) dialog
					.findViewById(R.id.dialog_header_layout);
			contentAreaLL = (LinearLayout) dialog
					.findViewById(R.id.dialog_content);
			titleTV = (TextView) dialog.findViewById(R.id.dialog_header_text);
			mConfirmBtn = (Button) dialog.findViewById(R.id.confirm_button);

			// A null title hides the whole header; setTitle() can show it again later.
			if (title != null && titleTV != null) {
				titleTV.setText(title);
			} else {
				if (headerAreaLL != null) {
					headerAreaLL.setVisibility(View.GONE);
				}
			}

            // Views are added in array order; addChildView puts a 10dp top margin on each one
            // after the first.
            if (view != null) {
                for (int i = 0; i < view.length; ++i) {
                    addChildView(view[i]);
                }
            }

			if (mConfirmBtn != null) {
				// This default handler closes the dialog. setConfirmButtonOnClickListener replaces
				// it, so a custom handler must call close() itself if the dialog should go away.
				mConfirmBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						close();
					}
				});
			}
		}
	}

    public void setConfirmButtonOnClickListener(OnClickListener onClickListener) {
		if (mConfirmBtn != null)
			mConfirmBtn.setOnClickListener(onClickListener);
	}

    public void setConfirmButtonOnLongClickListener(OnLongClickListener onLongClickListener) {
        if (mConfirmBtn != null)
            mConfirmBtn.setOnLongClickListener(onLongClickListener);
    }

    public void setNoButtonOnClickListener(OnClickListener onClickListener) {
        if (mCancelBtn != null)
            mCancelBtn.setOnClickListener(onClickListener);
    }

    public void setNoButtonOnLongClickListener(OnLongClickListener onLongClickListener) {
        if (mCancelBtn != null)
            mCancelBtn.setOnLongClickListener(onLongClickListener);
    }


    public void setNoButtonText(String text)
    {
        if (mCancelBtn != null)
        {
            mCancelBtn.setText(text);
        }
    }

    public Dialog getDialog() {
		return this.dialog;
	}

	public void show() {
        if(dialog != null && context != null)
        {
            try
            {
                // Showing requires the context to be an Activity that is not finishing; a
                // non-Activity context throws on the cast, the catch absorbs it, and nothing is
                // shown.
                if(!((Activity)context).isFinishing())
                    dialog.show();
            }
            catch (Exception ex) { }
        }
	}

	public void close() {
        if(dialog != null)
        {
            try
            {
                // dismiss can throw once the window is gone; the exception is ignored.
                dialog.dismiss();
            }
            catch (Exception ex) { }
        }
	}

    /**
     * Goes through dismiss rather than Dialog.cancel, so an OnCancelListener set on getDialog() is
     * not called.
     */
    public void cancel() {
        close();
    }

	/**
	 * Returns this for chaining, for example new BaseDialog(ctx,
	 * MODE_ONE_BOTTON).addText("a").addText("b") stacks two text views.
	 */
	public BaseDialog addText(String message) {
		if (dialog != null && context != null) {
			addChildView(Views.getFFXNormalTextView(context, 0, 0, message,
					null));
		}
		return this;
	}

	public void setConfirmButtonText(String text) {
        if (mConfirmBtn != null)
			mConfirmBtn.setText(text);
	}

	public void addChildView(View childView) {
		if (contentAreaLL != null && childView != null) {
			// The first child sits flush. Each later child gets a 10dp top margin. If its layout
			// params are null or not LinearLayout params, the exception is ignored and the view is
			// added without a margin.
			if (contentAreaLL.getChildCount() > 0) {
				try {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) childView
							.getLayoutParams();
					lp.setMargins(0, Device.getDP(10), 0, 0);
					childView.setLayoutParams(lp);
				} catch (Exception e) {
					// IGNORED
				}
			}
			contentAreaLL.addView(childView);
		}
	}

	public void removeAllViews() {
		if (contentAreaLL != null) {
			contentAreaLL.removeAllViews();
		}
	}

	/**
	 * false uses GONE, so the button takes no space rather than leaving a gap.
	 */
	public void showConfirmButton(boolean force) {
		if (mConfirmBtn != null) {
			if (force) {
				mConfirmBtn.setVisibility(View.VISIBLE);
			} else {
				mConfirmBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null title is ignored and leaves the header as it is; it does not hide it.
	 */
	public void setTitle(String title) {
		if (title != null) {
			if (titleTV != null) {
				titleTV.setText(title);
				if(headerAreaLL != null)
					headerAreaLL.setVisibility(View.VISIBLE);
			}
		}
	}

    public Button getConfirmButton() {
        return mConfirmBtn;
    }

    public Button getCancelButton() {
        return mCancelBtn;
    }
}

/*
 * Static factories build styled buttons, text views, edit texts and auto-complete fields from
 * sizes given in dp, plus a helper that recursively detaches a view tree. Each factory treats a
 * size of 0 as WRAP_CONTENT, converts other sizes with Device.getDP and wraps them in
 * LinearLayout.LayoutParams. Text or hint and the view tag are applied only when they are not
 * null. The factories differ in how they combine a zero and a non-zero size, as noted at each
 * branch.
 */
package net.draveza.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.draveza.R;
import net.draveza.utils.Device;

public class Views {

    /**
     * Returns an default button (dark mode)
     *
     * @param context the context of the current Activity
     * @return the Button with predefined params
     */
    public static Button getFFXButton(Context context, int widthDP, int heightDP, String text, String tag) {
        Button btn = new Button(context);
        // Only when both sizes are 0 is the button wrapped in both directions; otherwise the width
        // is converted while the height stays WRAP_CONTENT with heightDP as a minimum, so width 0
        // with height 40 gives a Device.getDP(0) width and a Device.getDP(40) minimum height.
        if (widthDP == 0 && heightDP == 0) {
            btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            btn.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(widthDP), LinearLayout.LayoutParams.WRAP_CONTENT));
            btn.setMinHeight(Device.getDP(heightDP));
        }
        if (text != null) {
            btn.setText(text);
        }
        if (tag != null) {
            btn.setTag(tag);
        }
        // Fixed light grey text in ARGB form, at size 14 in the default scaled-pixel unit, on the
        // dark border selector background.
        btn.setTextColor(0xffDDDDDD);
        btn.setTextSize(14);
        btn.setBackgroundResource(R.drawable.follow_border_dark_selector);

        return btn;
    }

    /**
     * Same sizing as the overload above, but the caller supplies the background resource and text
     * color, and no text size is set.
     */
    public static Button getFFXButton(Context context, int widthDP, int heightDP, String text, String tag, int BtnDrawable, int textColor) {
        Button btn = new Button(context);
        if (widthDP == 0 && heightDP == 0) {
            btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            btn.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(widthDP), LinearLayout.LayoutParams.WRAP_CONTENT));
            btn.setMinHeight(Device.getDP(heightDP));
        }
        if (text != null) {
            btn.setText(text);
        }
        if (tag != null) {
            btn.setTag(tag);
        }
        btn.setTextColor(textColor);
        btn.setBackgroundResource(BtnDrawable);

        return btn;
    }

    /**
     * Returns an default TextView
     *
     * @param context the context of the current Activity
     * @return the TextView with predefined params
     */
    public static TextView getFFXNormalTextView(Context context, int widthDP, int heightDP, String text, String tag) {
        TextView mText = new TextView(context);
        mText.setTextColor(context.getResources().getColor(R.color.dialog_standard_text));
        mText.setGravity(Gravity.CENTER);
        // Each dimension is handled on its own: 0 means WRAP_CONTENT and anything else is
        // converted, so width 0 and height 40 give WRAP_CONTENT by Device.getDP(40).
        if (widthDP == 0 && heightDP == 0) {
            mText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (widthDP == 0 && heightDP != 0) {
            mText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Device.getDP(heightDP)));
        } else if (widthDP != 0 && heightDP == 0) {
            mText.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(widthDP), LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            mText.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(widthDP), Device.getDP(heightDP)));
        }
        if (text != null) {
            mText.setText(text);
        }
        if (tag != null) {
            mText.setTag(tag);
        }

        return mText;
    }

    /**
     * Returns an default EditText
     *
     * @param context the context of the current Activity
     * @return the EditText with predefined params
     */
    public static EditText getFFXNormalEditText(Context context, int wDP, int hDP, String hint, String tag) {
        EditText mEditText = new EditText(context);
        mEditText.setTextColor(Color.BLACK);
        mEditText.setBackgroundResource(R.drawable.follow_border_light_grey_inactive);
        // Unlike the text view factory, a single zero is not wrapped: width 0 with height 40 gives
        // Device.getDP(0) by Device.getDP(40).
        if (wDP == 0 && hDP == 0) {
            mEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            mEditText.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(wDP), Device.getDP(hDP)));
        }
        if (hint != null) {
            mEditText.setHint(hint);
        }
        if (tag != null) {
            mEditText.setTag(tag);
        }

        return mEditText;
    }

    /**
     * Returns an default AutoCompleteTextView
     *
     * @param context the context of the current Activity
     * @return the AutoCompleteTextView with predefined params
     */
    public static AutoCompleteTextView getFFXNormalAutoCompleteTextView(Context context, int wDP, int hDP, String hint, String tag) {
        AutoCompleteTextView mEditText = new AutoCompleteTextView(context);
        mEditText.setSingleLine();
        mEditText.setTextColor(Color.BLACK);
        mEditText.setBackgroundResource(R.drawable.follow_border_white_transparent);
        // Adds 5 dp of horizontal padding and none vertically.
        mEditText.setPadding(Device.getDP(5), 0, Device.getDP(5), 0);
        mEditText.setSingleLine();
        if (wDP == 0 && hDP == 0) {
            mEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if(wDP == LinearLayout.LayoutParams.MATCH_PARENT && hDP != 0) {
            mEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Device.getDP(hDP)));
        } else if(wDP != 0 && hDP == LinearLayout.LayoutParams.MATCH_PARENT) {
            mEditText.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(wDP), LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            // Any other combination, including a single zero, converts both values.
            mEditText.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(wDP), Device.getDP(hDP)));
        }
        if (hint != null) {
            mEditText.setHint(hint);
        }
        if (tag != null) {
            mEditText.setTag(tag);
        }

        return mEditText;
    }

    /**
     * Unbind all drawables and views from the root view
     * @param view the root view to unbind
     */
    public static void unbindDrawables(View view) {
        // Walks the tree depth-first, detaching each background and then emptying each group after
        // its children have been handled.
        if(view != null) {
            if (view.getBackground() != null) {
                // Clearing the callback stops the background drawable from calling back into this
                // view.
                view.getBackground().setCallback(null);
            }
            if(view instanceof ViewGroup) {
                // Children are visited before removeAllViews, because after removal getChildCount
                // would return 0 and the subtree would be skipped.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                // Some ViewGroup subclasses such as AdapterView throw
                // UnsupportedOperationException from removeAllViews; the exception is swallowed so
                // the walk carries on.
                try{
                    ((ViewGroup) view).removeAllViews();
                } catch(Exception e) { }
            }
        }
    }
}

/*
 * Lets the user type a city and shows the location it resolves to. The dialog sits on BaseDialog
 * and adds an input field plus a row holding a progress bar and the result text. Each text change
 * starts an asynchronous LocationHelper lookup. mLookupId makes sure only the newest answer is
 * stored, displayed and passed to OnLocationListener. Confirm, the Done key and cancel all hide
 * the keyboard, and getLocation returns the last accepted result.
 */
package net.draveza.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.draveza.R;
import net.draveza.helper.LocationHelper;
import net.draveza.objects.Location;
import net.draveza.utils.Device;
import net.draveza.views.Views;

public class LocationDialog extends BaseDialog {

    private Context context;
    private Location location;
    private EditText mLocationInput;
    private OnLocationListener mOnLocationListener;
    private TextView mResultLocation;
    private ProgressBar mProgressBar;
    /**
     * Incremented on each text change; each lookup captures its own value so stale answers can be
     * recognised.
     */
    private int mLookupId;

    public LocationDialog(Context context, Location location) {

        super(context, 1);

        this.context = context;

        // A null location becomes an empty Location, so the result text starts from its formatted
        // string, or "-" if that is null.
        if (location != null) {

            this.location = location;

        } else {

            this.location = new Location();

        }

        initViews();
        updateLocationText();

    }

    private void initViews() {

        // With a null context no views are built, and the null checks in the other methods cover
        // the missing fields.
        if (context != null) {
            setTitle(context.getResources().getString(R.string.outfit_location));

            setConfirmButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    hideKeyboard();

                    cancel();

                }
            });

            // confirm calls cancel(), which also triggers this listener, so the keyboard is hidden
            // on every cancel path that reaches it.
            getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    hideKeyboard();
                }
            });

            mLocationInput = Views.getFFXNormalEditText(context, 230, 40, "City", null);
            mLocationInput.setTextColor(Color.BLACK);
            mLocationInput.setBackgroundResource(R.drawable.follow_border_white_transparent);
            // Single-line plain text with a Done action, which the editor action listener below
            // turns into closing the dialog.
            mLocationInput.setInputType(InputType.TYPE_CLASS_TEXT);
            mLocationInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mLocationInput.setSingleLine();
            mLocationInput.setPadding(Device.getDP(5), 0, Device.getDP(5), 0);

            mResultLocation = Views.getFFXNormalTextView(context, 240, 0, "", null);
            mResultLocation.setPadding(0, Device.getDP(12), 0, 0);


            mLocationInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    // Each change starts its own lookup. Only the result of the latest lookup sets
                    // the location and hides the progress bar.
                    final int lookupId = ++mLookupId;
                    LocationHelper.getLocationInfoFromAddress(s.toString(), new LocationHelper.RequestListener() {
                        @Override
                        public void onResult(Location location) {
                            // Typing "R" then "Ro" starts lookups 1 and 2; if lookup 1 answers
                            // after lookup 2 started, 1 != 2 and its result is dropped.
                            if (lookupId != mLookupId) {
                                return;
                            }
                            setLocation(location);
                            updateLocationText();
                            if (mProgressBar != null) {
                                // INVISIBLE rather than GONE keeps the bar's space after the first
                                // lookup.
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mLocationInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // handled is true for every action, so other editor actions are consumed as
                    // well.
                    boolean handled = true;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        hideKeyboard();

                        cancel();

                        handled = true;
                    }
                    return handled;
                }
            });

            RelativeLayout ll = new RelativeLayout(context);
            ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ll.setGravity(Gravity.CENTER_VERTICAL);

            mProgressBar = new ProgressBar(context);
            // Hidden until the first text change.
            mProgressBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Device.getDP(20), Device.getDP(20));
            lp.setMargins(0, Device.getDP(10), 0, 0);
            mProgressBar.setLayoutParams(lp);
            ll.addView(mProgressBar);

            ll.addView(mResultLocation);

            addChildView(mLocationInput);

            addChildView(ll);

        }
    }

    /**
     * Overwrites location, possibly with null, and notifies the listener on each latest lookup result.
     */
    private void setLocation(Location location) {
        this.location = location;
        if (mOnLocationListener != null) {
            mOnLocationListener.onLocationSet(location);
        }
    }

    private void hideKeyboard() {
        if (getDialog() != null && getDialog().getContext() != null) {
            // Hides the keyboard only when the input field exists, using its window token.
            InputMethodManager imm = (InputMethodManager) getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mLocationInput != null) {
                imm.hideSoftInputFromWindow(mLocationInput.getWindowToken(), 0);
            }
        }
    }

    public EditText getInputField() {

        return mLocationInput;

    }

    /**
     * Shows "-" when the location or its formatted string is null; runs once in the constructor
     * and after each accepted lookup.
     */
    public void updateLocationText() {
        if (mResultLocation != null) {
            if (location != null) {
                if (location.getFormattedLocationString() != null) {
                    mResultLocation.setText(location.getFormattedLocationString());
                } else {
                    mResultLocation.setText("-");
                }
            } else {
                mResultLocation.setText("-");
            }
        }
    }

    /**
     * Either the initial location or the last accepted lookup result, which may be null.
     */
    public Location getLocation() {
        return location;
    }


    public void setOnLocationListener(OnLocationListener onLocationListener) {
        mOnLocationListener = onLocationListener;
    }


    public interface OnLocationListener {
        public void onLocationSet(Location location);
    }

}

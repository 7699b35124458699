/*
 * Runs a two-step sign-up inside a ViewFlipper. Step one (child 0) takes mail and password. The
 * get-started button checks both, fills the user name with the part of the mail before the '@',
 * and flips to step two. Step two takes the user name, a gender toggle and an optional profile
 * picture. The register button checks the name and restarts registerTask, which reads the current
 * field values and userGender, calls FFXApiRequests.register, and reports success or a
 * RegisterError to the RegisterResultListener. Text watchers show or hide the per-field error
 * icons as the user types, and back moves one step back before it closes the dialog.
 */
package net.draveza.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Iterator;

import net.draveza.R;
import net.draveza.analytics.Mixpanel;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiUrls;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.helper.AccountHelper;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.RegisterError;
import net.draveza.objects.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for user'rs registration.
 *
 */
public class RegisterDialog extends Dialog {
    /**
     * Index of the second ViewFlipper child; step one is child 0, which showStep1 and
     * onBackPressed rely on.
     */
    private final int REGISTER_PART_2 = 1;

    /**
     * Only GENDER_MALE is sent as "male"; doInBackground maps every other value to "female".
     */
    private final int GENDER_MALE = 0;
    private final int GENDER_FEMALE = 1;

    /**
     * May be null; every call to it is guarded, and without it a result is simply dropped.
     */
    private RegisterResultListener resultListener;

    /**
     * Kept so ImageChooserDialog can be built with the Activity itself rather than the dialog's
     * context.
     */
    private Activity activity;

    private EditText userMailET;
    private EditText userNameET;
    private EditText userPasswordET;

    private Button getStartedBtn;
    private Button registerBtn;

    private RelativeLayout loadingIconRL;

    private ImageView userNameErrorIV;
    private ImageView userMailErrorIV;
    private ImageView userPasswordErrorIV;

    private ImageView userGenderMaleIV;
    private ImageView userGenderFemaleIV;
    private ImageView userProfilePictureIV;

    private TextView termsOfServiceTV;

    private ViewFlipper contentVP;
    /**
     * Set when a picture is chosen, passed to onRegisterSuccess, and recycled in finalize if it is
     * still held.
     */
    private Bitmap userProfileImageBitmap;

    /**
     * Built lazily on the first tap of the picture view. Its cancel listener sets this back to
     * null, so the next tap builds a new chooser.
     */
    private ImageChooserDialog imageChooserDialog;

    /**
     * Starts as female to match the setGender(GENDER_FEMALE) call in init.
     */
    private int userGender = GENDER_FEMALE;

    /**
     * Receives the outcome of a registration. The password and mail passed to onRegisterSuccess
     * are read from the fields when the result arrives, not when the request was sent.
     */
    public interface RegisterResultListener {
        void onRegisterSuccess(User user, String accessToken, Long expires, String password, String mail, boolean fromSocial, Bitmap profileImage);

        void onRegisterFailed(RegisterError error);
    }

    /**
     * A single request object that is reused for every tap on the register button. before shows
     * the loading overlay, and onError hides it again.
     */
    private FFXAsyncRequest registerTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject result) {
            try {
                // Success needs all three keys. If one is missing, or "user" is not an object, or
                // "expires" is not a number, control falls through to the no-result error below.
                if (result.has("accessToken") &&
                        result.has("expires") &&
                        result.has("user")) {
                    JSONObject userDetail = result.getJSONObject("user");
                    if (userDetail != null) {
                        // With no listener the method still returns here, so no error is raised
                        // and the bitmap stays in the field.
                        if (resultListener != null) {
                            // all necessary fields exists -
                            // continue here
                            resultListener.onRegisterSuccess(new User(userDetail), result.getString("accessToken"), result.getLong("expires"), getUserPassword(), getUserMail(), false, userProfileImageBitmap);
                            // the listener now owns the bitmap
                            userProfileImageBitmap = null;
                        }
                        // Returning here skips the fallback onError call at the end of the method.
                        return;
                    }
                }
            } catch (JSONException e) {
            }

            // error when no user data was returned.
            onError(new ApiError().createNoResultError());
        }

        @Override
        public void onError(ApiError error) {
            // Both values stay null unless a key lookup succeeds, and only then is the error given
            // a type.
            String msg = null;
            String key = null;

            JSONObject additionalData = error.getAdditionalData();
            if (additionalData != null) {
                // Turns server field errors into a typed error. For example, {"mail": "taken"}
                // gives type "mail" and message "taken".
                Iterator<?> keys = error.getAdditionalData().keys();

                // take the first key that holds a string value
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    try {
                        msg = additionalData.getString(key);
                        break;
                    } catch (JSONException ex) {
                        // Clears the key after a failed lookup, so a key is never left without a
                        // message.
                        key = null;
                    }
                }
            }

            // The code and the raw additional data are copied in every case, so the listener can
            // look at the full payload.
            RegisterError regError = new RegisterError();
            regError.setCode(error.getCode());
            regError.setAdditionalData(error.getAdditionalData());

            // use discovered key and value for the register error
            if (msg != null && key != null) {
                regError.setType(key);
                regError.setMessage(msg);
            } else {
                // set generic error message here, if no data to extract
                // can be found.
                regError.setMessage(error.getMessage());
            }

            if (resultListener != null) {
                resultListener.onRegisterFailed(regError);
            }
            // The overlay is hidden after the listener has run, whether or not a listener is set.
            showLoading(false);
        }

        @Override
        public JSONObject doInBackground() {
            String gender = "";
            if (userGender == GENDER_MALE)
                gender = "male";
            else
                gender = "female";

            // Reads the EditTexts at run time, so edits made after the tap can still change what
            // is sent.
            return FFXApiRequests.register(getUserName(), getUserPassword(), getUserMail(), gender);
        }

        @Override
        public void before() {
            // Runs when the task starts and shows the loading overlay before the request goes out.
            showLoading(true);
        }

        @Override
        public void after() {

        }
    });

    /**
     * Constructs new {@link RegisterDialog}.
     *
     * @param activity       The activit used for calling the dialog.
     * @param resultListener Called when registration was successful or has failed.
     */
    public RegisterDialog(Activity activity, RegisterResultListener resultListener) {
        // init inflates the layout and looks up every view, so all view fields are set once the
        // constructor returns, or null if the layout lacks that id.
        super(activity);
        this.resultListener = resultListener;
        this.activity = activity;

        init();
    }

    private void init() {
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_register);

        // Removing the dim and making the window background transparent lets the layout's own
        // background be the only one shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCancelable(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        contentVP = (ViewFlipper) findViewById(R.id.content_vp);

        userMailET = (EditText) findViewById(R.id.user_mail_et);
        userPasswordET = (EditText) findViewById(R.id.user_password_et);
        userNameET = (EditText) findViewById(R.id.user_name_et);
        getStartedBtn = (Button) findViewById(R.id.get_started_btn);
        registerBtn = (Button) findViewById(R.id.create_account_btn);
        loadingIconRL = (RelativeLayout) findViewById(R.id.loading_rl);

        userMailErrorIV = (ImageView) findViewById(R.id.user_mail_error_iv);
        userPasswordErrorIV = (ImageView) findViewById(R.id.user_password_error_iv);
        userNameErrorIV = (ImageView) findViewById(R.id.user_name_error_iv);

        userGenderMaleIV = (ImageView) findViewById(R.id.gender_male_iv);
        userGenderFemaleIV = (ImageView) findViewById(R.id.gender_female_iv);
        userProfilePictureIV = (ImageView) findViewById(R.id.profile_picture_iv);

        termsOfServiceTV = (TextView) findViewById(R.id.terms_of_service_tv);

        // Brings both gender icons in line with the starting value of userGender.
        setGender(GENDER_FEMALE);

        if (userMailET != null) {
            // Prefills the mail from the device's Google account. When one is found, focus jumps
            // to the password field.
            String defaultGmailAddress = AccountHelper.getGoogleMailAddress(getContext());
            if (defaultGmailAddress != null) {
                userMailET.setText(defaultGmailAddress);
                if (userPasswordET != null) {
                    userPasswordET.requestFocusFromTouch();
                }
            }

            // Checks the mail on every change and toggles its error icon.
            userMailET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if (isMailValid(charSequence.toString())) {
                        showErrorUserMail(false);
                    } else {
                        showErrorUserMail(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        if (userPasswordET != null) {
            // The IME "next" action on the password field presses the get-started button, so the
            // same checks run.
            userPasswordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT && getStartedBtn != null) {
                        getStartedBtn.performClick();
                        return true;
                    }
                    return false;
                }
            });

            // Shows the password error icon until the text is at least six characters long.
            userPasswordET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if (isPasswordValid(charSequence.toString())) {
                        showErrorUserPassword(false);
                    } else {
                        showErrorUserPassword(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        if (userNameET != null) {
            // Shows the user name error icon until the name is at least five characters long.
            userNameET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if (isUserNameValid(getUserName())) {
                        showErrorUserName(false);
                    } else {
                        showErrorUserName(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        if (getStartedBtn != null) {
            // Mail is checked before password, and each failure returns at once, so only one toast
            // and one error icon appear per tap.
            getStartedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();

                    if (!isMailValid(getUserMail())) {
                        showToast(R.string.email_not_valid);
                        showErrorUserMail(true);

                        // Mixpanel event
                        Mixpanel.track("Email not valid",
                                Mixpanel.getRegisterRetentionProperties());

                        return;
                    } else if (!isPasswordValid(getUserPassword())) {
                        showToast(R.string.password_not_valid);
                        showErrorUserPassword(true);

                        // Mixpanel event
                        Mixpanel.track("Password too short",
                                Mixpanel.getRegisterRetentionProperties());
                        return;
                    }

                    // Overwrites any name typed earlier each time step one is passed. This call
                    // cannot get null, because isMailValid has already rejected a null or empty
                    // mail.
                    setUserName(extractUserNameFromMail(getUserMail()));

                    setViewFlipperPosition(REGISTER_PART_2);

                    // Mixpanel event
                    Mixpanel.track("Sign up Step 2",
                            Mixpanel.getRegisterRetentionProperties());

                }
            });
        }

        // Each error icon shows the matching toast again when it is tapped.
        if (userMailErrorIV != null) {
            userMailErrorIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showToast(R.string.email_not_valid);
                }
            });
        }

        if (userPasswordErrorIV != null) {
            userPasswordErrorIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showToast(R.string.password_not_valid);
                }
            });
        }

        if (userNameErrorIV != null) {
            userNameErrorIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showToast(R.string.username_not_valid);
                }
            });
        }

        if (termsOfServiceTV != null) {
            termsOfServiceTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getContext() != null) {
                        // Opens the terms-of-service page in a web view using the dialog's
                        // context.
                        FFXDialogs.showWebView(FFXApiUrls.getTermsOfServiceUrl(), getContext());
                    }
                }
            });
        }

        if (userGenderFemaleIV != null) {
            userGenderFemaleIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setGender(GENDER_FEMALE);
                }
            });
        }

        if (userGenderMaleIV != null) {
            userGenderMaleIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setGender(GENDER_MALE);
                }
            });
        }

        if (userProfilePictureIV != null) {
            userProfilePictureIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getContext() != null) {
                        if (imageChooserDialog == null) {
                            // On a bitmap, stores it and shows it in the picture view. On null,
                            // shows a general error. In both cases the chooser is cancelled, which
                            // fires the cancel listener and clears imageChooserDialog.
                            imageChooserDialog = new ImageChooserDialog(activity, new ImageChooserDialog.ImageChooseListener() {
                                @Override
                                public void onImageSelected(Uri imageUri, Bitmap bitmap) {
                                    if (bitmap != null) {
                                        userProfileImageBitmap = bitmap;
                                        userProfilePictureIV.setImageBitmap(bitmap);
                                    } else {
                                        if (getContext() != null) {
                                            Toast.makeText(getContext(), getContext().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    if (imageChooserDialog != null) {
                                        imageChooserDialog.cancel();
                                    }
                                }
                            }, true);

                            imageChooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    imageChooserDialog = null;
                                }
                            });
                        }
                        imageChooserDialog.show();
                    }
                }
            });
        }

        if (registerBtn != null) {
            registerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();

                    // Only the name is checked here; mail and password were checked by the
                    // get-started button.
                    if (!isUserNameValid(getUserName())) {
                        showToast(R.string.username_not_valid);

                        // Mixpanel event
                        Mixpanel.track("Username too short",
                                Mixpanel.getRegisterRetentionProperties());
                        return;
                    }

                    // stop is called before start so that each tap begins from a stopped request.
                    registerTask.stop();
                    registerTask.start();
                }
            });
        }
    }

    private void showToast(int stringResource) {
        if (getContext() != null) {
            // Does nothing if there is no context. Toasts use LENGTH_LONG.
            Toast.makeText(getContext(), getContext().getResources().getString(stringResource), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public and static so it can be used outside the dialog. Null or empty input returns false
     * before the Android e-mail pattern runs.
     */
    public static boolean isMailValid(String mail) {
        if (StringHelper.isNullOrEmpty(mail))
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    private boolean isPasswordValid(String password) {
        // Needs at least six characters: "12345" fails and "123456" passes.
        return !StringHelper.isNullOrEmpty(password) && password.length() > 5;
    }

    private boolean isUserNameValid(String userName) {
        // Needs at least five characters: "abcd" fails and "abcde" passes.
        return !StringHelper.isNullOrEmpty(userName) && userName.length() > 4;
    }

    /**
     * Keeps the part before the first '@', so "a@b@c" gives "a". Text with no '@' is returned
     * whole, and null is returned as null.
     */
    private String extractUserNameFromMail(String mail) {
        if (mail != null) {
            int at = mail.indexOf("@");
            if (at != -1) {
                mail = mail.substring(0, at);
            }
        }

        return mail;
    }

    private String getUserPassword() {
        // These getters return null only when the layout has no such field.
        return (userPasswordET != null) ? userPasswordET.getText().toString() : null;
    }

    private String getUserMail() {
        return (userMailET != null) ? userMailET.getText().toString() : null;
    }

    private void setUserName(String userName) {
        if (userNameET != null) {
            userNameET.setText(userName);
            // Puts the cursor at the end of the new name. A null userName would throw here.
            userNameET.setSelection(userName.length());
        }
    }

    private String getUserName() {
        return (userNameET != null) ? userNameET.getText().toString() : null;
    }

    private void showLoading(boolean show) {
        if (loadingIconRL != null) {
            if (show) {
                loadingIconRL.setVisibility(View.VISIBLE);
            } else {
                // The overlay uses GONE. The error icons below use INVISIBLE, which keeps their
                // space so the fields do not shift when an icon toggles.
                loadingIconRL.setVisibility(View.GONE);
            }
        }
    }

    private void showErrorUserMail(boolean show) {
        if (userMailErrorIV != null) {
            if (show) {
                userMailErrorIV.setVisibility(View.VISIBLE);
            } else {
                userMailErrorIV.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showErrorUserPassword(boolean show) {
        if (userPasswordErrorIV != null) {
            if (show) {
                userPasswordErrorIV.setVisibility(View.VISIBLE);
            } else {
                userPasswordErrorIV.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showErrorUserName(boolean show) {
        if (userNameErrorIV != null) {
            if (show) {
                userNameErrorIV.setVisibility(View.VISIBLE);
            } else {
                userNameErrorIV.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void hideKeyboard() {
        if (getContext() != null) {
            // Hides the soft keyboard using each field's window token.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (userNameET != null) {
                imm.hideSoftInputFromWindow(userNameET.getWindowToken(), 0);
            }
            imm.hideSoftInputFromWindow(userPasswordET.getWindowToken(), 0);
            if (userMailET != null) {
                imm.hideSoftInputFromWindow(userMailET.getWindowToken(), 0);
            }
        }
    }

    private int getCurrentViewFlipperPosition() {
        // Returns 0 when there is no flipper, so back then closes the dialog.
        return contentVP != null ? contentVP.getDisplayedChild() : 0;
    }

    private void setViewFlipperPosition(int position) {
        if (contentVP != null) {
            contentVP.setDisplayedChild(position);
        }
    }

    /**
     * Sets userGender and makes the selected icon active and the other inactive. Unknown values
     * fall back to female.
     */
    private void setGender(int gender) {
        switch (gender) {
            case GENDER_MALE:
                userGender = gender;
                setGenderMale(true);
                setGenderFemale(false);
                break;
            case GENDER_FEMALE:
                userGender = gender;
                setGenderMale(false);
                setGenderFemale(true);
                break;
            default:
                userGender = GENDER_FEMALE;
                setGenderMale(false);
                setGenderFemale(true);
                break;
        }
    }

    private void setGenderMale(boolean active) {
        if (userGenderMaleIV != null) {
            if (active) {
                userGenderMaleIV.setImageResource(R.drawable.ic_male_active);
                userGenderMaleIV.setAlpha(1f);
            } else {
                userGenderMaleIV.setImageResource(R.drawable.ic_male_inactive);
                // Inactive gender icons are drawn at 30% opacity, active ones at full opacity.
                userGenderMaleIV.setAlpha(0.3f);
            }
        }
    }

    private void setGenderFemale(boolean active) {
        if (userGenderFemaleIV != null) {
            if (active) {
                userGenderFemaleIV.setImageResource(R.drawable.ic_female_active);
                userGenderFemaleIV.setAlpha(1f);
            } else {
                userGenderFemaleIV.setImageResource(R.drawable.ic_female_inactive);
                userGenderFemaleIV.setAlpha(0.3f);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // if we are on register part 2 go back to register 1
        // else close the dialog
        if (getCurrentViewFlipperPosition() > 0) {
            // From step two (child 1), back returns to child 0 and keeps everything already
            // entered.
            setViewFlipperPosition(getCurrentViewFlipperPosition() - 1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Jumps back to the mail and password step without clearing any field.
     */
    public void showStep1() {
        setViewFlipperPosition(0);
    }

    /**
     * Recycles the chosen profile bitmap when the dialog is collected. Exceptions from recycle are
     * ignored. A bitmap already passed to onRegisterSuccess belongs to the listener and is not recycled here.
     */
    @Override
    protected void finalize() throws Throwable {
        // The superclass finalizer runs first. The bitmap cleanup below runs only if that call
        // does not throw.
        super.finalize();

        if (userProfileImageBitmap != null) {
            try {
                userProfileImageBitmap.recycle();
            } catch (Exception e) {
            }
            // The field is cleared even if recycle threw.
            userProfileImageBitmap = null;
        }
    }
}

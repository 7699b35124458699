/*
 * Shows a login form that takes a username or e-mail and a password, sends them to the login API
 * in the background, and reports the outcome to a LoginResultListener. A tap on the login button,
 * or the GO action on the password field, checks that both fields are non-empty, hides the
 * keyboard and restarts the single shared loginTask. The task's before and after hooks show and
 * hide the loading overlay. A response counts as a success only when it carries an access token,
 * an expiry and a user object. Any other response ends in onError, which reveals the
 * forgot-password link and passes the error to the listener.
 */
package net.draveza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiUrls;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.User;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog {

    private Button loginBtn;
    private TextView forgotPasswordTV;
    private RelativeLayout loadingIconRL;

    private EditText userNameET;
    private EditText userPasswordET;
    private LoginResultListener loginResultListener;
    /**
     * Built as a field initializer, so it exists before the constructor stores the listener and
     * before init finds the views. Its callbacks read those fields only when they run, so that
     * order causes no problem.
     */
    private FFXAsyncRequest loginTask = new FFXAsyncRequest(
            new FFXAsyncRequest.RequestListener() {

                @Override
                public void onResult(JSONObject result) {
                    try {
                        // All three keys must be present. If any is missing, or if getJSONObject,
                        // getString or getLong throws, control reaches the fallback onError call
                        // at the end of onResult.
                        if(result.has("accessToken") && result.has("expires") && result.has("user")) {
                            JSONObject userDetail = result.getJSONObject("user");
                            if (userDetail != null) {
                                if(loginResultListener != null) {
                                    String mail = null;
                                    // The username field is read again here, when the result
                                    // arrives. Mail is passed only when that text passes
                                    // RegisterDialog.isMailValid. For example, "anna" gives null,
                                    // while a valid address is passed through unchanged.
                                    if(RegisterDialog.isMailValid(getUserName())) {
                                        mail = getUserName();
                                    }
                                    // The password is passed exactly as typed, and isFacebookUser
                                    // is always false on this path.
                                    loginResultListener.onLoginSuccess(new User(userDetail), result.getString("accessToken"), result.getLong("expires"), getUserPassword(), mail, false);
                                }
                                // Returning here skips the fallback error below, so a successful
                                // response never also reports a failure.
                                return;
                            }
                        }
                    }catch (JSONException e) {}
                    onError(new ApiError().createNoResultError());
                }

                @Override
                public void onError(ApiError error) {
                    // The forgot-password link is revealed after every failure, including a
                    // malformed response routed here from onResult.
                    showForgotPassword(true);
                    if (loginResultListener != null)
                        loginResultListener.onLoginFailed(error);
                }

                @Override
                public JSONObject doInBackground() {
                    // The credentials are read from the fields when the request runs, not when the
                    // button was tapped.
                    return FFXApiRequests.getAccessTokenFromDravezaLogin(getUserName(), getUserPassword());
                }

                @Override
                public void before() {
                    showLoading(true);
                }

                @Override
                public void after() {
                    showLoading(false);
                }
            }
    );

    public LoginDialog(Context context, LoginResultListener loginResultListener) {
        super(context);
        this.loginResultListener = loginResultListener;
        init();
    }

    private void init() {
        // Android requires requestWindowFeature to be called before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        // Clearing the dim flag leaves the screen behind undimmed. The transparent window
        // background lets the layout draw its own frame.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.setCancelable(true);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.userNameET = (EditText) findViewById(R.id.user_name_et);
        this.userPasswordET = (EditText) findViewById(R.id.user_password_et);
        this.loginBtn = (Button) findViewById(R.id.login_btn);
        this.forgotPasswordTV = (TextView) findViewById(R.id.forgot_password_tv);
        this.loadingIconRL = (RelativeLayout) findViewById(R.id.loading_rl);

        if(this.userNameET != null && this.getContext() != null) {
            // The hint joins two resource strings with " / " to show that either a username or an
            // e-mail is accepted.
            this.userNameET.setHint(new StringBuilder().append(this.getContext().getResources().getString(R.string.login_username)).append(" / ").append(this.getContext().getResources().getString(R.string.register_email)).toString());
        }

        if(this.userPasswordET != null) {
            this.userPasswordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // GO on the password field runs the same path as tapping the button. Other
                    // actions return false, so the default editor handling still applies.
                    if (actionId == EditorInfo.IME_ACTION_GO && loginBtn != null) {
                        loginBtn.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        if(this.loginBtn != null) {
            this.loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both values must be non-null and non-empty. Otherwise the request is not
                    // started and a toast asks for the missing input.
                    if(!StringHelper.isNullOrEmpty(getUserName()) && !StringHelper.isNullOrEmpty(getUserPassword())) {
                        hideKeyboard();
                        loginTask.stop();
                        loginTask.start();
                    }else if(getContext() != null) {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_login_missing_username_or_password), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        if(this.forgotPasswordTV != null) {
            this.forgotPasswordTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The forgot-password URL opens through an ACTION_VIEW intent. The analytics
                    // event is tracked even when there is no context to start the activity.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(FFXApiUrls.getForgotPasswordUrl()));
                    if(getContext() != null) {
                        getContext().startActivity(i);
                    }
                    GoogleAnalyticsTasks.trackLoginFFXForgotPassword();
                }
            });
        }
    }

    /**
     * Returns null when the view was not found in the layout. The emptiness check in the click
     * handler treats null the same as empty text.
     */
    private String getUserPassword() {
        return  userPasswordET != null ? userPasswordET.getText().toString() : null;
    }

    private String getUserName() {
        return  userNameET != null ? userNameET.getText().toString() : null;
    }

    /**
     * GONE removes the link from the layout entirely rather than just hiding it.
     */
    private void showForgotPassword(boolean show) {
        if(forgotPasswordTV != null) {
            if(show) {
                this.forgotPasswordTV.setVisibility(View.VISIBLE);
            } else {
                this.forgotPasswordTV.setVisibility(View.GONE);
            }
        }
    }

    private void showLoading(boolean show) {
        if(loadingIconRL != null) {
            if(show) {
                this.loadingIconRL.setVisibility(View.VISIBLE);
            } else {
                this.loadingIconRL.setVisibility(View.GONE);
            }
        }
    }

    private void hideKeyboard() {
        if(getContext() != null) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if(userNameET != null) {
                imm.hideSoftInputFromWindow(userNameET.getWindowToken(), 0);
            }
            if(userPasswordET != null) {}
            imm.hideSoftInputFromWindow(userPasswordET.getWindowToken(), 0);
        }
    }

    /**
     * onLoginSuccess receives the parsed user, the token with its expiry, the typed password, the
     * e-mail (or null) and a Facebook flag. onLoginFailed receives the ApiError.
     */
    public interface LoginResultListener {
        public void onLoginSuccess(User user, String accessToken, Long accessTokenExpire, String password, String mail, boolean isFacebookUser);

        public void onLoginFailed(ApiError error);
    }
}

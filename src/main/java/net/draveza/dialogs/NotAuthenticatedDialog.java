/*
 * Shows a sign-in prompt that offers direct login, registration and, when the app enables it,
 * Facebook login. The login and register buttons close this prompt and show a LoginDialog or
 * RegisterDialog. Each child dialog is created on first use and kept in a field until it succeeds.
 * Every success callback initialises the app-wide user through FFXStreetStyleApp.getUser_2().init,
 * records analytics and Mixpanel identity, and dismisses the relevant dialog. Failures record
 * analytics and show a toast. The header text depends on the "Relogin" preference. The context is
 * kept as an Activity when it is one, for use by RegisterDialog and FacebookHelper.
 */
package net.draveza.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.analytics.Mixpanel;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.FacebookHelper;
import net.draveza.helper.Logger;
import net.draveza.objects.ApiError;
import net.draveza.objects.RegisterError;
import net.draveza.objects.User;

public class NotAuthenticatedDialog extends Dialog {

    private Button ffxLoginBtn;
    private Button facebookLoginBtn;
    private Button ffxRegisterBtn;
    private TextView headerTV;

    private FacebookHelper facebookHelper;
    private LoginDialog loginDialog;
    private RegisterDialog registerDialog;
    private Activity activity;

    /**
     * If the context is not an Activity, the failed cast is caught and activity stays null. That
     * null is then passed to RegisterDialog and FacebookHelper.
     */
    public NotAuthenticatedDialog(Context activityContext) {
        super(activityContext);
        try {
            this.activity = (Activity)activityContext;
        } catch (Exception e) {
            this.activity = null;
        }
        this.initViews();
    }

    private void initViews() {
        if(this.getContext() != null) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.dialog_not_authenticated);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.setCancelable(true);

            this.ffxLoginBtn = (Button) findViewById(R.id.login_btn);
            this.ffxRegisterBtn = (Button) findViewById(R.id.register_btn);
            this.facebookLoginBtn = (Button) findViewById(R.id.login_facebook_btn);
            this.headerTV = (TextView) findViewById(R.id.header_tv);

            // When Facebook is disabled, the button is hidden and its field set to null, so the
            // listener setup further down is skipped.
            if(!FFXStreetStyleApp.isFacebookEnabled() && this.facebookLoginBtn != null) {
                this.facebookLoginBtn.setVisibility(View.GONE);
                this.facebookLoginBtn = null;
            }

            if(headerTV != null && this.getContext() != null) {
                // The "Relogin" flag defaults to false. When true the header reads as an expired
                // session; otherwise it invites the user to register.
                boolean needRelogin = FFXSharedPreferences.getBoolean("Relogin", false);
                if(needRelogin) {
                    this.headerTV.setText(this.getContext().getResources().getString(R.string.session_expired));
                } else {
                    this.headerTV.setText(this.getContext().getResources().getString(R.string.register_now));
                }
            }

            if(this.ffxLoginBtn != null) {
                this.ffxLoginBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The LoginDialog is built only once per prompt. After a failure it is
                        // kept, so reopening shows it again. After a success the field is cleared.
                        if(loginDialog == null) {
                            loginDialog = new LoginDialog(getContext(), new LoginDialog.LoginResultListener() {
                                @Override
                                public void onLoginSuccess(User user, String accessToken, Long accessTokenExpire, String password, String mail, boolean isFacebookUser) {
                                    GoogleAnalyticsTasks.trackLoginFFX(true);
                                    // The user from LoginDialog always arrives with isFacebookUser
                                    // false, so the app-wide user is marked as a direct login.
                                    FFXStreetStyleApp.getUser_2().init(user, accessToken, accessTokenExpire, password, isFacebookUser);
                                    Mixpanel.identify(user);
                                    Mixpanel.identifyUser(user);
                                    Mixpanel.setUserMail(mail);
                                    Mixpanel.setUserLastLoginDate(new Date());

                                    if(loginDialog != null) {
                                        loginDialog.cancel();
                                    }
                                    // Clearing the reference means the next login tap builds a new
                                    // LoginDialog with empty fields.
                                    loginDialog = null;
                                }

                                @Override
                                public void onLoginFailed(ApiError error) {
                                    GoogleAnalyticsTasks.trackLoginFFX(false);
                                    if(getContext() != null) {
                                        // The LoginDialog stays open after a failure, so the user
                                        // can correct the input and retry. Its own onError has
                                        // already revealed the forgot-password link.
                                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_login_not_possible), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                        // This prompt is cancelled first, so only the child dialog is left on
                        // screen.
                        cancel();
                        if(loginDialog != null) {
                            loginDialog.show();
                        }
                    }
                });
            }

            if(this.ffxRegisterBtn != null) {
                this.ffxRegisterBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(registerDialog == null) {
                            // The activity passed here is null when the prompt was constructed
                            // from a non-Activity context.
                            registerDialog = new RegisterDialog(activity, new RegisterDialog.RegisterResultListener() {
                                @Override
                                public void onRegisterSuccess(User user, String accessToken, Long accessTokenExpire, String password, String mail, boolean isFacebookUser, Bitmap profilePicture) {
                                    GoogleAnalyticsTasks.trackRegisterFFX(true);
                                    FFXStreetStyleApp.getUser_2().init(user, accessToken, accessTokenExpire, password, isFacebookUser);
                                    // The alias links the new user id, turned into a string by
                                    // concatenation, to the current distinct id. It is set before
                                    // identifyUser so earlier anonymous events join the new
                                    // account.
                                    Mixpanel.setAlias("" + user.getId(), Mixpanel.getInstance().getDistinctId());
                                    Mixpanel.identifyUser(user);
                                    Mixpanel.setUserMail(mail);
                                    Mixpanel.setUserSignupDate(new Date());
                                    // The profile picture is uploaded only when registration
                                    // supplied one.
                                    if(profilePicture != null) {
                                        FFXStreetStyleApp.getUser_2().updateUserProfilePicture(profilePicture);
                                    }
                                    if(registerDialog != null) {
                                        registerDialog.cancel();
                                    }
                                    registerDialog = null;
                                }

                                @Override
                                public void onRegisterFailed(RegisterError error) {
                                    GoogleAnalyticsTasks.trackRegisterFFX(false);
                                    if(getContext() != null) {
                                        // Registration failures show the error's own message
                                        // rather than a fixed resource string.
                                        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                        cancel();
                        if(registerDialog != null) {
                            registerDialog.show();
                        }
                    }
                });
            }

            if(this.facebookLoginBtn != null) {
                this.facebookLoginBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One FacebookHelper is reused across taps, but a fresh callback is built
                        // on every tap.
                        if(facebookHelper == null) {
                            facebookHelper = new FacebookHelper();
                        }
                        FacebookHelper.FacebookLoginListener callback = new FacebookHelper.FacebookLoginListener() {
                            @Override
                            public void onFacebookLoginSuccess(User user, String accessToken, Long accessTokenExpire, String password, boolean isFacebookUser, boolean isNewUser) {
                                // isNewUser decides whether a registration or a login event is
                                // tracked. It also decides whether a signup date is recorded
                                // below.
                                if(isNewUser) {
                                    GoogleAnalyticsTasks.trackRegisterFacebook(true);
                                } else {
                                    GoogleAnalyticsTasks.trackLoginFacebook(true);
                                }
                                FFXStreetStyleApp.getUser_2().init(user, accessToken, accessTokenExpire, password, isFacebookUser);
                                Mixpanel.identify(user);
                                Mixpanel.identifyUser(user);
                                if(isNewUser) {
                                    Mixpanel.setUserSignupDate(new Date());
                                }
                                // On this path the prompt is not cancelled before the login
                                // starts. It stays open during the Facebook flow and closes only
                                // here, on success.
                                cancel();
                            }

                            @Override
                            public void onFacebookLoginFailed(ApiError error) {
                                // A failure is always tracked as a Facebook login failure, because
                                // at this point it is unknown whether the user would have been
                                // new.
                                GoogleAnalyticsTasks.trackLoginFacebook(false);
                                if(getContext() != null) {
                                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        facebookHelper.login(activity, callback, true);
                    }
                });
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logger.log("finalize", "NotAuthenticatedDialog");
    }
}

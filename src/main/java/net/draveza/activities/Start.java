/*
 * Serves as the app's entry screen: on creation it reads the launch intent, settles the
 * registration test mode, and then routes the user. A logged-in user goes straight to
 * MainActivity. A logged-out user may first get a migration dialog when an old id, token and
 * password are stored. After that, the user lands either in demo content (test mode) or on a
 * screen with login, register, help and Facebook buttons over a running outfit demo. Each
 * successful login or registration ends in getStarted, which initialises the shared app user and
 * opens MainActivity with a container chosen from the shared image, the new-user flag and the
 * follow count.
 */
package net.draveza.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;

import de.infonline.lib.IOLSession;

import java.util.Date;
import java.util.HashMap;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsExperiments;
import net.draveza.analytics.GoogleAnalyticsHelper;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.analytics.Mixpanel;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.dialogs.LoginDialog;
import net.draveza.dialogs.RegisterDialog;
import net.draveza.dialogs.UserMigrationDialog;
import net.draveza.dialogs.ZendeskDialog;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.FacebookHelper;
import net.draveza.helper.StringHelper;
import net.draveza.notification.PushNotifitication;
import net.draveza.objects.ApiError;
import net.draveza.objects.RegisterError;
import net.draveza.objects.User;
import net.draveza.thirdparty.EncryptDecrypt;
import net.draveza.utils.Device;
import net.draveza.views.OutfitDemoView;
import net.draveza.views.Views;

import org.json.JSONObject;

public class Start extends BaseActivity {

    /**
     * Set to this activity in onCreate and passed to dialogs, toasts and intents; the callbacks
     * check it for null because onDestroy clears other fields.
     */
    private Context mContext;
    private RelativeLayout mContainerRL;
    private Button mLoginBtn;
    private Button mCreateAccountBtn;
    private Button mHelpBtn;
    private Button mFacebookLoginBtn;
    /**
     * Created lazily on the first login tap and reused, so later taps show the same dialog
     * instance.
     */
    private LoginDialog mLoginDialog;
    /**
     * Created lazily on the first register tap; the failure callback uses it to send the user back
     * to the first step.
     */
    private RegisterDialog mRegisterDialog;
    private OutfitDemoView mOutfitDemoView;

    private FacebookHelper mFacebookHelper;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Kept so onDestroy can stop a logout request that is still running when the screen goes away.
     */
    private FFXAsyncRequest mLogoutTask;

    /**
     * Filled by analyseIntent from an "ImageUri" extra; if set, getStarted sends the user to the
     * upload container instead of the usual one.
     */
    private String mImageUriFromShare;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before any branch runs, so views can be looked up later even on
        // paths that skip initViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        mContext = this;


        // Registered early so the close and inside-app broadcasts can finish this screen whichever
        // path onCreate takes below.
        Device.fixScreenOrientation(this);


        // /*- Receiver -*/

        registerBroadcastReceiver();


        // /*- Register referrer -*/

        if (getIntent() != null) {

            // The referrer comes from the launch intent's data URI, if there is one.
            GoogleAnalyticsHelper.setReferrer(getIntent().getData());
        }


        // /*- Start Optimize Registration Experiments -*/

        if (analyseIntent(getIntent())){

            FFXStreetStyleApp.setRegisterTestMode(false);
        }
        else if (FFXStreetStyleApp.registerTestModeDecisionDone()){

            FFXStreetStyleApp.setRegisterTestMode(FFXStreetStyleApp.isRegisterTestMode());
        }
        else {

            FFXStreetStyleApp.setRegisterTestMode(false);
        }


        // A variant stored from an earlier launch is registered again on each start, so the
        // experiment keeps the same group.
        if (GoogleAnalyticsExperiments.getGACustomDimension1() != null) {

            // /*- Re-register the stored experiment variant -*/
            GoogleAnalyticsExperiments.participateRegistrationExperiment(GoogleAnalyticsExperiments.getGACustomDimension1());
        }

        // /*- End Optimize Registration Experiments -*/



        // /*- Default behaviour -> Show start screen or demo content, or if logged in go to the main activity -*/

        if (FFXStreetStyleApp.getUser_2().isLoggedIn()) {
            // Marks the user as a returning one; trackMixpanelStartScreenEvent and other code read
            // this flag.
            FFXStreetStyleApp.getUser_2().setDidLogInBefore(true);

            // /*- Register App Open as Privileged User Event -*/
            if (GoogleAnalyticsExperiments.getGACustomDimension1() == null) {

                // A logged-in user without a stored variant is counted in the "none" group, which
                // keeps them out of both the deferred and the mandatory arms.
                GoogleAnalyticsExperiments.participateRegistrationExperiment("none");
            }
            // /\/*- Register App Open as Privileged User Event -*/\


            showMainActivity();
        }
        else {

            // These keys hold an account from older storage; if all three values are present, the
            // user is offered a migration instead of the normal start screen.
            String id = FFXSharedPreferences.getString("UserId");
            String accessToken = FFXSharedPreferences.getString("accessToken");

            // Passwords stored in the old format get encrypted once
            if (FFXSharedPreferences.getBoolean("OLD_PASSWORD_TYPE", true)) {

                FFXSharedPreferences.saveBoolean("OLD_PASSWORD_TYPE", false);
                FFXSharedPreferences.saveString("UserPassword", EncryptDecrypt.encryptIt(FFXSharedPreferences.getString("UserPassword")));
            }

            // Decrypted only to check that a password exists; an empty result keeps the migration
            // dialog from being offered.
            String pw = EncryptDecrypt.decryptIt(FFXSharedPreferences.getString("UserPassword"));

            // Example: a stored id and token with an empty password fail this check. Such a user
            // falls through to the test-mode check below instead of seeing the dialog.
            if (!StringHelper.isNullOrEmpty(id) && !StringHelper.isNullOrEmpty(accessToken) && !StringHelper.isNullOrEmpty(pw)) {

                UserMigrationDialog mdlg = new UserMigrationDialog(mContext);
                // The dialog reports its outcome through cancel. A successful migration leaves the
                // user logged in, which routes to the main screen; otherwise test mode decides
                // whether demo content opens.
                mdlg.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (FFXStreetStyleApp.getUser_2().isLoggedIn()) {
                            FFXStreetStyleApp.getUser_2().setDidLogInBefore(true);

                            // /*- Register App Open as Former User Event -*/
                            if (GoogleAnalyticsExperiments.getGACustomDimension1() == null) {

                                GoogleAnalyticsExperiments.participateRegistrationExperiment("none");
                            }
                            // /\/*- Register App Open as Former User Event -*/\

                            showMainActivity();

                        }
                        else {
                            // When test mode is off, cancelling does nothing here, and the start
                            // screen built below stays visible.
                            if (FFXStreetStyleApp.isRegisterTestMode()) {
                                // /*- Register App Open as Deferred New User Event -*/
                                if (GoogleAnalyticsExperiments.getGACustomDimension1() == null) {

                                    GoogleAnalyticsExperiments.participateRegistrationExperiment("deferred");
                                }
                                // /\/*- Register App Open as Deferred New User Event -*/\

                                showDemoContent();
                            }
                        }
                    }
                });
                // This branch does not return, so the start screen's views, actions and outfit
                // demo are still set up beneath the dialog.
                mdlg.show();
            }
            else{
                // In test mode a logged-out user skips the start screen and browses demo content
                // without an account.
                if (FFXStreetStyleApp.isRegisterTestMode()) {

                    // /*- Register App Open as Deferred New User Event -*/
                    if (GoogleAnalyticsExperiments.getGACustomDimension1() == null) {

                        GoogleAnalyticsExperiments.participateRegistrationExperiment("deferred");
                    }
                    // /\/*- Register App Open as Deferred New User Event -*/\
                    showDemoContent();
                    // Returning here skips the start screen setup and also the start screen
                    // Mixpanel event at the end of onCreate.
                    return;
                }
            }

            // initViews must come first, because initActions attaches listeners only to buttons
            // that were found and kept.
            initViews();

            initActions();

            runOutfitDemo(true);



            // /*- Register App Open as Mandatory New User Event -*/
            if (GoogleAnalyticsExperiments.getGACustomDimension1() == null) {

                // Only users who reach the start screen without a stored variant are counted in
                // the "mandatory" group.
                GoogleAnalyticsExperiments.participateRegistrationExperiment("mandatory");
            }
            // /\/*- Register App Open as Mandatory New User Event -*/\
        }

        // Logged-in users and the deferred path, which already returned, never send the start
        // screen event.
        if(!FFXStreetStyleApp.getUser_2().isLoggedIn())
            trackMixpanelStartScreenEvent();
    }



    /**
     * Sends the start screen view with the register retention properties plus a "1" or "0" flag
     * telling whether this device saw a login before.
     */
    private void trackMixpanelStartScreenEvent(){

        HashMap<String, String> properties = Mixpanel.getRegisterRetentionProperties();

        if(FFXStreetStyleApp.getUser_2().didLogInBefore())
            properties.put("Did log in before", "1");
        else
            properties.put("Did log in before", "0");

        Mixpanel.track("Show Start Screen", properties);
    }


    /**
     * Starts or stops the outfit demo. The view is null when initViews never ran, as on the
     * deferred path, so onDestroy can call this safely.
     */
    private void runOutfitDemo(boolean run) {

        if (mOutfitDemoView != null) {

            if (run) {

                mOutfitDemoView.startShow();
            }
            else {

                mOutfitDemoView.stopShow();
            }
        }
    }


    /**
     * Identifies the current user for Mixpanel before leaving. A user who follows nobody is sent
     * to interest selection; for example, 0 follows opens "UserInterests", while 5 opens
     * "Activities".
     */
    private void showMainActivity() {
        Mixpanel.identify(FFXStreetStyleApp.getUser_2());
        Mixpanel.identifyUser(FFXStreetStyleApp.getUser_2());

        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);

        if(FFXStreetStyleApp.getUser_2().getNumFollowing() == 0)
            intent.putExtra("Container", "UserInterests");
        else
            intent.putExtra("Container", "Activities");

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Opens MainActivity on an outfit overview filtered by the weekly tag, built from a request
     * for 30 outfits starting at offset 0 and turned into a query string.
     */
    private void showDemoContent() {

        // Counted as an unauthenticated visit, because this path opens content without any login.
        GoogleAnalyticsTasks.trackUnauthenticatedUser();

        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);
        intent.putExtra("Container", "ContainerTypeOutfitOverview");
        HashMap<String, String> filter = new HashMap<String, String>();
        filter.put("tags", "the outfit of the week");
        intent.putExtra("queryStringWithoutOffset", FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(filter, 30, 0, false, null, true), true));
        intent.putExtra("ActionBarTitle", getResources().getString(R.string.outfits_of_the_week));
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Looks up the start screen widgets. When Facebook is disabled, the button is hidden and the
     * field set to null, so initActions gives it no listener.
     */
    private void initViews() {

        mContainerRL = (RelativeLayout) findViewById(R.id.root_rl);
        mLoginBtn = (Button) findViewById(R.id.login_draveza);
        mCreateAccountBtn = (Button) findViewById(R.id.create_account);
        mHelpBtn = (Button) findViewById(R.id.helpIV);
        mFacebookLoginBtn = (Button) findViewById(R.id.login_facebook);
        mOutfitDemoView = (OutfitDemoView) findViewById(R.id.outfit_demo_view);

        if (!FFXStreetStyleApp.isFacebookEnabled()) {

            if (mFacebookLoginBtn != null) {

                mFacebookLoginBtn.setVisibility(View.GONE);
                mFacebookLoginBtn = null;
            }
        }
    }


    /**
     * Attaches click handling to each button that initViews left non-null. Every success callback
     * ends in getStarted, and every failure shows a toast.
     */
    private void initActions() {

        if (mLoginBtn != null) {

            mLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Building the dialog only once keeps its listener and state across repeated
                    // taps.
                    if (mLoginDialog == null) {
                        mLoginDialog = new LoginDialog(mContext, new LoginDialog.LoginResultListener() {
                            @Override
                            public void onLoginSuccess(net.draveza.objects.User user, String accessToken, Long accessTokenExpire, String password, String mail, boolean isFacebookUser) {

                                GoogleAnalyticsTasks.trackLoginFFX(true);
                                HashMap<String, String> mpProperties = new HashMap<String, String>();
                                mpProperties.put("type", "email");
                                Mixpanel.track("Sign in", mpProperties);

                                if (mLoginDialog != null) {

                                    // The dialog is cancelled before getStarted starts
                                    // MainActivity, so it does not stay attached to this screen.
                                    mLoginDialog.cancel();
                                }

                                Mixpanel.identify(user);
                                Mixpanel.identifyUser(user);
                                Mixpanel.setUserMail(mail);
                                Mixpanel.setUserLastLoginDate(new Date());
                                // A plain login is never treated as a new user, and there is no
                                // profile picture, so getStarted chooses the container from the
                                // follow count.
                                getStarted(user, accessToken, accessTokenExpire, password, isFacebookUser, null, false);
                            }

                            @Override
                            public void onLoginFailed(ApiError error) {

                                GoogleAnalyticsTasks.trackLoginFFX(false);

                                if (mContext != null) {
                                    Toast.makeText(mContext, getResources().getString(R.string.error_login_not_possible), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    mLoginDialog.show();
                }
            });
        }

        if (mCreateAccountBtn != null) {

            mCreateAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mRegisterDialog == null) {
                        mRegisterDialog = new RegisterDialog(Start.this, new RegisterDialog.RegisterResultListener() {
                            @Override
                            public void onRegisterSuccess(net.draveza.objects.User user, String accessToken, Long accessTokenExpire, String password, String mail, boolean isFacebookUser, Bitmap profilePicture) {

                                GoogleAnalyticsTasks.trackRegisterFFX(true);
                                // The alias ties the new user id to the anonymous distinct id
                                // already in use, so events from before signup belong to the same
                                // person.
                                Mixpanel.setAlias("" + user.getId(), Mixpanel.getInstance().getDistinctId());
                                Mixpanel.identifyUser(user);
                                Mixpanel.setUserMail(mail);
                                Mixpanel.setUserSignupDate(new Date());

                                HashMap<String, String> mpProperties = Mixpanel.getRegisterRetentionProperties();
                                mpProperties.put("type", "email");
                                Mixpanel.track("$signup", mpProperties);

                                // The picture chosen during registration is passed on, and
                                // isNewUser true always sends the user to interest selection.
                                getStarted(user, accessToken, accessTokenExpire, password, isFacebookUser, profilePicture, true);
                            }

                            @Override
                            public void onRegisterFailed(RegisterError error) {

                                GoogleAnalyticsTasks.trackRegisterFFX(false);

                                HashMap<String, String> properties = Mixpanel.getRegisterRetentionProperties();
                                // The numeric code is added to the properties shared by the error
                                // events below; the duplicate-email branch also logs a fresh "Sign
                                // up" event without it.
                                properties.put("errorcode", ""+error.getCode());

                                if (error.isDublicateEmailError()) {

                                    // A duplicate email sends the dialog back to its first step so
                                    // the address can be changed.
                                    mRegisterDialog.showStep1();
                                    Mixpanel.track("Sign up", Mixpanel.getRegisterRetentionProperties());
                                    Mixpanel.track("Email already exists", properties);
                                }
                                else if (error.isDublicateUsernameError()){
                                    Mixpanel.track("Username already exists", properties);
                                }
                                else if (error.isApiTimeOutError()){
                                    Mixpanel.track("API Timeout", properties);
                                }
                                else{
                                    Mixpanel.track("Other API Error", properties);
                                }

                                if (mContext != null) {

                                    // The toast shows the error's own message, unlike the login
                                    // failure, which uses a fixed string.
                                    Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    mRegisterDialog.show();
                    // The "Sign up" event is logged on every tap, whether or not the dialog was
                    // just created.
                    Mixpanel.track("Sign up",Mixpanel.getRegisterRetentionProperties());
                }
            });
        }

        if (mHelpBtn != null) {

            mHelpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mContext != null) {
                        GoogleAnalyticsTasks.trackScreen("/support/zendesk", true);
                        ZendeskDialog zDlg = new ZendeskDialog(mContext);
                        zDlg.show();
                    }
                }
            });
        }

        if (mFacebookLoginBtn != null) {

            mFacebookLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The helper is created on the first tap and reused after that.
                    if (mFacebookHelper == null) {

                        mFacebookHelper = new FacebookHelper();
                    }

                    Mixpanel.track("Facebook Button pressed", null);

                    mFacebookHelper.login(Start.this, new FacebookHelper.FacebookLoginListener() {
                        @Override
                        public void onFacebookLoginSuccess(net.draveza.objects.User user, String accessToken, Long accessTokenExpiredate, String password, boolean isFacebookUser, boolean isNewUser) {

                            HashMap<String, String> mpProperties = new HashMap<String, String>();
                            mpProperties.put("type", "facebook");
                            // A new Facebook user gets a signup event and an alias; a returning
                            // one gets a sign-in event and identify. Both get identifyUser.
                            if(isNewUser){
                                GoogleAnalyticsTasks.trackRegisterFacebook(true);
                                Mixpanel.track("$signup", mpProperties);
                                Mixpanel.setAlias("" + user.getId(), Mixpanel.getInstance().getDistinctId());
                            }
                            else{
                                GoogleAnalyticsTasks.trackLoginFacebook(true);
                                Mixpanel.track("Sign in", mpProperties);
                                Mixpanel.identify(user);
                            }
                            Mixpanel.identifyUser(user);
                            if(isNewUser){
                                Mixpanel.setUserSignupDate(new Date());
                            }

                            // isNewUser is passed through, so a Facebook signup also lands on
                            // interest selection.
                            getStarted(user, accessToken, accessTokenExpiredate, password, isFacebookUser, null, isNewUser);
                        }

                        @Override
                        public void onFacebookLoginFailed(ApiError error) {

                            GoogleAnalyticsTasks.trackLoginFacebook(false);

                            if (mContext != null) {

                                Toast.makeText(mContext, getResources().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, true);
                }
            });
        }
    }


    /**
     * Initialises the shared app user from a login or registration result, then opens
     * MainActivity. A shared image takes priority; otherwise a new user, or one following 0
     * accounts, goes to "UserInterests", and a returning user following at least one goes to
     * "Activities".
     */
    private void getStarted(net.draveza.objects.User user, String accessToken, Long accessTokenExpire, String password, boolean isFacebookUser, Bitmap profilePicture, boolean isNewUser){


        FFXStreetStyleApp.getUser_2().init(user, accessToken, accessTokenExpire, password, isFacebookUser);
        FFXStreetStyleApp.getUser_2().setDidLogInBefore(true);

        // A picture arrives only from registration; login and Facebook paths pass null.
        if (profilePicture != null) {
            FFXStreetStyleApp.getUser_2().updateUserProfilePicture(profilePicture);
        }

        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);

        if (mImageUriFromShare != null) {
            intent.putExtra("Container", "ContainerTypeUploadOutfit");
            intent.putExtra("ImageUri", mImageUriFromShare);
        }
        else {
            if(!isNewUser && FFXStreetStyleApp.getUser_2().getNumFollowing() != 0)
                intent.putExtra("Container", "Activities");
            else
                intent.putExtra("Container", "UserInterests");

        }

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Both actions finish this screen. The receiver is kept in a field so onDestroy can unregister
     * it.
     */
    private void registerBroadcastReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.draveza.ACTION_CLOSE_APP");
        intentFilter.addAction("net.draveza.ACTION_INSIDE_APP");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("net.draveza.ACTION_CLOSE_APP")) {

                    finish();
                }

                if (intent.getAction().equals("net.draveza.ACTION_INSIDE_APP")) {

                   finish();
                }
            }
        };

        registerReceiver(mBroadcastReceiver, intentFilter);
    }


    /**
     * Reads a shared image URI and handles a logout request from the intent.
     * Returns true if a logout was started.
     */
    private boolean analyseIntent(Intent intent) {

        // Stays false unless a logout is started, and onCreate uses the result to force test mode
        // off.
        boolean hasAction = false;

        if (intent != null) {

            if (intent.hasExtra("ImageUri")) {

                mImageUriFromShare = intent.getStringExtra("ImageUri");
            }

            if (intent.hasExtra("Logout")) {


                // Other screens are told about the logout at once, before the server work below
                // runs.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.draveza.ACTION_LOGOUT");
                sendBroadcast(broadcastIntent);

                // The id is cleared right away, before the request runs, while the full clear of
                // the user waits for after().
                FFXStreetStyleApp.getUser_2().setId(null);
                mLogoutTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
                    @Override
                    public void onResult(JSONObject result) {}


                    @Override
                    public void onError(ApiError error) {}


                    // Runs the logout calls off the UI thread. Push messaging is turned off first:
                    // through Amazon messaging on a Kindle Fire build where it is available, or
                    // else through the API with the GCM id, on builds other than Samsung. After
                    // that the access token is invalidated.
                    @Override
                    public JSONObject doInBackground() {

                        // unregister device from push messaging
                        if (FFXStreetStyleApp.isAmazonRelease() && Device.isKindleFire() && Device.isADMAvailable()) {

                            PushNotifitication.unregisterForAmazonDeviceMessaging();
                        }
                        else if (!FFXStreetStyleApp.isSamsungRelease() && GCMRegistrar.getRegistrationId(FFXStreetStyleApp.getInstance()) != null) {


                            // Deactivate Push Notifications on API
                            FFXApiRequests.subscribePushNotifications(false, GCMRegistrar.getRegistrationId(FFXStreetStyleApp.getInstance()));

                        }

                        // Delete access token
                        JSONObject result = FFXApiRequests.invalidateFFXAccessToken(FFXStreetStyleApp.getUser_2().getAccessToken());

                        // A Facebook session is closed and its token cleared too, so a later
                        // Facebook login starts fresh.
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }

                        return result;
                    }

                    @Override
                    public void before() {

                        FFXDialogs.startLoadingDialog(mContext);
                    }

                    @Override
                    public void after() {

                        // The user is cleared only after the server calls, because doInBackground
                        // still reads the access token.
                        FFXStreetStyleApp.getUser_2().clear();

                        FFXDialogs.stopLoadingDialog();
                    }
                }).start();


                hasAction = true;
            }
        }

        return hasAction;
    }



    /*- LifeCycle -*/

    @Override
    protected void onStop() {

        // Paired with onActivityStart in onStart, so the session tracking sees this screen's
        // visible span.
        IOLSession.onActivityStop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Mixpanel is flushed before teardown, so events queued on this screen are sent.
        Mixpanel.flush();
        super.onDestroy();

        if (mBroadcastReceiver != null) {

            unregisterReceiver(mBroadcastReceiver);
        }

        // Stops a logout still in progress, so it does not call back into a destroyed screen.
        if (mLogoutTask != null) {

            mLogoutTask.stop();
        }

        mLogoutTask = null;

        // Stops the demo show before the view reference is dropped below.
        runOutfitDemo(false);

        mImageUriFromShare = null;

        // The drawables are unbound from the root layout, and then every view and dialog field is
        // nulled so none of them is kept after destroy.
        Views.unbindDrawables(mContainerRL);

        mContainerRL = null;
        mLoginBtn = null;
        mCreateAccountBtn = null;
        mFacebookLoginBtn = null;
        mHelpBtn = null;
        mOutfitDemoView = null;
        mLoginDialog = null;
        mRegisterDialog = null;
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Starts session tracking for this screen; onStop ends it.
        IOLSession.onActivityStart();
    }

}

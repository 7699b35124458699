/*
 * Drives the Facebook SDK session and the Draveza API calls that follow it, and reports back
 * through the two listener interfaces declared below. login and connectFacebookWithDraveza
 * register the activity result listener, store the activity, listener and progress flag in fields,
 * pick a random request code and open a session. The status callback of that session then starts
 * fbLoginTask or fbStoreTokenTask, which reads the token and expiry from the active session in the
 * background and sends them to the API. checkFacebookConnectionToDraveza skips the SDK and only
 * asks the API. Because state lives in plain fields, each new call replaces what the previous one
 * set.
 */
package net.draveza.helper;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Date;

import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.eventmanagers.ActivityResultEventManager;
import net.draveza.objects.ApiError;
import net.draveza.objects.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the Facebook SDK session for two flows. Login trades the Facebook token for a Draveza
 * access token, and connect stores the Facebook token on the current account. Activity results
 * reach the SDK through ActivityResultEventManager.
 */
public class FacebookHelper {

    /**
     * Set by login and connectFacebookWithDraveza but not by checkFacebookConnectionToDraveza. The
     * check task shows its loading dialog only if an earlier call left an activity here.
     */
    private Activity activity;
    /**
     * Null until the matching flow has run once. The result listener compares incoming request
     * codes with these, so only results from this helper's sessions are forwarded.
     */
    private Integer facebookConnectRequestCode = null;
    private Integer facebookLoginRequestCode = null;
    private FacebookLoginListener facebookLoginListener;
    private ResultListener facebookListener;
    /**
     * Read by all three tasks in before and after at the moment each runs. The value in place then
     * decides whether the loading dialog is started and stopped.
     */
    private boolean showProgressBar = false;

    public boolean isShowProgressBar() {
        return showProgressBar;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    private final ActivityResultEventManager.OnActivityResultListener onActivityResultListener = new ActivityResultEventManager.OnActivityResultListener() {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Results that arrive while no activity is stored are ignored, since the SDK call
            // needs the activity. Results with a request code that matches neither stored code are
            // also ignored here.
            if (activity != null) {
                if (facebookConnectRequestCode != null && facebookConnectRequestCode == requestCode) {
                    //Only do something that requires the session to be opened.
                    if (Session.getActiveSession() != null) {
                        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
                    }
                }

                if (facebookLoginRequestCode != null && facebookLoginRequestCode == requestCode) {
                    //Only do something that requires the session to be opened.
                    if (Session.getActiveSession() != null) {
                        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
                    }
                }
            }
        }
    };

    /**
     * Triggered when the FacebookLogin has finished.
     */
    private Session.StatusCallback callbackLogin = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Closed states report a failure. Other states that are not opened do nothing, so the
            // activity result listener and this callback both stay registered.
            if (session.isOpened()) {
                // Starting the API task here, not in login, means the Draveza request runs only
                // once the SDK reports an open session.
                if (fbLoginTask != null) {
                    fbLoginTask.start();
                }

                //Remove OnActivityResultListener
                ActivityResultEventManager.removeOnActivityResultListener(onActivityResultListener);

                // The result listener and this callback are unregistered once the session is open,
                // so later activity results and state changes no longer reach this flow.
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().removeCallback(this);
                }
            } else if (state.isClosed()) {
                ActivityResultEventManager.removeOnActivityResultListener(onActivityResultListener);
                session.removeCallback(this);

                if (facebookLoginListener != null) {
                    // The SDK exception is not passed on. The listener receives a fresh null error
                    // instead.
                    facebookLoginListener.onFacebookLoginFailed(new ApiError().createNullError());
                }
            }
        }
    };

    /**
     * Triggered when the FacebookLogin has finished.
     */
    private Session.StatusCallback callbackStoreToken = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Closed states report a failure. Other states that are not opened do nothing, so the
            // listener and this callback stay registered.
            if (session.isOpened()) {
                if(fbStoreTokenTask != null){
                    fbStoreTokenTask.start();
                }

                //Remove OnActivityResultListener
                ActivityResultEventManager.removeOnActivityResultListener(onActivityResultListener);

                if(Session.getActiveSession()!=null){
                    Session.getActiveSession().removeCallback(this);
                }
            } else if (state.isClosed()) {
                ActivityResultEventManager.removeOnActivityResultListener(onActivityResultListener);
                session.removeCallback(this);

                if (facebookListener != null) {
                    facebookListener.onFailed(new ApiError().createNullError());
                }
            }
        }
    };

    private  FFXAsyncRequest fbLoginTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject result) {
            try {
                // All three keys must be present. A response missing any of them, or a
                // JSONException while reading them, falls through to the failure call below.
                if (result.has("accessToken") && result.has("expires") && result.has("user")) {
                    JSONObject userObject = result.getJSONObject("user");

                    if (userObject != null) {
                        // isNewUser is optional. If it is absent, JSON null or unreadable, it
                        // stays false, and its exception is swallowed so it cannot turn an
                        // otherwise valid login into a failure.
                        boolean isNewUser = false;
                        try{
                            if(!result.isNull("isNewUser")){
                                isNewUser = result.getBoolean("isNewUser");
                            }
                        }catch (Exception e){}

                        if (facebookLoginListener != null) {
                            // For a Facebook login from this helper, the GCM token argument is
                            // always null and shouldLoadAdditionalFavs is always true.
                            facebookLoginListener.onFacebookLoginSuccess(new User(userObject), result.getString("accessToken"), result.getLong("expires"), null, true, isNewUser);
                        }
                        // Returning here skips the failure report below.
                        return;
                    }
                }
            } catch (JSONException e) {
            }

            if (facebookLoginListener != null) {
                facebookLoginListener.onFacebookLoginFailed(new ApiError().createNullError());
            }
        }

        @Override
        public void onError(ApiError apiError) {
            if (facebookLoginListener != null) {
                // The API error is replaced with a null error. The two connect-side tasks instead
                // hand the original ApiError to their listener.
                facebookLoginListener.onFacebookLoginFailed(new ApiError().createNullError());
            }
        }

        @Override
        public JSONObject doInBackground() {
            // An active session, a non-empty token and an expiry date are all required. Without
            // them the task returns null and sends nothing. The expiry goes to the API as epoch
            // milliseconds from Date.getTime.
            if (Session.getActiveSession() != null && !StringHelper.isNullOrEmpty(Session.getActiveSession().getAccessToken())) {
                Date expireDate = Session.getActiveSession().getExpirationDate();

                if (expireDate != null) {
                    return FFXApiRequests.getAccessTokenFromFacebookLogin(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime(), true);
                }
            }

            return null;
        }

        @Override
        public void before() {
            if (isShowProgressBar()) {
                if (activity != null) {
                    // The dialog needs an activity, so nothing is shown without one. after still
                    // calls stopLoadingDialog whether or not an activity was stored.
                    FFXDialogs.startLoadingDialog(activity);
                }
            }
        }

        @Override
        public void after() {
            if (isShowProgressBar()) {
                FFXDialogs.stopLoadingDialog();
            }
        }
    });

    private FFXAsyncRequest checkFBConnectionToFFXTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject result) {
            // The outcome depends only on FFXApiResultHelper.hasFacebookToken. Any result it does
            // not accept is reported as a null error rather than as an ApiError from the server.
            if (FFXApiResultHelper.hasFacebookToken(result)) {
                if (facebookListener != null) {
                    facebookListener.onSuccess();
                }
            } else{
                if (facebookListener != null) {
                    facebookListener.onFailed(new ApiError().createNullError());
                }
            }
        }

        @Override
        public void onError(ApiError apiError) {
            if (facebookListener != null) {
                facebookListener.onFailed(apiError);
            }
        }

        @Override
        public JSONObject doInBackground() {
            return FFXApiRequests.checkFacebookConnection();
        }

        @Override
        public void before() {
            if (isShowProgressBar()) {
                if (activity != null) {
                    FFXDialogs.startLoadingDialog(activity);
                }
            }
        }

        @Override
        public void after() {
            if (isShowProgressBar()) {
                FFXDialogs.stopLoadingDialog();
            }
        }
    });

    private FFXAsyncRequest fbStoreTokenTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject result) {
            if (FFXApiResultHelper.hasFacebookToken(result)) {
                if (facebookListener != null) {
                    facebookListener.onSuccess();
                }
            } else{
                if (facebookListener != null) {
                    facebookListener.onFailed(new ApiError().createNullError());
                }
            }
        }

        @Override
        public void onError(ApiError apiError) {
            if (facebookListener != null) {
                facebookListener.onFailed(apiError);
            }
        }

        @Override
        public JSONObject doInBackground() {
            if (Session.getActiveSession() != null && !StringHelper.isNullOrEmpty(Session.getActiveSession().getAccessToken())) {
                Date expireDate = Session.getActiveSession().getExpirationDate();

                if (expireDate != null) {
                    // Unlike the login request, this sends only the token and expiry, to be stored
                    // on the account that is currently signed in.
                    return FFXApiRequests.saveFacebookToken(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                }
            }

            return null;
        }

        @Override
        public void before() {
            if (isShowProgressBar()) {
                if (activity != null) {
                    FFXDialogs.startLoadingDialog(activity);
                }
            }
        }

        @Override
        public void after() {
            if (isShowProgressBar()) {
                FFXDialogs.stopLoadingDialog();
            }
        }
    });

    /**
     * Facebook Login.
     */
    public void login(Activity activity, FacebookLoginListener facebookLoginListener, boolean showProgressBar) {
        //Add Activity Result Listener
        ActivityResultEventManager.addOnActivityResultListener(onActivityResultListener);

        this.activity = activity;
        this.facebookLoginListener = facebookLoginListener;
        this.showProgressBar = showProgressBar;

        //Create a random RequestCode for this Session
        facebookLoginRequestCode = MathHelper.getRandomNumber(100000, 999999);

        // A new code is drawn on every call, from the range 100000 to 999999 given to
        // MathHelper.getRandomNumber. After a retry, results from an earlier attempt no longer
        // match and are not forwarded.
        startSession(callbackLogin, facebookLoginRequestCode);
    }

    /**
     * Checks whether the Facebook account is connected with Draveza.
     */
    public void checkFacebookConnectionToDraveza(ResultListener facebookListener, boolean showProgressBar) {
        // No session is opened and no activity is stored here. The check runs against the API
        // alone.
        this.facebookListener = facebookListener;
        this.showProgressBar = showProgressBar;

        if (checkFBConnectionToFFXTask != null) {
            checkFBConnectionToFFXTask.start();
        }
    }

    /**
     * Connect Facebook account with an existing Draveza account.
     */
    public void connectFacebookWithDraveza(Activity activity, ResultListener facebookListener, boolean showProgressBar) {
        //Add Activity Result Listener
        ActivityResultEventManager.addOnActivityResultListener(onActivityResultListener);

        this.activity = activity;
        this.facebookListener = facebookListener;
        this.showProgressBar = showProgressBar;

        //Create a random RequestCode for this Session
        facebookConnectRequestCode = MathHelper.getRandomNumber(100000, 999999);

        // The session opens with callbackStoreToken, so success starts fbStoreTokenTask instead of
        // a login.
        startSession(callbackStoreToken, facebookConnectRequestCode);
    }

    /**
     * Starts a Facebook Session.
     */
    private void startSession(Session.StatusCallback callback, int requestCode) {
        // With no activity nothing is opened and neither callback runs. The result listener that
        // the caller registered then stays in place.
        if (activity != null) {
            //Facebook Login
            Session session = Session.getActiveSession();
            // A missing or closed session is replaced with a new one bound to this activity, so
            // the open below always works on a session that is not closed.
            if (session == null) {
                session = new Session(activity);
                Session.setActiveSession(session);
            } else if (session.isClosed()) {
                session = new Session(activity);
                Session.setActiveSession(session);
            }

            // A newly created session is opened for reading with the callback and this call's
            // request code, which the result listener matches. A session that is already open goes
            // through openActiveSession instead, which is not given the stored request code.
            if (!session.isOpened() && !session.isClosed()) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(callback).setRequestCode(requestCode));
            } else {
                Session.openActiveSession(activity, true, callback);
            }
        }
    }

    public interface ResultListener{
        void onSuccess();

        void onFailed(ApiError apiError);
    }

    public interface FacebookLoginListener {
        /**
         * This helper always passes null for additionalGcmToken.
         */
        void onFacebookLoginSuccess(User userobject, String accessToken, Long expires, String additionalGcmToken, boolean shouldLoadAdditionalFavs, boolean isNewUser);

        void onFacebookLoginFailed(ApiError error);
    }

    /**
     * Sets the Facebook Listener which then gets called on success or if an error occurred.
     * @param facebookListener the result listener
     */
    public void setFacebookListener(ResultListener facebookListener) {
        // Replaces the listener that the next result of the check or connect tasks reports to.
        this.facebookListener = facebookListener;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Only logs the collection. It does not unregister the activity result listener.
        Logger.log("finalize", "facebookHelper");
    }
}

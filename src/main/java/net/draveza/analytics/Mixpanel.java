/*
 * Wraps one lazily created MixpanelAPI instance in static methods that track events, register
 * super properties, fill people-profile fields and manage the push registration id. Every method
 * reaches the SDK through getInstance, so the shared instance is built on first use. identifyUser
 * ties the people profile to the numeric user id, sets profile fields and hands the GCM
 * registration id to initPushNotifications. setAlias sends its alias event through track only
 * while a stored boolean preference is unset, and sets that preference afterwards. The string
 * constants at the end name events, screens, errors and properties for callers to pass to track.
 */
package net.draveza.analytics;

import android.app.Activity;

import com.google.android.gcm.GCMRegistrar;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.draveza.FFXStreetStyleApp;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.Logger;
import net.draveza.objects.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper around the Mixpanel API for event tracking and people analytics.
 */
public class Mixpanel {

    /**
     * Used both to create the SDK instance and as the token property of the alias event built in
     * setAlias.
     */
    private static final String MIX_PANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * Assigned only inside getInstance, on its first call, and reused after that.
     */
    private static MixpanelAPI sMixpanelAPI;

    public static MixpanelAPI getInstance() {
        if (sMixpanelAPI == null) {
            // The application object, not an activity, is the context, so the instance is not
            // bound to any one screen.
            sMixpanelAPI = MixpanelAPI.getInstance(FFXStreetStyleApp.getInstance(), MIX_PANEL_TOKEN);
        }

        return sMixpanelAPI;
    }

    /*
     * Sends queued events to Mixpanel.
     */
    public static void flush() {
        getInstance().flush();
    }

    //////===== Identifying users =====/////////

    /**
     * Identifies the current user by its id.
     *
     * @param user
     * @return returns true if the user has an id and was identified
     */
    public static boolean identify(User user) {
        boolean result = false;

        // Returns false without touching the SDK when the user or its id is null; otherwise the id
        // is sent as a decimal string, so an id of 42 becomes "42".
        if (user != null && user.getId() != null) {
            getInstance().identify("" + user.getId().intValue());
            result = true;
        }

        return result;
    }

    // Join user to our mix panel.
    public static boolean identifyUser(User user) {
        boolean result = false;

        if (user != null && user.getId() != null) {
            // This identifies the people profile, which is a separate SDK call from the event
            // identify above; callers wanting both must call both methods.
            getInstance().getPeople().identify("" + user.getId().intValue());

            // send user properties
            if (user.getId() != null) {
                // setOnce keeps any value the profile already has, while set on the next fields
                // overwrites it.
                getInstance().getPeople().setOnce("User Id", "" + user.getId().intValue());
            }

            if (user.getName() != null) {
                getInstance().getPeople().set("$username", user.getName());
            }

            // An empty gender string is skipped as well as null.
            if (user.getGender() != null && !user.getGender().isEmpty()) {
                getInstance().getPeople().setOnce("Gender", user.getGender());
            }

            // send GCM token id
            String token = GCMRegistrar.getRegistrationId(FFXStreetStyleApp.getInstance());
            // With true, a null registration id leaves the profile's push id unchanged rather than
            // clearing it.
            initPushNotifications(true, token);

            result = true;
        }

        return result;
    }


    //////===== People Analytics =====/////////

    /**
     * user email
     *
     * @param email
     */
    public static void setUserMail(String email) {
        if (email != null) {
            getInstance().getPeople().set("$email", email);
        }
    }


    /**
     * Literal T between date and time and no zone suffix; the formatters below set UTC, so the
     * written time is the UTC wall-clock time.
     */
    private static final String ENGAGE_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Timestamp for when a user signed up
     */
    public static void setUserSignupDate(Date date) {
        if (date != null) {

            // correct date format
            SimpleDateFormat dateFormat = new SimpleDateFormat(ENGAGE_DATE_FORMAT_STRING, Locale.getDefault());
            // Without this the device's time zone would shift the stored timestamp.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // setOnce means a repeated signup call cannot change $created, but the last-login call
            // after it always overwrites $last_login.
            getInstance().getPeople().setOnce("$created", dateFormat.format(date));

            setUserLastLoginDate(date);
        }
    }

    /**
     * Timestamp for when a user was last seen
     */
    public static void setUserLastLoginDate(Date date) {
        if (date != null) {
            // correct date format
            SimpleDateFormat dateFormat = new SimpleDateFormat(ENGAGE_DATE_FORMAT_STRING, Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            getInstance().getPeople().set("$last_login", dateFormat.format(date));
        }
    }


    //////===== Register and lost user relationship =====/////////

    static final private String ALIAS_SET_BEFORE = "MixpanelAliasSetBefore";

    public static void setAlias(String alias, String originalDistinctId) {
        if (alias != null && originalDistinctId != null) {
            if (!alias.equals(originalDistinctId)) {
                // The flag is global rather than per alias: once one alias event is sent, every
                // later alias, whatever its values, is ignored.
                if (!FFXSharedPreferences.getBoolean(ALIAS_SET_BEFORE, false)) {
                    String mergeEventName = "$create_alias";
                    HashMap<String, String> props = new HashMap<String, String>();
                    props.put("distinct_id", originalDistinctId);
                    props.put("alias", alias);
                    props.put("token", MIX_PANEL_TOKEN);
                    track(mergeEventName, props);

                    FFXSharedPreferences.saveBoolean(ALIAS_SET_BEFORE, true);
                }
            }

        }
    }

    //////===== Mixpanel Analytics reporting =====/////////


    public static void track(String eventName, HashMap<String, String> properties) {

        // Logs the current distinct id on every call, even when eventName is null and nothing is
        // tracked.
        Logger.log("test", "track u_id = " + getInstance().getDistinctId());
        if (eventName != null) {
            JSONObject jsonObject = new JSONObject();

            // Null or empty properties still send the event, with an empty JSON object.
            if (properties != null && !properties.isEmpty()) {
                for (String key : properties.keySet()) {
                    String value = properties.get(key);

                    // Pairs with a null key or value are dropped, and a JSONException on one pair
                    // is swallowed so the remaining pairs and the event still go through.
                    if (key != null && value != null) {
                        try {
                            jsonObject.putOpt(key, value);
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                }
            }


            getInstance().track(eventName, jsonObject);
        }
    }

    public static void setSuperProperties(HashMap<String, String> superProperties) {
        if (superProperties != null && !superProperties.isEmpty()) {
            JSONObject jsonObject = new JSONObject();

            for (String key : superProperties.keySet()) {
                String value = superProperties.get(key);

                if (key != null && value != null) {
                    try {
                        jsonObject.putOpt(key, value);
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }

            // The once variant leaves any super property already registered under the same name
            // untouched, so these values cannot replace earlier ones.
            getInstance().registerSuperPropertiesOnce(jsonObject);
        }
    }

    public static void showSurveyIfAvailable(Activity currentActivity) {
        getInstance().getPeople().showSurveyIfAvailable(currentActivity);
    }

    ///////////////////////////////
    /// PUSH NOTIFICATIONS
    ///////////////////////////////

    public static void initPushNotifications(boolean isOn, String regId) {
        // Three cases: on with an id sets it, on with a null id does nothing, off clears the
        // stored id whatever regId is.
        if (isOn && regId != null) {
            Mixpanel.getInstance().getPeople().setPushRegistrationId(regId);
        } else if (!isOn) {
            Mixpanel.getInstance().getPeople().clearPushRegistrationId();
        }
    }

    public final static String SIGN_IN = "Sign in";

    public final static String HAS_ALREADY_BEEN_LOGGED_IN = "Did log in before";

    public final static String PROPERTY_KEY_PROCESS = "process";
    public final static String PROPERTY_VALUE_SIGN_UP = "sign up";
    public final static String SIGN_UP = "$signup";

    public final static String ERROR_EMAIL_ALREADY_EXIST = "Email already exists";
    public final static String ERROR_EMAIL_NOT_VALID = "Email not valid";
    public final static String ERROR_USER_NAME_TOO_SHORT = "Username too short";
    public final static String ERROR_USER_NAME_ALREADY_EXIST = "Username already exists";
    public final static String ERROR_PASSWORD_TOO_SHORT = "Password too short";
    public final static String ERROR_API_TIMEOUT = "API Timeout";
    public final static String ERROR_OTHER_API = "Other API Error";

    public final static String FACEBOOK_BUTTON_PRESSED = "Facebook Button pressed";

    public final static String SCREEN_START = "Show Start Screen";
    public final static String SCREEN_REGISTER_STEP_1 = "Sign up";
    public final static String SCREEN_REGISTER_STEP_2 = "Sign up Step 2";

    /**
     * Builds a new map on each call, so a caller can add entries before passing it to track
     * without affecting other callers.
     */
    public static HashMap<String, String> getRegisterRetentionProperties() {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put(PROPERTY_KEY_PROCESS, PROPERTY_VALUE_SIGN_UP);
        return properties;
    }
}

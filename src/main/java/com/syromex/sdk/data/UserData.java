package com.syromex.sdk.data;

/**
 * Facts about the app user that an SDK user may hand to the ad views; the app hands none.
 */
public class UserData {
}

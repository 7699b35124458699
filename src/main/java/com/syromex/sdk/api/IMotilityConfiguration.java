/*
 * Setup contract for ad requesters: a result listener, user data, test mode and extra request
 * fields.
 */
package com.syromex.sdk.api;

import com.syromex.sdk.data.UserData;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * configuration shared by all SyroMex requesters
 */
public interface IMotilityConfiguration {

    void initialize(IMotilityAdvertisementListener callbackListener);

    void initializeUserData(UserData userdata);

    void enableTestMode();

    /**
     * Fields in the NameValuePair form that request data uses.
     */
    void setCustomFields(List<NameValuePair> customFields);
}

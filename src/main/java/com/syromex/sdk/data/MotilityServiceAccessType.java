/*
 * Lists the ad types, each with the identifier string used in request and response data; four of
 * them also carry a second key. Both static lookups scan values() in declaration order and return
 * the first match, or null when nothing matches.
 */
package com.syromex.sdk.data;

public enum MotilityServiceAccessType {
	BANNERSMALL("banner"), BANNERNOTIFICATION("bannerNotification","bnfc-inapp-usage"), TEXTNOTIFICATION("notification","tnfc-inapp-usage"), RICHMEDIA("richMedia"), APPWALL(
			"appwall","aw-inapp-usage"),APPSLIDER(
					"appslider","as-inapp-usage"), DIALOGAD("dialogAd"), BANNERFULLSIZE("fullsizeBanner"), VIDEOAD(
			"video");

	private String identifier;
	private String specialkey;
	private MotilityServiceAccessType(String identifier) {
		this.identifier = identifier;
		specialkey=null;
	}
	private MotilityServiceAccessType(String identifier, String specialKey) {
		this.identifier = identifier;
		this.specialkey = specialKey;
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Exact, case-sensitive match on identifier; an unknown or null argument gives null, which the
	 * JSON parser then stores as the ad type.
	 */
	public static MotilityServiceAccessType getAdType(String identifier) {
		for (MotilityServiceAccessType type : MotilityServiceAccessType.values()) {
			if (type.identifier.equals(identifier)) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * Types built with the one-argument constructor have no key and are skipped, so a null
	 * argument never matches.
	 */
	public static MotilityServiceAccessType getSpecialType(String specialkey) {
		for (MotilityServiceAccessType type : MotilityServiceAccessType.values()) {
			if (type.specialkey!=null && type.specialkey.equals(specialkey)) {
				return type;
			}
		}
		return null;
	}

}

/*
 * Plain mutable holder filled field by field through setters. Only some fields have getters, and
 * all fields appear in toString for logging.
 */
package com.syromex.sdk.data;

/**
 * One ad as the SyroMex service delivers it.
 */
public class Advertisement {

    private String id;
    private String clickUrl;
    private String adText;
    private MotilityServiceAccessType advertisementType;
    private String imagePath;
    private String iconLabel;
    private String videoPath;

    public void setId(String id) {
        this.id = id;
    }

    /**
     * May be null or empty; the full screen dialog and the notification service then skip the
     * click.
     */
    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getAdText() {
        return adText;
    }

    public void setAdText(String adText) {
        this.adText = adText;
    }

    public MotilityServiceAccessType getAdvertisementType() {
        return advertisementType;
    }

    public void setAdvertisementType(MotilityServiceAccessType advertisementType) {
        this.advertisementType = advertisementType;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setIconLabel(String iconLabel) {
        this.iconLabel = iconLabel;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, so a half-filled ad still logs.
        return "Advertisement [id=" + id + ", type=" + advertisementType + ", clickUrl=" + clickUrl + ", adText=" + adText
                + ", imagePath=" + imagePath + ", iconLabel=" + iconLabel + ", videoPath=" + videoPath + "]";
    }
}

// Stand-in for the ad network's (Alviro) SDK face: an ad size in dp.
package com.alviro.sdk;

public class AdSize {

    public static final AdSize MMA = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

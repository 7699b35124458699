// Stand-in for the ad network's (Alviro) SDK face: the kinds of ad creatives.
package com.alviro.sdk;

public enum AdType {
    INLINE
}

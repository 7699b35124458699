// Stand-in for the ad network's (Alviro) SDK face: an ad as the listener callbacks pass it.
package com.alviro.sdk;

public interface Ad {
}

// Stand-in for the phone's Google Play services, which the Robolectric host lacks: a Robolectric shadow registered in
// robolectric.properties, so the tests and ./start both use it. It says that Play services are there.
package net.draveza.standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class PlayServicesOnPhone {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        // This always reports SUCCESS whatever the device. The real check can report Play services
        // as missing, disabled or too old.
        return ConnectionResult.SUCCESS;
    }
}

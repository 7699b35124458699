/*
 * Owns the binding to Google Play's in-app billing service for one activity and exposes the bound
 * interface to callers. establishServiceConnection binds through startServiceConnectionItent and
 * reports the outcome to a ConnectionListener; isConnectionEstablished holds only once both the
 * connection object and the billing interface are set, which happens in onServiceConnected. A
 * purchase stores its listener and request code, launches the buy intent from the activity and
 * registers onActivityResultListener, which reads the returned purchase data when the matching
 * request code comes back. unbindGooglePlayService clears both references, so the next call binds
 * again.
 */
package net.draveza.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import net.draveza.FFXStreetStyleApp;
import net.draveza.eventmanagers.ActivityResultEventManager;
import net.draveza.helper.Logger;
import net.draveza.objects.GoogleProductItem;
import net.draveza.thirdparty.EncryptDecrypt;

public class GooglePlayBillingService {

    private IInAppBillingService inAppBillingService;

    private Activity activity;
    private ServiceConnection googlePlayServiceConnection;
    private PurchaseListener purchaseListener;
    private int currentRequestCode;

    /**
     * Removes itself as soon as its request code arrives, so one purchase yields one callback. A
     * RESPONSE_CODE of 0 is success; any other value, including the -1 default when the extra is
     * absent, reports onPurchaseCanceled.
     */
    private ActivityResultEventManager.OnActivityResultListener onActivityResultListener = new ActivityResultEventManager.OnActivityResultListener() {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == currentRequestCode) {
                ActivityResultEventManager.removeOnActivityResultListener(this);

                int responseCode = data.getIntExtra("RESPONSE_CODE",-1);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (responseCode == 0) {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseSuccess(responseCode, purchaseData, dataSignature);
                    }
                } else {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseCanceled();
                    }
                }
            }
        }
    };

    public GooglePlayBillingService(Activity activity) {
        this.activity = activity;
    }

    // Check if Google Play services are available on this device
    public static boolean isAvailable() {
        // Static, so it can be asked before any instance exists; true only when the services check
        // returns SUCCESS.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(FFXStreetStyleApp.getInstance()) == ConnectionResult.SUCCESS;
    }


    public void establishServiceConnection(final ConnectionListener connectionListener) {
        // When already bound, the listener gets true at once and nothing is bound again.
        if (!isConnectionEstablished()) {
            googlePlayServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // A later disconnect is reported through the same listener as a failed
                    // connection.
                    if (connectionListener != null) {
                        connectionListener.onConnected(false);
                    }
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        Logger.log("BillingRemoveAds", "Google Play Service connected");
                        // Setting the interface here is what makes isConnectionEstablished return
                        // true.
                        setInAppBillingService(IInAppBillingService.Stub.asInterface(service));

                        if (connectionListener != null) {
                            connectionListener.onConnected(true);
                        }
                    } catch (NoClassDefFoundError e) {
                        // If the billing stub class cannot be loaded, the interface stays null and
                        // the listener gets false.
                        setInAppBillingService(null);
                        if (connectionListener != null) {
                            connectionListener.onConnected(false);
                        }
                    }
                }
            };

            // A false return means onServiceConnected will not be called, so the failure is
            // reported here; the connection object stays stored, but isConnectionEstablished stays
            // false while the interface is null.
            boolean isConnected = bindGoolgePlayConnection(googlePlayServiceConnection);
            if (connectionListener != null && !isConnected) {
                connectionListener.onConnected(false);
            }
        } else {
            if (connectionListener != null) {
                connectionListener.onConnected(true);
            }
        }
    }


    public boolean bindGoolgePlayConnection(ServiceConnection serviceConnection) {
        // Kept so unbindGooglePlayService later unbinds this same connection object.
        this.googlePlayServiceConnection = serviceConnection;
        return startServiceConnectionItent(serviceConnection);
    }

    private boolean startServiceConnectionItent(ServiceConnection serviceConnection) {
        boolean bindServiceFlag = false;
        if (serviceConnection != null) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            // Binding is tried only when the Play Store package has a service answering the
            // billing bind action; otherwise the interface is cleared and false is returned.
            if (activity != null && !activity.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
                bindServiceFlag = activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.inAppBillingService = null;
            }
        }
        return bindServiceFlag;
    }

    /**
     * Disconnects the connection to Google Play
     */
    public boolean unbindGooglePlayService() {
        try {
            // Unbinding is attempted only with a bound interface, an activity and a connection;
            // true means unbindService returned without throwing. Every other path, a thrown
            // exception included, still clears both references and returns false.
            if (this.inAppBillingService != null && this.activity != null && this.googlePlayServiceConnection != null) {
                this.activity.unbindService(googlePlayServiceConnection);
                googlePlayServiceConnection = null;
                inAppBillingService = null;
                return true;
            }
        } catch (Exception e ) {

        }
        inAppBillingService = null;
        googlePlayServiceConnection = null;
        return false;
    }

    public boolean isConnectionEstablished() {
        if (googlePlayServiceConnection != null && inAppBillingService != null) {
            return true;
        }
        return false;
    }

    public boolean purchaseGoolgeProductItem(final GoogleProductItem googleProductItem, PurchaseListener purchaseListener, final int requestCode) {
        boolean purchaseFlag = false;
        // Stored first because onActivityResultListener compares against currentRequestCode and
        // then calls this listener.
        this.purchaseListener = purchaseListener;
        this.currentRequestCode = requestCode;
        if (!isConnectionEstablished()) {
            // When not bound, this binds and calls itself again from the connection callback,
            // returning true before the buy flow has actually started; a failed bind calls neither
            // purchase callback.
            establishServiceConnection(new ConnectionListener() {
                @Override
                public void onConnected(boolean success) {
                    if (success) {
                        purchaseGoolgeProductItem(googleProductItem, purchaseListener, requestCode);
                    }
                }
            });
            purchaseFlag = true;
        } else {
            try {
                // The developer payload is the encrypted current user id;
                // VerfiyProductOnDravezaTask decrypts it again before sending it to the server.
                Bundle buyIntentBundle = getInAppBillingService().getBuyIntent(3, FFXStreetStyleApp.getInstance().getPackageName(), googleProductItem.getProductId(), "inapp", EncryptDecrypt.encryptIt("" + FFXStreetStyleApp.getUser_2().getId()));
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null && getActivity() != null) {
                    // The result listener is registered only when a buy intent came back, right
                    // before the intent sender starts with the given request code; any exception
                    // leaves the flag false.
                    ActivityResultEventManager.addOnActivityResultListener(onActivityResultListener);
                    getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    purchaseFlag = true;
                }
            } catch (Exception e) {
            }
        }

        return purchaseFlag;
    }

    public boolean consumeProduct(String purchaseToken) {
        try {
            // True only for response code 0; a RemoteException returns false.
            int responseCode = getInAppBillingService().consumePurchase(3, activity.getPackageName(), purchaseToken);
            if ( responseCode == 0) {
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    public interface PurchaseListener {
        void onPurchaseSuccess(int responseCode, String originalJson, String signature);
        void onPurchaseCanceled();
    }

    public interface ConnectionListener {
        void onConnected(boolean success);
    }

    public IInAppBillingService getInAppBillingService() {
        return inAppBillingService;
    }

    public void setInAppBillingService(IInAppBillingService inAppBillingService) {
        this.inAppBillingService = inAppBillingService;
    }

    public ServiceConnection getServiceConnection() {
        return googlePlayServiceConnection;
    }

    public Activity getActivity() {
        return this.activity;
    }

}

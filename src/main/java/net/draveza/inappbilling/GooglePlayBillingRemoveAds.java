/*
 * Answers two questions about the remove-ads purchase, each through a listener: whether the
 * lifetime purchase is already owned, and which remove-ads products can be bought. Both paths
 * first make sure the wrapped GooglePlayBillingService is bound, then start background requests
 * held in fields. The ownership check scans Google Play's owned in-app purchases, while the
 * product lookup asks the server for product ids and then asks Google Play for their details. The
 * listeners, the product id list and the disconnect flag are instance fields read by those
 * requests, so a new call replaces whatever an earlier call set.
 */
package net.draveza.inappbilling;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import net.draveza.FFXStreetStyleApp;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.helper.MathHelper;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.GoogleProductItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingRemoveAds {

    private GooglePlayBillingService googlePlayBillingService;
    private HasRemovedAdsResultListener removeAdsResultListener;
    private AvailableRemoveAdsResultListener availableRemoveAdsResultListener;
    private ArrayList<String> productIDs;
    private boolean disconnectServiceAfterwards = false;
    /**
     * Computed once when the class loads, so every instance passes the same code;
     * GooglePlayBillingService compares activity results against it to pick out the reply from its
     * buy flow.
     */
    private final static int BILLING_REMOVE_ADS_REQUEST_CODE = MathHelper.getRandomNumber(1000000, 9999999);

    public GooglePlayBillingRemoveAds(Activity activity) {
        googlePlayBillingService = new GooglePlayBillingService(activity);
    }

    /**
     * Call this method to find out if the user has already paid for the removing ads from the app
     *
     * @param removeAdsResultListener
     */
    public void hasPurchasedRemoveAdsLifetime(HasRemovedAdsResultListener removeAdsResultListener, boolean disconnectServiceAfterwards) {
        // Both values are stored before any async work because the callbacks of
        // checkForAlreadyPayed read these fields; its after() unbinds the service only when the
        // flag was true.
        this.removeAdsResultListener = removeAdsResultListener;
        this.disconnectServiceAfterwards = disconnectServiceAfterwards;
        Integer userId = FFXStreetStyleApp.getUser_2().getId();
        // For these two user ids the listener gets true at once, and no connection is made and no
        // Google Play query runs.
        if (userId != null && (userId == 47422 || userId == 61723)) {
            if (removeAdsResultListener != null) {
                removeAdsResultListener.onHasRemovedAdsLifetime(true);
            }
            return;
        }

        // An already bound service goes straight to the check; otherwise the check starts from the
        // connection callback, and a failed bind reports onGooglePlayConnectionFailed instead.
        if (!googlePlayBillingService.isConnectionEstablished()) {
            googlePlayBillingService.establishServiceConnection(new GooglePlayBillingService.ConnectionListener() {
                @Override
                public void onConnected(boolean success) {
                    if (success) {
                        checkForAlreadyPayed.start();
                    } else {
                        if (GooglePlayBillingRemoveAds.this.removeAdsResultListener != null) {
                            GooglePlayBillingRemoveAds.this.removeAdsResultListener.onGooglePlayConnectionFailed();
                        }
                    }
                }
            });
        } else {
            checkForAlreadyPayed.start();
        }
    }

    /**
     * Accepts one purchase JSON string only if productId is the lifetime remove-ads id,
     * purchaseToken and orderId are non-empty and packageName equals this app's package. A missing
     * key makes getString throw, which is caught and gives false; for example a record with the
     * right productId but no orderId returns false, as does a null or empty string.
     */
    private boolean hasPurchasedRemoveAdsLifetime(String purchaseData) {
        if (!StringHelper.isNullOrEmpty(purchaseData)) {
            try {
                JSONObject purchaseJSON = new JSONObject(purchaseData);
                String productId = purchaseJSON.getString("productId");
                String purchaseToken = purchaseJSON.getString("purchaseToken");
                String packageName = purchaseJSON.getString("packageName");
                String orderId = purchaseJSON.getString("orderId");
                if (productId.equals("android.ffx.removeads.lifetime") && !StringHelper.isNullOrEmpty(purchaseToken) && !StringHelper.isNullOrEmpty(orderId) && packageName.equals(FFXStreetStyleApp.getInstance().getPackageName())) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public void getAvailableProducts(AvailableRemoveAdsResultListener availableRemoveAdsResultListener) {
        this.availableRemoveAdsResultListener = availableRemoveAdsResultListener;
        // The list starts empty here and is filled by checkForRemoveAdsProducts, whose ids
        // findRemoveAdProductsInGooglePlay then sends to Google Play.
        this.productIDs = new ArrayList<String>();
        if (!googlePlayBillingService.isConnectionEstablished()) {
            googlePlayBillingService.establishServiceConnection(new GooglePlayBillingService.ConnectionListener() {
                @Override
                public void onConnected(boolean success) {
                    if (success) {
                        checkForRemoveAdsProducts.start();
                    } else {
                        // onServiceNotAvailable covers a failed connection as well as an empty
                        // server list or missing Google Play details further down the chain.
                        if (GooglePlayBillingRemoveAds.this.availableRemoveAdsResultListener != null) {
                            GooglePlayBillingRemoveAds.this.availableRemoveAdsResultListener.onServiceNotAvailable();
                        }
                    }
                }
            });
        } else {
            checkForRemoveAdsProducts.start();
        }
    }

    public boolean purchaseProduct(final GoogleProductItem googleProductItem, final GooglePlayBillingService.PurchaseListener purchaseListener) {

        if (googlePlayBillingService != null) {
            // The outcome reaches purchaseListener once the buy flow returns to the activity; if
            // the service is not bound yet it binds first and then retries the purchase.
            googlePlayBillingService.purchaseGoolgeProductItem(googleProductItem, purchaseListener, BILLING_REMOVE_ADS_REQUEST_CODE);
        }

        return false;
    }

    /**
     * Disconnects the connection to Google Play
     */
    public boolean unbindService() {
        // Returns false without doing anything when there is no service object.
        if (googlePlayBillingService != null) {
            return googlePlayBillingService.unbindGooglePlayService();
        }
        return false;
    }

    /////// Check if remove ads for lifetime has been purchased
    private FFXAsyncRequest checkForAlreadyPayed = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject result) {
            try {
                // doInBackground encodes ownership as 1 or 0 under remove_ads; a missing key or
                // any value other than 1 falls through to the false callback below.
                int hasPurchased = result.getInt("remove_ads");
                if (hasPurchased == 1) {
                    if (removeAdsResultListener != null) {
                        removeAdsResultListener.onHasRemovedAdsLifetime(true);
                    }
                    return;
                }
            } catch (JSONException e) {
            }
            if (removeAdsResultListener != null) {
                removeAdsResultListener.onHasRemovedAdsLifetime(false);
            }
        }

        @Override
        public void onError(ApiError error) {
            if (removeAdsResultListener != null) {
                removeAdsResultListener.onDravezaApiError(error);
            }
        }

        @Override
        public JSONObject doInBackground() {
            try {
                // Queries owned in-app items with billing API version 3 and a null continuation
                // token; only this one returned bundle is scanned.
                Bundle ownedItems = googlePlayBillingService.getInAppBillingService().getPurchases(3, FFXStreetStyleApp.getInstance().getPackageName(), "inapp", null);

                int response = ownedItems.getInt("RESPONSE_CODE");
                // Any non-zero response code, or a RemoteException from the call, makes this
                // return null instead of a result object.
                if (response == 0) {
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    int hasPurchased = 0;
                    // There is no early exit: one matching record anywhere in the list sets the
                    // flag to 1.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        if (hasPurchasedRemoveAdsLifetime(purchaseDataList.get(i))) {
                            hasPurchased = 1;
                        }
                    }
                    try {
                        // The flag is wrapped under a Result key, the same layout
                        // findRemoveAdProductsInGooglePlay builds around its ResultSet.
                        return new JSONObject().put("Result", new JSONObject().put("remove_ads", hasPurchased));
                    } catch (JSONException e) {
                    }
                }
                return null;
            } catch (RemoteException e) {
                return null;
            }
        }

        @Override
        public void before() {
        }

        @Override
        public void after() {
            // Unbinds only when the caller asked for it; otherwise the service stays bound for
            // later checks or purchases.
            if (disconnectServiceAfterwards) {
                unbindService();
            }
        }
    });

    /////// Check if remove ads for lifetime product is available on the server
    private FFXAsyncRequest checkForRemoveAdsProducts = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

        @Override
        public void onResult(JSONObject result) {
            JSONArray resultContent = FFXApiResultHelper.getResultSet(result);
            // The existing list is cleared rather than replaced, and
            // findRemoveAdProductsInGooglePlay reads this same field when it runs.
            if (productIDs != null) {
                productIDs.clear();
            } else {
                productIDs = new ArrayList<String>();
            }
            if (resultContent != null) {
                for (int i = 0; i < resultContent.length(); ++i) {
                    try {
                        // Each server entry carries the Google Play product id under externalId,
                        // key 1; entries lacking it are skipped instead of failing the whole list.
                        productIDs.add(resultContent.getJSONObject(i).getJSONObject("externalId").getString("1"));
                    } catch (JSONException e) {
                    }
                }

                // Google Play is queried only when at least one id was collected; otherwise the
                // listener hears onServiceNotAvailable.
                if (!productIDs.isEmpty()) {
                    findRemoveAdProductsInGooglePlay.start();
                    return;
                }
            }

            if (availableRemoveAdsResultListener != null) {
                availableRemoveAdsResultListener.onServiceNotAvailable();
            }
        }

        @Override
        public void onError(ApiError error) {
            availableRemoveAdsResultListener.onDravezaApiError(error);
        }

        @Override
        public JSONObject doInBackground() {
            // Asks the server for payment products of type removeads.
            return FFXApiRequests.getAvailablePaymentProducts("removeads");
        }

        @Override
        public void before() {
        }

        @Override
        public void after() {
        }
    });

    /////// find out available remove ads for lifetime products in Google Play
    private FFXAsyncRequest findRemoveAdProductsInGooglePlay = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject result) {
            JSONArray resultContent = FFXApiResultHelper.getResultSet(result);
            ArrayList<GoogleProductItem> googleProductItems = new ArrayList<GoogleProductItem>();
            if (resultContent != null) {
                for (int i = 0; i < resultContent.length(); ++i) {
                    try {
                        // Items that GoogleProductItem cannot build from their JSON are dropped,
                        // so the list handed on may be shorter than the details returned, even
                        // empty.
                        googleProductItems.add(new GoogleProductItem(resultContent.getJSONObject(i)));
                    } catch (JSONException e) {
                    }
                }

                if (availableRemoveAdsResultListener != null) {
                    availableRemoveAdsResultListener.onAvailableProducts(googleProductItems);

                }
                // Returning here means the not-available callback fires only when doInBackground
                // produced no ResultSet.
                return;
            }

            if (availableRemoveAdsResultListener != null) {
                availableRemoveAdsResultListener.onServiceNotAvailable();
            }
        }

        @Override
        public void onError(ApiError error) {
            if (availableRemoveAdsResultListener != null) {
                availableRemoveAdsResultListener.onDravezaApiError(error);
            }
        }

        @Override
        public JSONObject doInBackground() {
            Bundle queryProductIDs = new Bundle();
            // The ids collected by checkForRemoveAdsProducts go to Google Play as ITEM_ID_LIST.
            queryProductIDs.putStringArrayList("ITEM_ID_LIST", productIDs);
            try {
                // Uses the same API version and item type as the ownership check.
                Bundle skuDetails = googlePlayBillingService.getInAppBillingService().getSkuDetails(3, FFXStreetStyleApp.getInstance().getPackageName(), "inapp", queryProductIDs);
                if (skuDetails != null && skuDetails.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    JSONArray productItems = new JSONArray();
                    for (int i = 0; i < responseList.size(); ++i) {
                        String thisResponse = responseList.get(i);
                        try {
                            // Detail strings that do not parse as JSON are skipped.
                            productItems.put(new JSONObject(thisResponse));
                        } catch (JSONException e) {
                        }
                    }

                    // An empty detail list returns null just like a failed call; any exception,
                    // including a remote failure, also ends in null.
                    if (productItems.length() > 0) {
                        return new JSONObject().put("Result", new JSONObject().put("ResultSet", productItems));
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        public void before() {
        }

        @Override
        public void after() {
        }
    });

    /**
     * Callbacks for getAvailableProducts: products found, no service or no products, or a server
     * API error.
     */
    public interface AvailableRemoveAdsResultListener {

        void onAvailableProducts(ArrayList<GoogleProductItem> availableRemoveAdsProducts);

        void onServiceNotAvailable();

        void onDravezaApiError(ApiError error);
    }

    /**
     * Callbacks for hasPurchasedRemoveAdsLifetime; onGooglePlayConnectionFailed can also fire
     * later if a bound service disconnects, because the connection callback reports that as false.
     */
    public interface HasRemovedAdsResultListener {
        void onHasRemovedAdsLifetime(boolean hasRemovedAds);

        void onGooglePlayConnectionFailed();

        void onDravezaApiError(ApiError error);
    }
}

// Stand-in for the Play Store's in-app billing service behind IInAppBillingService: it answers unpaid (no purchases, a buy is never completed); only a test's own call may grant a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class InAppBillingStandInService extends Service {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String TYPE_INAPP = "inapp";

    /** The store's products: sku, price, price in micros, currency, title, description. */
    private static final String[][] PRICE_TABLE = {
            {"android.ffx.removeads.lifetime", "€2.99", "2990000", "EUR", "Remove ads", "No ads, for a lifetime"},
            {"android.ffx.boostoutfit.1", "€0.99", "990000", "EUR", "1 outfit boost", "Boost 1 outfit"},
            {"android.ffx.boostoutfit.3", "€1.99", "1990000", "EUR", "3 outfit boosts", "Boost 3 outfits"},
            {"android.ffx.boostoutfit.5", "€2.99", "2990000", "EUR", "5 outfit boosts", "Boost 5 outfits"},
    };

    /** Owned (unconsumed) purchases, as their purchase data JSON. */
    private static final List<JSONObject> sPurchases = new ArrayList<JSONObject>();

    /** Test hook: stores an owned purchase of sku for packageName and returns its purchase data. */
    public static String grantPurchaseForTest(String packageName, String sku, String developerPayload) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA.0000-" + UUID.randomUUID().toString().substring(0, 8));
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            synchronized (sPurchases) {
                sPurchases.add(purchase);
            }
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] findProduct(String sku) {
        for (String[] product : PRICE_TABLE) {
            if (product[0].equals(sku))
                return product;
        }
        return null;
    }

    private static boolean isOwned(String packageName, String sku) {
        synchronized (sPurchases) {
            for (JSONObject purchase : sPurchases) {
                if (purchase.optString("packageName").equals(packageName) && purchase.optString("productId").equals(sku))
                    return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Store();
    }

    private class Store extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            if (skus == null) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<String>();
            if (TYPE_INAPP.equals(type)) {
                for (String sku : skus) {
                    String[] product = findProduct(sku);
                    if (product == null)
                        continue;
                    try {
                        JSONObject detail = new JSONObject();
                        detail.put("productId", product[0]);
                        detail.put("type", TYPE_INAPP);
                        detail.put("price", product[1]);
                        detail.put("price_amount_micros", Long.parseLong(product[2]));
                        detail.put("price_currency_code", product[3]);
                        detail.put("title", product[4]);
                        detail.put("description", product[5]);
                        details.add(detail.toString());
                    } catch (JSONException e) {
                    }
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        /** A buy is never completed: the buy intent's activity ends with RESULT_CANCELED / USER_CANCELED. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            if (!TYPE_INAPP.equals(type) || findProduct(sku) == null) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            } else if (isOwned(packageName, sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            } else {
                Intent buy = new Intent(InAppBillingStandInService.this, InAppBillingBuyStandInActivity.class);
                buy.putExtra("sku", sku);
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingStandInService.this, 0, buy,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if (TYPE_INAPP.equals(type)) {
                synchronized (sPurchases) {
                    for (JSONObject purchase : sPurchases) {
                        if (!purchase.optString("packageName").equals(packageName))
                            continue;
                        skus.add(purchase.optString("productId"));
                        data.add(purchase.toString());
                        // Each signature is an empty string here, whereas Google Play returns a
                        // signature of each purchase data string made with the app's key.
                        signatures.add("");
                    }
                }
            }
            // continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is ever put, so every
            // owned purchase comes in one reply, whereas Google Play may split them across pages.
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (sPurchases) {
                for (Iterator<JSONObject> it = sPurchases.iterator(); it.hasNext(); ) {
                    JSONObject purchase = it.next();
                    if (purchase.optString("packageName").equals(packageName)
                            && purchase.optString("purchaseToken").equals(purchaseToken)) {
                        it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}

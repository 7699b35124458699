/*
 * Handles outfit boost products across Google Play In-app Billing version 3 and the app's own
 * server API. Three FFXAsyncRequest objects, created once per instance, do the work: one lists
 * owned purchases and keeps only valid boost products, one reads boost product IDs from the server
 * and asks Play for their store details, and one asks the server how many boosts the user has
 * left. Each public get method stores its caller's listener in a field, connects the billing
 * service when needed and then starts the matching request, whose callbacks report through that
 * field. A second call before the first finishes therefore replaces the listener the first one
 * reports to.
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
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;
import net.draveza.objects.GooglePlayPurchaseData;
import net.draveza.objects.GoogleProductItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingBoosts {

    /**
     * Passed with every purchase so the purchase result can be matched to this flow.
     */
    private static final int BILLING_OUTFIT_BOOST_REQUEST_CODE = 1273409;

    // Boost related
    private UnconsumeBoostsResultListener unconsumeBoostsResultListener;
    /**
     * Each listener field is written by its public get method and read by the matching request's
     * callbacks; a null listener is skipped, so the result is dropped.
     */
    private AvailableBoostProductsListener availableBoostProductsListener;
    private RemainingBoostsResultListener remainingBoostsResultListener;

    // Services
    private GooglePlayBillingService googlePlayBillingService;

    /**
     * onUnconsumedBoosts receives each purchase with its own signature and the shared response
     * code; onError covers a failed connection, a server error and unparsable data alike.
     */
    public interface UnconsumeBoostsResultListener {
        public void onUnconsumedBoosts(ArrayList<GooglePlayPurchaseData> purchaseDatas);
        public void onError();
    }

    /**
     * Reads owned purchases from Play in doInBackground and turns them into GooglePlayPurchaseData
     * objects in onResult.
     */
    private FFXAsyncRequest getUnsonsumedBoostsTask = new FFXAsyncRequest( new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject jsonObject) {
            try {
                // The keys read here are the ones written under "Result" by doInBackground;
                // getJSONArray and getInt throw when a key is missing, which ends in the catch and
                // calls onError.
                JSONArray unconsumedBoosts = jsonObject.getJSONArray( "unconsumed_boosts_purchase_data" );
                JSONArray unconsumedBoostsSignatures = jsonObject.getJSONArray( "unconsumed_boosts_signature_data" );
                int responseCode = jsonObject.getInt( "unconsumed_boosts_response_code" );

                if( unconsumedBoosts != null ) {

                    ArrayList< GooglePlayPurchaseData > entries = new ArrayList<>();
                    // Purchases and signatures share indices because doInBackground adds them in
                    // pairs; every entry gets the same response code.
                    for( int i = 0; i < unconsumedBoosts.length(); i++ ) {
                        GooglePlayPurchaseData tmpOut = new GooglePlayPurchaseData( unconsumedBoosts.getString( i ) );
                        tmpOut.setResponseCode( responseCode );
                        tmpOut.setSignature( unconsumedBoostsSignatures.getString( i ) );
                        entries.add( tmpOut );
                    }

                    if( unconsumeBoostsResultListener != null ) {
                        unconsumeBoostsResultListener.onUnconsumedBoosts( entries );
                    }
                } else {
                    if( unconsumeBoostsResultListener != null ) {
                        unconsumeBoostsResultListener.onError();
                    }
                }

            } catch( JSONException e ) {
                if( unconsumeBoostsResultListener != null ) {
                    unconsumeBoostsResultListener.onError();
                }
            }
        }

        @Override
        public void onError(ApiError error) {
            if( unconsumeBoostsResultListener != null ) {
                unconsumeBoostsResultListener.onError();
            }
        }

        @Override
        public void before() {

        }

        @Override
        public void after() {

        }

        @Override
        public JSONObject doInBackground() {

            JSONObject outerResponse = null;

            Bundle ownedItems;
            try {
                // Asks Play for owned in-app items with a null continuation token, so only the
                // first page of results is read.
                ownedItems = googlePlayBillingService.getInAppBillingService().getPurchases( 3, FFXStreetStyleApp.getInstance().getPackageName(), "inapp", null );

                int response = ownedItems.getInt( "RESPONSE_CODE" );
                // Only response code 0 builds a result; any other code, or an exception from the
                // billing call, leaves outerResponse null.
                if( response == 0 ) {

                    ArrayList< String > purchaseDataList = ownedItems.getStringArrayList(
                            "INAPP_PURCHASE_DATA_LIST" );
                    ArrayList< String > signatureList = ownedItems.getStringArrayList(
                            "INAPP_DATA_SIGNATURE_LIST" );

                    JSONArray unconsumedBoostsPurchaseArray = new JSONArray();
                    JSONArray unconsumedBoostsSignatureArray = new JSONArray();

                    // INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST are read as parallel
                    // lists, so index i of one belongs to index i of the other.
                    for( int i = 0; i < purchaseDataList.size(); ++i ) {
                        String purchaseData = purchaseDataList.get( i );
                        String signature = signatureList.get( i );
                        // Verify the current product & purchased data to be an outfit boost and it is properly returned

                        if( isItAnOutfitBoostProduct( purchaseData ) ) {
                            // The content is an outfit boost, keep it with its signature

                            unconsumedBoostsPurchaseArray.put( purchaseData );
                            unconsumedBoostsSignatureArray.put( signature );

                        }
                    }

                    // Produces {"Result": {purchase array, signature array, response code}}.
                    try {
                        JSONObject tmpResultSet = new JSONObject();
                        tmpResultSet.put( "unconsumed_boosts_purchase_data", unconsumedBoostsPurchaseArray );
                        tmpResultSet.put( "unconsumed_boosts_signature_data", unconsumedBoostsSignatureArray );
                        tmpResultSet.put( "unconsumed_boosts_response_code", response );
                        outerResponse = new JSONObject().put( "Result", tmpResultSet );
                    } catch( JSONException e ) {

                    }
                }
            } catch( Exception e ) {

            }

            return outerResponse;
        }
    } );

    /**
     * Accepts a purchase only when its product ID starts with "android.ffx.boostoutfit", the
     * purchase token and order ID are not blank, and its package name equals this app's; for
     * example a matching product ID from another package returns false.
     */
    private boolean isItAnOutfitBoostProduct(String purchaseDataString) {

        if( !StringHelper.isNullOrEmpty( purchaseDataString ) ) {
            final GooglePlayPurchaseData gpPD = new GooglePlayPurchaseData( purchaseDataString );
            // Test products are consumed right away
            if( gpPD.getProductId().startsWith( "android.test" ) ) {
                // Products whose ID starts with "android.test" are consumed as a side effect of
                // the check, and they then fail the boost prefix test below and are left out.
                googlePlayBillingService.consumeProduct( gpPD.getPurchaseToken() );
            }
            if( gpPD.getProductId() != null && gpPD.getProductId().startsWith( "android.ffx.boostoutfit" ) && !StringHelper
                    .isNullOrEmpty( gpPD.getPurchaseToken() ) && !StringHelper.isNullOrEmpty( gpPD.getOrderId() ) && FFXStreetStyleApp
                    .getInstance()
                    .getPackageName()
                    .equals( gpPD.getPackageName() ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the server's boost products into SKU IDs, asks Play for their details in
     * doInBackground, and builds GoogleProductItem objects in onResult.
     */
    private FFXAsyncRequest getAvailableBoostProductsTask = new FFXAsyncRequest( new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject jsonObject) {
            JSONArray resultContent = FFXApiResultHelper.getResultSet( jsonObject );

            // Entries that fail to parse are skipped, so the list handed to the listener can be
            // shorter than the details Play returned.
            ArrayList< GoogleProductItem > googleProductItems = new ArrayList<>();
            for( int i = 0; i < resultContent.length(); i++ ) {
                try {
                    googleProductItems.add( new GoogleProductItem( resultContent.getJSONObject( i ) ) );
                } catch( JSONException e ) {
                }
            }

            if( availableBoostProductsListener != null ) {
                availableBoostProductsListener.onAvailableBoostProducts( googleProductItems );
            }
        }

        @Override
        public void onError(ApiError error) {
            if( availableBoostProductsListener != null ) {
                availableBoostProductsListener.onError();
            }
        }

        @Override
        public void before() {

        }

        @Override
        public void after() {

        }

        @Override
        public JSONObject doInBackground() {

            // Get the needed products and check their content

            JSONArray resultContent = FFXApiResultHelper.getResultSet( FFXApiRequests.getAvailablePaymentProducts( "boost" ) );

            // Without a server result, Play is never queried.
            if( resultContent == null ) {
                return null;
            }

            // Now test them within Google Play

            try {

                ArrayList< String > skuList = new ArrayList<>();
                for( int i = 0; i < resultContent.length(); i++ ) {
                    // Each product's store SKU is read from key "1" of its externalId object; one
                    // product lacking it throws and the whole request returns null.
                    skuList.add( resultContent.getJSONObject( i ).getJSONObject( "externalId" ).getString( "1" ) );
                }

                // An empty SKU list returns null without calling getSkuDetails.
                if( skuList.isEmpty() ) {
                    return null;
                }

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList( "ITEM_ID_LIST", skuList );

                Bundle responseBundle;
                try {
                    // A RemoteException from the billing service ends the request with null.
                    responseBundle = googlePlayBillingService.getInAppBillingService().getSkuDetails( 3, googlePlayBillingService.getActivity().getPackageName(), "inapp", querySkus );
                } catch( RemoteException e ) {
                    return null;
                }

                if( responseBundle == null ) {
                    return null;
                }

                // Process the response bundle
                int response = responseBundle.getInt( "RESPONSE_CODE" );
                // Any non-zero Play response code returns null.
                if( response == 0 ) {
                    ArrayList<String> rawdata = responseBundle.getStringArrayList( "DETAILS_LIST" );
                    JSONArray resultArray = new JSONArray();
                    // Each DETAILS_LIST entry is a JSON string; one entry that cannot be parsed
                    // discards the whole result.
                    for( int i = 0; i < rawdata.size(); ++i ) {
                        String thisResponse = rawdata.get( i );

                        try {
                            JSONObject tmpObject = new JSONObject( thisResponse );
                            resultArray.put( tmpObject );
                        } catch( final JSONException e ) {
                            return null;
                        }
                    }

                    if( resultArray.length() == 0 ) {
                        return null;
                    }

                    try {
                        // Wraps the details as {"Result": {"ResultSet": [...]}}, the same nesting
                        // that FFXApiResultHelper.getResultSet is applied to for the server's own
                        // response above.
                        return new JSONObject().put( "Result", new JSONObject().put( "ResultSet", resultArray ) );
                    } catch( final JSONException e ) {
                        return null;
                    }

                } else {
                    // Google Play returned an error response code
                    return null;
                }
            } catch( JSONException ignore ) {
                return null;
            }
        }
    } );

    /**
     * Asks only the server for the user's active boost products and reports
     * getTotalResultsAvailable as the remaining count, so this request needs no billing
     * connection.
     */
    private FFXAsyncRequest checkForRemainingOutfitBoostsTask = new FFXAsyncRequest( new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject jsonObject) {
            if( remainingBoostsResultListener != null ) {
                remainingBoostsResultListener.onRemainingBoosts( FFXApiResultHelper.getTotalResultsAvailable( jsonObject ) );
            }
        }

        @Override
        public void onError(ApiError error) {
            if( remainingBoostsResultListener != null ) {
                remainingBoostsResultListener.onError( error );
            }
        }

        @Override
        public void before() {

        }

        @Override
        public void after() {

        }

        @Override
        public JSONObject doInBackground() {
            // Returns the server response unchanged for onResult.
            return FFXApiRequests.getActiveUserProducts( "boost" );
        }
    } );

    public interface AvailableBoostProductsListener {
        public void onAvailableBoostProducts(ArrayList<GoogleProductItem> googleProductUIDs);

        public void onError();
    }

    /**
     * onError passes the ApiError on, unlike the other two listener interfaces, whose onError
     * takes no argument.
     */
    public interface RemainingBoostsResultListener {
        public void onRemainingBoosts(int remainingBoosts);

        public void onError(ApiError error);
    }

    /**
     * Only creates the billing service for this activity; the connection is made later by the get
     * methods.
     */
    public GooglePlayBillingBoosts(Activity activity) {
        googlePlayBillingService = new GooglePlayBillingService( activity );
    }

    /**
     * Loads the purchased outfit boosts that are not consumed yet
     * @param listener returns the unconsumed boost purchases in a list
     */
    public void getUnconsumedBoosts(UnconsumeBoostsResultListener listener) {
        // Stored before the request starts so that both the request callbacks and the
        // failed-connection path below report to this listener.
        unconsumeBoostsResultListener = listener;

        // With a live connection the request starts at once; otherwise it starts from
        // onConnected(true), and onConnected(false) reports onError.
        if( googlePlayBillingService.isConnectionEstablished() ) {
            getUnsonsumedBoostsTask.start();
        } else {
            googlePlayBillingService.establishServiceConnection( new GooglePlayBillingService.ConnectionListener() {
                @Override
                public void onConnected(boolean isConnected) {
                    if( isConnected ) {
                        getUnsonsumedBoostsTask.start();
                    } else {
                        if( unconsumeBoostsResultListener != null ) {
                            unconsumeBoostsResultListener.onError();
                        }
                    }
                }
            } );
        }
    }

    /**
     * Same connect-then-start flow as getUnconsumedBoosts, reporting to
     * availableBoostProductsListener.
     */
    public void getAvailableBoostProducts(AvailableBoostProductsListener listener) {
        availableBoostProductsListener = listener;

        if( googlePlayBillingService.isConnectionEstablished() ) {
            getAvailableBoostProductsTask.start();
        } else {
            googlePlayBillingService.establishServiceConnection( new GooglePlayBillingService.ConnectionListener() {
                @Override
                public void onConnected(boolean isConnected) {
                    if( isConnected ) {
                        getAvailableBoostProductsTask.start();
                    } else {
                        if( availableBoostProductsListener != null ) {
                            availableBoostProductsListener.onError();
                        }
                    }
                }
            } );
        }
    }

    /**
     * Goes only to the server, so no billing connection is set up first.
     */
    public void getRemainingOutfitBoosts(RemainingBoostsResultListener listener) {
        remainingBoostsResultListener = listener;

        if( checkForRemainingOutfitBoostsTask != null ) {
            checkForRemainingOutfitBoostsTask.start();
        }
    }

    /**
     * The item and listener are passed to the billing service with
     * BILLING_OUTFIT_BOOST_REQUEST_CODE; the return value says nothing about the purchase, since
     * it is false in every case.
     */
    public boolean purchaseProduct(GoogleProductItem googleProductItem, GooglePlayBillingService.PurchaseListener listener) {
        if( googlePlayBillingService != null ) {
            googlePlayBillingService.purchaseGoolgeProductItem( googleProductItem, listener, BILLING_OUTFIT_BOOST_REQUEST_CODE );
        }

        return false;
    }

    public boolean unbindService() {
        // Returns whatever the billing service reports for the unbind, or false when there is no
        // service.
        return googlePlayBillingService != null ? googlePlayBillingService.unbindGooglePlayService() : false;
    }

    public GooglePlayBillingService getGooglePlayBillingService() {
        return googlePlayBillingService;
    }
}

/*
 * Sends one Google Play purchase to the server for verification and reports the verdict to a
 * listener. onPreExecute builds the payment JSON on the calling thread from the purchase data,
 * signature and response code, doInBackground posts it through
 * FFXApiRequests.verifyProductPayment, and onPostExecute reads the status from the reply.
 */
package net.draveza.inappbilling;

import android.os.AsyncTask;

import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.thirdparty.EncryptDecrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class VerfiyProductOnDravezaTask extends AsyncTask<Void, Void, JSONObject> {

    private JSONObject paymentData = null;
    private ProductVerificationResultListener productVerificationResultListener;
    private String purchaseData = null, dataSignature = null;
    private int responseCode = 0;

    public VerfiyProductOnDravezaTask(int responseCode, String purchaseData, String dataSignature, ProductVerificationResultListener productVerificationResultListener) {
        this.responseCode = responseCode;
        this.purchaseData = purchaseData;
        this.dataSignature = dataSignature;
        this.productVerificationResultListener = productVerificationResultListener;
    }

    public void start() {
        // Runs on the shared thread pool instead of AsyncTask's serial default, so it does not
        // wait behind other tasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (purchaseData != null) {
            try {
                paymentData = new JSONObject();
                JSONObject purchaseJSON = new JSONObject(purchaseData);

                // The payload was set from the encrypted user id when the buy intent was created,
                // so it is decrypted before sending; a missing developerPayload key makes
                // getString throw, which skips the fields below.
                String developerPayload = purchaseJSON.getString("developerPayload");
                if (developerPayload != null) {
                    paymentData.put("developerPayload", EncryptDecrypt.decryptIt(developerPayload));
                }

                // The purchase string is sent unchanged next to its signature, and paymentType is
                // the fixed string 1.
                paymentData.put("signedPurchaseData", purchaseData);
                paymentData.put("responseCode", responseCode);
                paymentData.put("inAppDataSignature", dataSignature);
                paymentData.put("paymentType", "1");
            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Without purchase data nothing is sent and null is passed on to onPostExecute.
        if (paymentData != null) {
            return FFXApiRequests.verifyProductPayment(paymentData);
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        JSONObject resultContainer = FFXApiResultHelper.getResult(result);
        if (resultContainer != null && resultContainer.has("status")) {
            try {
                int paymentStatus = resultContainer.getInt("status");
                // Only status 100 counts as verified; any other status, a missing status or an
                // unreadable reply ends in onProdcutVerficationFailed.
                if (paymentStatus == 100) {
                    if (productVerificationResultListener != null) {
                        productVerificationResultListener.onProductVerificationSuccess(resultContainer);
                    }
                    return;
                }
            } catch (JSONException e) {
            }
        }

        // there went something wrong: (
        if (productVerificationResultListener != null) {
            productVerificationResultListener.onProdcutVerficationFailed();
        }
    }

    public interface ProductVerificationResultListener {
        void onProductVerificationSuccess(JSONObject resultContainer);

        void onProdcutVerficationFailed();
    }
}

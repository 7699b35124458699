/*
 * Parses Play's purchase JSON once in the constructor into plain fields; response code and
 * signature are not in that JSON and are set afterwards by the caller.
 */
package net.draveza.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase, read from Play's INAPP_PURCHASE_DATA JSON. That raw JSON is also kept
 * as the signed purchase data; unreadable fields stay null.
 */
public class GooglePlayPurchaseData
{
	private String orderId;
	private String packageName;
	private String productId;
	private String purchaseToken;
	private int responseCode;
	private String signature;
	private String signedPurchaseData;

	public GooglePlayPurchaseData(String purchaseData)
	{
		// Stored before parsing, so the raw string survives even when it is not valid JSON.
		signedPurchaseData = purchaseData;
		try
		{
			JSONObject json = new JSONObject(purchaseData);
			// With a null fallback a missing key gives null; if parsing fails, these fields and
			// any after it stay null.
			orderId = json.optString("orderId", null);
			packageName = json.optString("packageName", null);
			productId = json.optString("productId", null);
			purchaseToken = json.optString("purchaseToken", null);
		}
		catch(JSONException e) { }
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getProductId()
	{
		return productId;
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}

	/**
	 * 0 until setResponseCode is called.
	 */
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getSignature()
	{
		return signature;
	}

	public void setSignature(String signature)
	{
		this.signature = signature;
	}

	public String getSignedPurchaseData()
	{
		return signedPurchaseData;
	}

	public void setSignedPurchaseData(String signedPurchaseData)
	{
		this.signedPurchaseData = signedPurchaseData;
	}
}

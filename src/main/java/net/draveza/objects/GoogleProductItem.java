/*
 * Reads one product from Play's SKU details JSON: productId and price are required, so a missing
 * one makes the constructor throw JSONException, while a missing description becomes "".
 */
package net.draveza.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as Google Play's SKU details describe it.
 */
public class GoogleProductItem
{
	private String productId;
	private String price;
	private String description;

	public GoogleProductItem(JSONObject skuDetails) throws JSONException
	{
		productId = skuDetails.getString("productId");
		price = skuDetails.getString("price");
		description = skuDetails.optString("description", "");
	}

	public String getProductId()
	{
		return productId;
	}

	public String getPrice()
	{
		return price;
	}

	public String getDescription()
	{
		return description;
	}
}

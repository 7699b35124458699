/*
 * Holds a product record parsed from a JSON object, with names, prices, counts, image addresses
 * and a list of territories. create reads each key in its own guarded block, so a bad or missing
 * value leaves only that field at its default. setPrice passes every price through
 * validateProductPrice, which pads it to two decimal places. getImageUrl picks an image address by
 * its JSON key name, getJSONObject writes the same keys back with "" for null strings, and
 * equality and hashing go by Id.
 */
package net.draveza.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {

	/**
	 * imageThumbURL is read from and written to the JSON key "imageThumbnailURL"; every other
	 * field uses a key with its own name.
	 */
	private String type, name, category, brand, currencyCode, price, shareURL, permaLink,
		imageStandardURL, imagePreviewURL, imageCommentURL, imageThumbURL, imageZoomURL;
	private Integer id;
	private int numFavs;
	/**
	 * Starts true, so a product whose JSON has no "available" key counts as available.
	 */
	private boolean available = true;
	/**
	 * Stays null until create finds an array; getJSONObject then writes an empty array instead.
	 */
	private ArrayList<String> territories;
	
	
	////Constructor
	public Product () {
		
	}


	public Product (JSONObject productApiObject) {
		create (productApiObject);
	}
	
	
	public void create (JSONObject productApiObject) {
		
		//validate params
		
			
		if (productApiObject != null) {
			
			//#### TYPE 
			try {
				// "Type", "Id" and "Name" are capitalised while the other keys are not, and the
				// lookups are case-sensitive.
				if (!productApiObject.isNull("Type")) 
					setType(productApiObject.getString("Type"));  
			}catch (JSONException e) {}

			
			//#### ID 
			try {
				if (!productApiObject.isNull("Id")) 
					setId(productApiObject.getInt("Id"));  
			}catch (JSONException e) {}
			
			//#### NAME
			try {
				if (!productApiObject.isNull("Name")) 
					setName(productApiObject.getString("Name"));  
			}catch (JSONException e) {}
			
			
			//#### CATEGORY
			try {
				if (!productApiObject.isNull("category")) 
					setCategory(productApiObject.getString("category"));  
			}catch (JSONException e) {}
			
			
			//#### BRAND
			try {
				if (!productApiObject.isNull("brand")) 
					setBrand(productApiObject.getString("brand"));  
			}catch (JSONException e) {}
			
			
			//#### CURRENCY CODE 
			try {
				if (!productApiObject.isNull("currencyCode")) 
					setCurrencyCode(productApiObject.getString("currencyCode")); 
			}catch (JSONException e) {}
			
			
			//#### PRICE 
			try {
				// Goes through setPrice, so the stored value is already padded, for example "9.5"
				// is stored as "9.50".
				if (!productApiObject.isNull("price")) 
					setPrice(productApiObject.getString("price"));  
			}catch (JSONException e) {}
			
			
			//#### PERMALINK
			try {
				if (!productApiObject.isNull("permaLink")) 
					setPermaLink(productApiObject.getString("permaLink"));  
			}catch (JSONException e) {}
			
				
			//######***** IMAGES
			//set SHARE URL
			try {
				if (!productApiObject.isNull("shareURL")) 
					setShareURL(productApiObject.getString("shareURL"));  
			}catch (JSONException e) {}
			
			
			//set IMAGE STANDARD 
			try {
				if (!productApiObject.isNull("imageStandardURL")) 
					setImageStandardURL(productApiObject.getString("imageStandardURL"));  
			}catch (JSONException e) {}
			
			
			//set IMAGE PREVIEW  
			try {
				if (!productApiObject.isNull("imagePreviewURL")) 
					setImagePreviewURL(productApiObject.getString("imagePreviewURL")); 
			}catch (JSONException e) {}
			
			
			//set IMAGE THUMBNAIL 
			try {
				if (!productApiObject.isNull("imageThumbnailURL")) 
					setImageThumbURL(productApiObject.getString("imageThumbnailURL"));  
			}catch (JSONException e) {}
			
			
			//set IMAGE COMMENT 
			try {
				if (!productApiObject.isNull("imageCommentURL")) 
					setImageCommentURL(productApiObject.getString("imageCommentURL"));  
			}catch (JSONException e) {}
			
			
			//set IMAGE ZOOM 
			try {
				if (!productApiObject.isNull("imageZoomURL")) 
					setImageZoomURL(productApiObject.getString("imageZoomURL"));  
			}catch (JSONException e) {}
			
			
			//#### NUMBER of FAVORITES 
			try {
				// numFavs keeps its default of 0 when the key is missing or null.
				if (!productApiObject.isNull("numFavs")) 
					setNumFavs(productApiObject.getInt("numFavs"));  
			}catch (JSONException e) {}
			
			
			//#### AVAILABLE 
			try {
				if (!productApiObject.isNull("available")) 
					setAvailable(productApiObject.getBoolean("available"));  
			}catch (JSONException e) {}
			
			
			//#### TERRITORIES 
			try {
				// getJSONArray throws when the key is missing or not an array, so territories
				// keeps its earlier value.
				JSONArray territories = productApiObject.getJSONArray("territories");
					
				if (territories != null) {
					// The list is filled in full before it is stored, so an element that fails to
					// read aborts the loop and the territories already set are left unchanged.
					ArrayList<String> territoryList = new ArrayList<String>();
						
					for (int i = 0; i < territories.length(); i++) 
						territoryList.add(territories.getString(i));
					
					//set territories
					this.setTerritories(territoryList);
				}
			}catch (JSONException e) {}
		}
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public Integer getId() {
		return id;
	}


	public void setId(Integer id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getCategory() {
		return category;
	}


	public void setCategory(String category) {
		this.category = category;
	}


	public String getBrand() {
		return brand;
	}


	public void setBrand(String brand) {
		this.brand = brand;
	}
	
	
	public String getCurrencyCode() {
		return currencyCode;
	}


	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}


	public String getPrice() {
		return price;
	}


	public void setPrice(String price) {
		this.price = price;
		// A null price becomes "" here, so getPrice never returns null once setPrice has been
		// called.
		validateProductPrice();
	}


	public String getPermaLink() {
		return permaLink;
	}


	public void setPermaLink(String permaLink) {
		this.permaLink = permaLink;
	}


	public String getShareURL() {
		return shareURL;
	}


	public void setShareURL(String shareURL) {
		this.shareURL = shareURL;
	}


	public String getImageStandardURL() {
		return imageStandardURL;
	}


	public void setImageStandardURL(String imageStandardURL) {
		this.imageStandardURL = imageStandardURL;
	}


	public String getImagePreviewURL() {
		return imagePreviewURL;
	}


	public void setImagePreviewURL(String imagePreviewURL) {
		this.imagePreviewURL = imagePreviewURL;
	}


	public String getImageCommentURL() {
		return imageCommentURL;
	}


	public void setImageCommentURL(String imageCommentURL) {
		this.imageCommentURL = imageCommentURL;
	}


	public String getImageThumbURL() {
		return imageThumbURL;
	}


	public void setImageThumbURL(String imageThumbURL) {
		this.imageThumbURL = imageThumbURL;
	}


	public String getImageZoomURL() {
		return imageZoomURL;
	}


	public void setImageZoomURL(String imageZoomURL) {
		this.imageZoomURL = imageZoomURL;
	}


	public int getNumFavs() {
		return numFavs;
	}


	public void setNumFavs(int numFavs) {
		this.numFavs = numFavs;
	}


	public boolean isAvailable() {
		return available;
	}


	public void setAvailable(boolean available) {
		this.available = available;
	}
	
	
	public ArrayList<String> getTerritories() {
		return territories;
	}


	public void setTerritories(ArrayList<String> territories) {
		this.territories = territories;
	}

	
	/**
	 * The argument must be one of the five JSON key names, as in "imageThumbnailURL" for the
	 * thumbnail; any other value gives a fixed default address, and a null argument throws
	 * NullPointerException at the first equals call.
	 */
	public String getImageUrl (String apiImageUrl) {
		
		if (apiImageUrl.equals("imageCommentURL"))
			return getImageCommentURL();
		else if (apiImageUrl.equals("imagePreviewURL"))
			return getImagePreviewURL();
		else if (apiImageUrl.equals("imageStandardURL"))
			return getImageStandardURL();
		else if (apiImageUrl.equals("imageThumbnailURL"))
			return getImageThumbURL();
		else if (apiImageUrl.equals("imageZoomURL"))
			return getImageZoomURL();
		else
			return "http://media1.example/profiles/thumb_default.jpg";
	}

	
	/**
	 * Every key create reads is written, and null strings become "", so the output always has the
	 * same set of keys. Returns null if any put throws.
	 */
	public JSONObject getJSONObject () {
		
		JSONObject json = new JSONObject();
		
		try {
			if (getType() != null)
				json.put("Type", getType());
			else 
				json.put("Type", "");

			if (getId() != null)
				json.put("Id", getId());
			else 
				json.put("Id", "");
			
			if (getName() != null)
				json.put("Name", getName());
			else 
				json.put("Name", "");
			
			if (getPermaLink() != null)
				json.put("permaLink", getPermaLink());
			else 
				json.put("permaLink", "");
			
			if (getCategory() != null)
				json.put("category", getCategory());
			else 
				json.put("category", "");
			
			if (getBrand() != null)
				json.put("brand", getBrand());
			else 
				json.put("brand", "");
			
			if (getCurrencyCode() != null)
				json.put("currencyCode", getCurrencyCode());
			else 
				json.put("currencyCode", "");
			
			if (getPrice() != null)
				json.put("price", getPrice());
			else 
				json.put("price", "");
			
			if (getImageStandardURL() != null)
				json.put("imageStandardURL", getImageStandardURL());
			else 
				json.put("imageStandardURL", "");
			
			if (getShareURL() != null)
				json.put("shareURL", getShareURL());
			else 
				json.put("shareURL", "");
			
			if (getImagePreviewURL() != null)
				json.put("imagePreviewURL", getImagePreviewURL());
			else 
				json.put("imagePreviewURL", "");
			
			if (getImageThumbURL() != null)
				json.put("imageThumbnailURL", getImageThumbURL());
			else 
				json.put("imageThumbnailURL", "");
			
			if (getImageCommentURL() != null)
				json.put("imageCommentURL", getImageCommentURL());
			else 
				json.put("imageCommentURL", "");
			
			if (getImageZoomURL() != null)
				json.put("imageZoomURL", getImageZoomURL());
			else 
				json.put("imageZoomURL", "");
			
			// These two are always written, since the primitive fields can never be null.
			json.put("numFavs", getNumFavs());
			json.put("available", isAvailable());
			
			
			//*** territories
			ArrayList<String> territories = getTerritories();
			
			// A missing list is written as an empty array, so readers of this JSON always find an
			// array here.
			if (territories != null) {
				JSONArray territoryArray = new JSONArray();
				
				for (String territory : territories)
					territoryArray.put(territory);
				
				json.put("territories", territoryArray);
			}
			else
				json.put("territories", new JSONArray());
			
		}catch (JSONException je) { json = null; }
		
		return json;
	}
	
	
	/**
	 * Pads the price after its first dot to two digits: "12" gives "12.00", "12.5" gives "12.50",
	 * and "12.50" or "12.505" are left as they are. A null price becomes "".
	 */
	private void validateProductPrice () {
		
		if (price == null)
			price = "";
		else {
			int index = price.indexOf('.');
			
			if (index == -1)
				price += ".00";
			else if (index + 2 == price.length())
				price += "0";
		}
	}
	
	
	//################ OVERRIDE OBJECT
	@Override 
    public String toString () {
	    JSONObject tmp = getJSONObject();
	    return (tmp != null) ? tmp.toString() : super.toString();
    }
	
	
	@Override
	public boolean equals (Object obj) {

		// Two products are equal only when both have a non-null Id with the same int value;
		// otherwise the result is false.
		if (obj == null) 
			return false;
		else if (obj instanceof Product)
			return (getId() != null && ((Product)obj).getId() != null) ?
							(getId().intValue() == ((Product)obj).getId().intValue()) : false;
	    
		return false;
	}


	@Override
    public int hashCode () {
	    // Hashes by Id to match equals, and uses the identity hash when there is no Id.
	    return (getId() != null) ? getId().hashCode() : super.hashCode();
    }


	@Override
    protected void finalize () throws Throwable {
		
	    super.finalize();
    }
}

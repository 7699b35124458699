/*
 * Models one clothing item within an outfit, built from a JSON object and written back to one.
 * create reads each key in its own try block, so a missing, null or wrongly typed value leaves
 * only that field at its default and the rest still load. After the fields are read, create
 * derives a tag point from the top-left corner and the size, and getTagPoint scales that point for
 * display. getJSONObject writes the same keys back, toString prints that JSON, and equality and
 * hashing go by Id alone.
 */
package net.draveza.objects;

import android.graphics.Point;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.draveza.helper.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutfitItem {

	/**
	 * brand is the only string that is changed on the way in, since setBrand trims it.
	 */
	private String brand, description, shopUrl, type, url, icon, label, price, localizedType;
	private Point topLeftCorner, tagPoint;
	/**
	 * With both sizes left at 0, the tag point falls on the corner itself rather than the centre.
	 */
	private int width = 0, height = 0;
	/**
	 * Kept as a nullable Integer so an absent Id stays null, and equals treats a null Id as never
	 * equal.
	 */
	private Integer id;
	/**
	 * Starts as an empty list and create appends to it rather than replacing it, so calling create
	 * twice on one object adds the colors twice.
	 */
	private ArrayList<String> colors = new ArrayList<String>();
	
	
	///constructor(s) 
	public OutfitItem () {
		
	}
	
	
	public OutfitItem (JSONObject itemApiObject) {
		create (itemApiObject);
	}
	
	
	/**
	 * Runs the tag point step even when the argument is null, so a corner already set by
	 * setTopLeftCorner still gets a tag point.
	 */
	public void create (JSONObject itemApiObject) {
		
		//validate params
				
		if (itemApiObject != null) {
			
			//#### WIDTH
			try {
				// isNull is true both for a missing key and for a JSON null, so either one keeps
				// width at 0; a value that getInt cannot read throws and is swallowed here.
				if (!itemApiObject .isNull("width")) 
					setWidth(itemApiObject.getInt("width"));  
			}catch (JSONException je) {}
			
			
			//#### HEIGHT
			try {
				if (!itemApiObject .isNull("height")) 
					setHeight(itemApiObject.getInt("height"));  
			}catch (JSONException je) {}
			
			
			//#### TOP LEFT POINT
			try {
				// There is no isNull guard here: if either left or top is missing, getInt throws,
				// no corner is set and no tag point is derived below.
				setTopLeftCorner(new android.graphics.Point(itemApiObject.getInt("left"), itemApiObject.getInt("top")));  
			}catch (JSONException je) {}
			
			
			//#### ITEM/PRODUCT ID
			try {
				// The key is "Id" with a capital I, which matches what getJSONObject writes.
				if (!itemApiObject .isNull("Id")) 
					setId(itemApiObject.getInt("Id"));  
			}catch (JSONException je) {}
			
			
			//#### TYPE
			try {
				if (!itemApiObject .isNull("type")) 
					setType(itemApiObject.getString("type"));  
			}catch (JSONException je) {}
			
			
			//#### LOCALIZED TYPE
			try {
				if (!itemApiObject .isNull("localizedType")) 
					setLocalizedType(itemApiObject.getString("localizedType"));  
			}catch (JSONException je) {}
			
			
			//#### BRAND
			try {
				if (!itemApiObject .isNull("brand")) 
					setBrand(itemApiObject.getString("brand"));  
			}catch (JSONException je) {}
			
			
			//#### DESCRIPTION
			try {
				if (!itemApiObject .isNull("description")) 
					setDescription(itemApiObject.getString("description"));  
			}catch (JSONException je) {}
			
			
			//#### COLORS
			try {
				// getJSONArray throws when the key is missing or is not an array, which leaves
				// colors untouched.
				JSONArray c = itemApiObject.getJSONArray("colors");
				// The null check covers a list that was cleared with setColors(null); without it
				// create would throw at the add.
				if (c != null && colors != null) {
					// If reading an element throws, the colors added before it stay in the list.
					for (int add = 0; add < c.length(); add++)
						colors.add(c.getString(add));
				}
			}catch (JSONException je) {}
			
			
			//#### SHOP URL
			try {
				// This top-level "shopURL" goes into shopUrl, which is separate from the url held
				// inside the nested shop object.
				if (!itemApiObject .isNull("shopURL")) 
					setShopUrl(itemApiObject.getString("shopURL"));  
			}catch (JSONException je) {}
			
			
			//#### SHOP
			try {
				// When "shop" is present but is not an object, getJSONObject throws and all four
				// shop fields are skipped; otherwise each inner key is guarded on its own.
				if (!itemApiObject .isNull("shop")) {
					JSONObject shop = itemApiObject.getJSONObject("shop");

					try {
						if (!shop.isNull("icon")) 
							setIcon(shop.getString("icon"));  
					}catch (JSONException je) {}
					
					
					try {
						if (!shop.isNull("url")) 
							setUrl(shop.getString("url"));  
					}catch (JSONException je) {}
					
					
					try {
						if (!shop.isNull("label")) 
							setLabel(shop.getString("label"));  
					}catch (JSONException je) {}
					
					
					try {
						if (!shop.isNull("price")) 
							setPrice(shop.getString("price"));  
					}catch (JSONException je) {}
				}
			}catch (JSONException je) {}
			
		}
		
	
		//set default tag point for marker
		if (topLeftCorner != null) {
			// Example: left 10, top 20, width 31, height 40 gives (10 + 15, 20 + 20) = (25, 40),
			// because 15.5 truncates to 15. Only when both sizes are 0 is the corner used
			// unchanged.
			if (getWidth() == 0 && getHeight() == 0)
				setTagPoint (new Point (topLeftCorner.x, topLeftCorner.y));
			else
				setTagPoint (new Point (topLeftCorner.x + (int)(getWidth() / 2.0), 
										topLeftCorner.y + (int)(getHeight() / 2.0)));
		}
	}

	
	public void setTopLeftCorner(Point topLeftCorner) {
		this.topLeftCorner = topLeftCorner;
	}
	
	
	public Point getTopLeftCorner() {
		return topLeftCorner;
	}
	
	
	public void setTagPoint(Point tagPoint) {
		this.tagPoint = tagPoint;
	}
	
	
	public Point getTagPoint() {
		return tagPoint;
	}
	
	
	/**
	 * Scales and shifts the tag point for display, and the casts truncate. For example, (25, 40)
	 * with scaleFactor 2 and offsets 5 and 0.5 gives (55, 80). Returns null when no tag point is set.
	 */
	public Point getTagPoint(float scaleFactor, float xOffset, float yOffset) {
		Point p = null;
		
		if (tagPoint != null) {
			p = new Point();

			p.x = (int) (tagPoint.x * scaleFactor + xOffset);
			p.y = (int) (tagPoint.y * scaleFactor + yOffset);
		}
		
		return p;
	}


	public void setWidth (int width) {
		this.width = width;
	}


	public int getWidth () {
		return width;
	}


	public void setHeight (int height) {
		this.height = height;
	}


	public int getHeight () {
		return height;
	}
	
	
	public void setId (Integer id) {
		this.id = id;
	}


	public Integer getId () {
		return id;
	}

	
	public void setShopUrl(String shopUrl) {
		this.shopUrl = shopUrl;
	}


	public String getShopUrl() {
		return shopUrl;
	}
	
	
	public void setType(String type) {
		this.type = type;
	}


	public String getType() {
		return type;
	}
	
	
	public void setLocalizedType(String localizedType) {
		this.localizedType = localizedType;
	}


	public String getLocalizedType() {
		return localizedType;
	}
	

	public void setBrand(String brand) {
		// A null brand stays null; any other value has its outer whitespace trimmed.
		this.brand = (brand != null) ? brand.trim() : brand;
	}


	public String getBrand() {
		return brand;
	}
	
	
	public void setDescription(String description) {
		this.description = description;
	}


	public String getDescription() {
		return description;
	}
	

	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public String getIcon() {
		return icon;
	}


	public void setIcon(String icon) {
		this.icon = icon;
	}


	public String getLabel() {
		return label;
	}


	public void setLabel(String label) {
		this.label = label;
	}


	public String getPrice() {
		return price;
	}


	public void setPrice(String price) {
		this.price = price;
	}


	public void setColors(ArrayList<String> colors) {
		// Stores the given list itself, so later changes the caller makes show up here; null is
		// allowed, and create and getJSONObject both check for it.
		this.colors = colors;
	}
	
	
	public ArrayList<String> getColors () {
		return this.colors;
	}
	
	
	public boolean isPresentable () {
		// Because setBrand trims, a brand such as " A " becomes "A" and fails this check; at least
		// two characters are needed.
		return (getBrand() != null && getBrand().length() > 1);
	}
	
	
	public boolean hasValidShoppingUrl () {
		
		try {
			if (getShopUrl() != null) {
				// Returns true exactly when shopUrl parses as a java.net.URL, which checks syntax
				// and protocol only and opens no connection; an empty or malformed string ends in
				// the catch and returns false.
				URL url = new URL(getShopUrl());
				
				if (url != null)
					return true;
			}
		}catch (MalformedURLException mue) {}
		
		return false;
	}
	
	
	/**
	 * True only when url parses and both label and icon pass StringHelper.isNullOrEmpty; any
	 * exception along the way counts as false.
	 */
	public boolean hasShopIt() {
		
		try {
			if (!StringHelper.isNullOrEmpty(getUrl())) {
				URL url = new URL(getUrl());
				
				if (url != null && !StringHelper.isNullOrEmpty(getLabel()) && !StringHelper.isNullOrEmpty(getIcon()))
					return true;
			}
		}catch (Exception e) {}
		
		return false;
	}

	
	/**
	 * Writes the keys create reads, turning null strings and a null Id into "". Read back in, an
	 * "Id" of "" fails getInt, so the Id stays null again. Returns null if any put throws.
	 */
	public JSONObject getJSONObject () {
		
		JSONObject outfitItem = new JSONObject();
		
		try {
			if (getType() != null)
				outfitItem.put("type", getType());
			else 
				outfitItem.put("type", "");

			if (getId() != null)
				outfitItem.put("Id", getId());
			else 
				outfitItem.put("Id", "");
			
			if (getLocalizedType() != null)
				outfitItem.put("localizedType", getLocalizedType());
			else 
				outfitItem.put("localizedType", "");
			
			if (getBrand() != null)
				outfitItem.put("brand", getBrand());
			else 
				outfitItem.put("brand", "");
			
			if (getDescription() != null)
				outfitItem.put("description", getDescription());
			else 
				outfitItem.put("description", "");
			
			// An unset corner is written as left 0 and top 0, so parsing this JSON again gives a
			// corner of (0, 0) and a tag point derived from it.
			if (getTopLeftCorner() != null) {
				outfitItem.put("left", getTopLeftCorner().x);
				outfitItem.put("top", getTopLeftCorner().y);
			}
			else {
				outfitItem.put("left", 0);
				outfitItem.put("top", 0);
			}
			
			outfitItem.put("width", width);
			outfitItem.put("height", height);
			
			//*** colors
			JSONArray colorsJA = new JSONArray();
			if (colors != null) {
				for (int i = 0; i < colors.size(); i++) {
					colorsJA.put(colors.get(i));
				}
			}
			outfitItem.put("colors", colorsJA);
			
			
			if (getShopUrl() != null)
				outfitItem.put("shopURL", getShopUrl());
			else 
				outfitItem.put("shopURL", "");
			
			JSONObject shop = new JSONObject();
			if (getUrl() != null)
				shop.put("url", getUrl());
			else 
				shop.put("url", "");
			
			if (getIcon() != null)
				shop.put("icon", getIcon());
			else 
				shop.put("icon", "");
			
			if (getLabel() != null)
				shop.put("label", getLabel());
			else 
				shop.put("label", "");
			
			if (getPrice() != null)
				shop.put("price", getPrice());
			else 
				shop.put("price", "");
			
			outfitItem.put("shop", shop);
			
		}catch (JSONException je) {outfitItem = null; }
		
		return outfitItem;
	}
	
	
	//################ OVERRIDE OBJECT
	@Override 
    public String toString () {
	    // Falls back to the default Object text when getJSONObject returns null.
	    JSONObject tmp = getJSONObject();
	    return (tmp != null) ? tmp.toString() : super.toString();
    }
	
	
	@Override
	public boolean equals (Object obj) {

		// Two items are equal only when both have a non-null Id with the same int value.
		if (obj == null || getId() == null)
			return false;
		else if (obj instanceof OutfitItem) {
				if (getId() != null && ((OutfitItem)obj).getId() != null &&
					getId().intValue() == ((OutfitItem)obj).getId().intValue())
					return true;
		}
	    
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

/*
 * Holds product filter settings, namely an item, a brand and a color list. create splits the
 * comma-separated "color" value into the list, and getJSONObject joins it back the same way.
 * Equality and hashing use only the brand.
 */
package net.draveza.objects;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFilter {

	/**
	 * These start as "" rather than null, so a filter built from JSON without these keys still
	 * returns strings.
	 */
	private String item = "", brand = "";
	/**
	 * Stays null until a "color" key is read or setColors is called.
	 */
	private ArrayList<String> colors;
	
	
	////Constructor
	public ProductFilter () {
		
	}


	public ProductFilter (JSONObject filterApiObject) {
		create (filterApiObject);
	}
	
	
	public void create (JSONObject filterApiObject) {
		
		//validate params
		
			
		if (filterApiObject != null) {
			
			//### ITEM
			try {
				if (!filterApiObject.isNull("item")) 
					setItem(filterApiObject.getString("item"));  
			}catch (JSONException e) {}

			
			//### BRAND
			try {
				if (!filterApiObject.isNull("brand")) 
					setBrand(filterApiObject.getString("brand"));  
			}catch (JSONException e) {}
			
			
			//#### COLORS (comma separated)
			try {
				if (!filterApiObject.isNull("color")) {
					// No trimming is done: "red, blue" gives "red" and " blue", and trailing empty
					// parts are dropped by split, so "red," gives just "red".
					String[] colors = filterApiObject.getString("color").split(",");
					
					if (colors != null) {
						ArrayList<String> colorArray = new ArrayList<String>();
						
						for (int i = 0; i < colors.length; i++)
							colorArray.add(colors[i]);
						
						setColors(colorArray);
					}
				}
				
			}catch (JSONException e) {}
			
		}
	}


	public String getItem() {
		return item;
	}


	public void setItem(String item) {
		this.item = item;
	}


	public String getBrand() {
		return brand;
	}


	public void setBrand(String brand) {
		this.brand = brand;
	}
	
	
	public ArrayList<String> getColors() {
		return colors;
	}


	public void setColors(ArrayList<String> colors) {
		this.colors = colors;
	}


	public JSONObject getJSONObject () {
		
		JSONObject json = new JSONObject();
		
		try {
			if (getItem() != null)
				json.put("item", getItem());
			else 
				json.put("item", "");

			if (getBrand() != null)
				json.put("brand", getBrand());
			else 
				json.put("brand", "");
			
			
			//*** colors
			ArrayList<String> colors = getColors();
			
			// Example: ["red", "blue"] gives "red,blue"; the separator is empty before the first
			// color, so no comma leads.
			if (colors != null) {
				String colorString = "";
				String separator = "";
				
				for (String color : colors) {
					colorString += separator + color;
					separator = ",";
				}
				
				json.put("color", colorString);
			}
			else
				json.put("color", "");
			
		}catch (JSONException je) { json = null; }
		
		return json;
	}
	
	
	//################ OVERRIDE OBJECT
	@Override 
    public String toString () {
	    JSONObject tmp = getJSONObject();
	    return (tmp != null) ? tmp.toString() : super.toString();
    }
	
	
	@Override
	public boolean equals (Object obj) {

		if (obj == null) 
			return false;
		else if (obj instanceof ProductFilter)
			return (("" + getBrand()).equals("" + ((ProductFilter)obj).getBrand())) ? true : false;
		
		return false;
	}


	@Override
    public int hashCode () {
	    // Uses the same "" + brand text as equals, so equal filters hash alike.
	    return ("" + getBrand()).hashCode();
    }
}

/*
 * Models an outfit collection parsed from an API object and written back to JSON. create copies
 * each present field separately. getJSONObject writes every field, using an empty-string
 * placeholder for nulls and storing the filter as JSON text. getFilterAsHashmap turns the filter
 * object into string pairs, and toString prints the JSON form.
 */
package net.draveza.objects;

import java.util.HashMap;
import java.util.Iterator;

import net.draveza.helper.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Collection
{
	private String type;
	private Integer userId;
	private String name;
	private int numOutfits;
	private JSONObject filter;
	
	public Collection() { }
	
	public Collection(JSONObject collectionApiObject)
	{
		create(collectionApiObject);
	}
	
	public void create(JSONObject collectionApiObject)
	{
		if(collectionApiObject != null)
		{
			try
			{
				if(!(collectionApiObject.isNull("Type")))
					setType(collectionApiObject.getString("Type"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(collectionApiObject.isNull("userId")))
					setUserId(collectionApiObject.getInt("userId"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(collectionApiObject.isNull("name")))
					setName(collectionApiObject.getString("name"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(collectionApiObject.isNull("numOutfits")))
					setNumOutfits(collectionApiObject.getInt("numOutfits"));
			}
			catch(JSONException e) { }
			
			try
			{
				// The filter arrives as text and is parsed into an object; text that is not a JSON
				// object throws inside the try and leaves the filter unchanged.
				if(!(collectionApiObject.isNull("filter")))
					setFilter(new JSONObject(collectionApiObject.getString("filter")));
			}
			catch(JSONException e) { }
		}
	}
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	public Integer getUserId()
	{
		return userId;
	}

	public void setUserId(Integer userId)
	{
		this.userId = userId;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getNumOutfits()
	{
		return numOutfits;
	}

	public void setNumOutfits(int numOutfits)
	{
		this.numOutfits = numOutfits;
	}
	
	public JSONObject getFilter()
	{
		return filter;
	}

	public void setFilter(JSONObject filter)
	{
		this.filter = filter;
	}
	
	/**
	 * Returns a new map, empty when there is no filter. Pairs whose key or value is null or empty
	 * are skipped, so {"color":"red","size":""} yields only color=red.
	 */
	public HashMap<String, String> getFilterAsHashmap()
	{
        HashMap<String, String> filter = new HashMap<String, String>();
        JSONObject filterObject = getFilter();
        if(filterObject != null)
        {
            String key = null, value = null;
            for(@SuppressWarnings("unchecked") Iterator<String> iter = filterObject.keys(); iter.hasNext();)
            {
                key = iter.next();
                value = null;
                // A value that can't be read as a string stays null and is dropped by the check
                // below.
                try { value = filterObject.getString(key); } catch(JSONException e) { }
                if(!StringHelper.isNullOrEmpty(key) && !StringHelper.isNullOrEmpty(value))
                	filter.put(key, value);
            }
        }
        return filter;
	}
	
	/**
	 * Returns null if any put throws. userId goes under the key Id, and numOutfits is always
	 * written because it is a primitive.
	 */
	public JSONObject getJSONObject()
	{
		JSONObject json = new JSONObject();
		try
		{
			if(getType() != null)
				json.put("Type", getType());
			else
				json.put("Type", "");
			
			if(getUserId() != null)
				json.put("Id", getUserId());
			else
				json.put("Id", "");
			
			if(getName() != null)
				json.put("name", getName());
			else
				json.put("name", "");
			
			json.put("numOutfits", getNumOutfits());
			
			if(getFilter() != null)
				json.put("filter", getFilter().toString());
			else
				json.put("filter", "");
		}
		catch(JSONException e)
		{
			json = null;
		}
		return json;
	}
	
	@Override
	public String toString()
	{
		JSONObject tmp = getJSONObject();
		return tmp != null ? tmp.toString() : super.toString();
	}
	
	/**
	 * equals and hashCode keep Object identity, so two collections with equal fields are still
	 * different map keys.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
}

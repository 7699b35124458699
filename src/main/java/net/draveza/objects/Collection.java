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
	
	public Collection(JSONObject commentApiObject)
	{
		create(commentApiObject);
	}
	
	/**
	 * Each field is parsed in its own try, so one bad field skips only itself.
	 */
	public void create(JSONObject commentApiObject)
	{
		if(commentApiObject != null)
		{
			try
			{
				if(!(commentApiObject.isNull("Type")))
					setType(commentApiObject.getString("Type"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(commentApiObject.isNull("userId")))
					setUserId(commentApiObject.getInt("userId"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(commentApiObject.isNull("name")))
					setName(commentApiObject.getString("name"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(commentApiObject.isNull("numOutfits")))
					setNumOutfits(commentApiObject.getInt("numOutfits"));
			}
			catch(JSONException e) { }
			
			try
			{
				// Filter may arrive as a JSON string or as a nested object, since getString yields
				// its text either way. Unparsable text leaves filter unchanged.
				if(!(commentApiObject.isNull("filter")))
					setFilter(new JSONObject(commentApiObject.getString("filter")));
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
	 * Always returns a new map, empty when there is no filter. Pairs with an empty key or an empty
	 * or unreadable value are dropped. Values are string forms, e.g. {"page":2} gives "page" ->
	 * "2".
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
                try { value = filterObject.getString(key); } catch(JSONException e) { }
                if(!StringHelper.isNullOrEmpty(key) && !StringHelper.isNullOrEmpty(value))
                	filter.put(key, value);
            }
        }
        return filter;
	}
	
	/**
	 * Null fields are written as "" rather than omitted, and filter is written as a string. The
	 * user id goes under "Id" while create reads "userId", so feeding this output back to create
	 * leaves userId unset.
	 */
	public JSONObject getJSONObject()
	{
		JSONObject outfit = new JSONObject();
		try
		{
			if(getType() != null)
				outfit.put("Type", getType());
			else
				outfit.put("Type", "");
			
			if(getUserId() != null)
				outfit.put("Id", getUserId());
			else
				outfit.put("Id", "");
			
			if(getName() != null)
				outfit.put("name", getName());
			else
				outfit.put("name", "");
			
			outfit.put("numOutfits", getNumOutfits());
			
			if(getFilter() != null)
				outfit.put("filter", getFilter().toString());
			else
				outfit.put("filter", "");
		}
		catch(JSONException e)
		{
			// A null result makes toString fall back to Object.toString.
			outfit = null;
		}
		return outfit;
	}
	
	@Override
	public String toString()
	{
		JSONObject tmp = getJSONObject();
		return tmp != null ? tmp.toString() : super.toString();
	}
	
	/**
	 * Equality and hash are identity-based: two collections with the same data are not equal.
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

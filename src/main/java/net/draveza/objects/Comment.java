/*
 * Models a comment parsed from an API object, with its author held as a User. The constructor
 * delegates to create, which reads each field in its own try so that one bad field doesn't stop
 * the rest. getJSONObject writes the same keys back, and toString prints that JSON. Equality and
 * hashing go by id alone.
 */
package net.draveza.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment
{
	private String type;
	private Integer id;
	private User user;
	private String content;
	private String datetime;
	
	public Comment() { }
	
	public Comment(JSONObject commentApiObject)
	{
		create(commentApiObject);
	}
	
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
				if(!(commentApiObject.isNull("Id")))
					setId(commentApiObject.getInt("Id"));
			}
			catch(JSONException e) { }
			
			try 
			{
				// The user is read as text and then parsed, matching getJSONObject, which stores
				// the nested user as a JSON string rather than an object.
				if(!(commentApiObject.isNull("user")))
					setUser(ObjectFactory.getUser(new JSONObject(commentApiObject.getString("user"))));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(commentApiObject.isNull("content")))
					setContent(commentApiObject.getString("content"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(commentApiObject.isNull("datetime")))
					setDatetime(commentApiObject.getString("datetime"));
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
	
	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}
	
	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}
	
	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
	
	public String getDatetime()
	{
		return datetime;
	}

	public void setDatetime(String datetime)
	{
		this.datetime = datetime;
	}
	
	/**
	 * Null fields are written as empty strings; returns null if any put throws.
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
			if(getId() != null)
				json.put("Id", getId());
			else
				json.put("Id", "");
			// An author whose own JSON form is null is also written as an empty string.
			if(getUser() != null)
			{
				JSONObject userObject = user.getJSONObject();
				if(userObject != null)
					json.put("user", userObject.toString());
				else
					json.put("user", "");
			}
			else
				json.put("user", "");
			if(getContent() != null)
				json.put("content", getContent());
			else
				json.put("content", "");
			if(getDatetime() != null)
				json.put("datetime", getDatetime());
			else
				json.put("datetime", "");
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
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null)
			return false;
		else if(obj instanceof Comment)
		{
			// Comments with the same id are equal whatever their content; if either id is null the
			// result is false.
			if(getId() != null && ((Comment) obj).getId() != null)
				return getId().intValue() == ((Comment) obj).getId();
			else
				return false;
		}
		else
			return false;
	}
	
	@Override
	public int hashCode()
	{
		// Comments with the same id hash alike, which keeps the equals contract; without an id the
		// identity hash is used.
		return getId() != null ? getId().hashCode() : super.hashCode();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
}

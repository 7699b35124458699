/*
 * Models a user notification from the API: its type, id, message text, payload, read and opened
 * flags, creation time and thumbnail address. The constructor reads each key in its own try, so
 * bad fields are skipped. getPath pulls the navigation object out of the payload for the
 * notification handler. getJSONObject writes every field back with defaults, and toString prints
 * the result. Equality and hashing go by id.
 */
package net.draveza.objects;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification
{
	private String type;
	private Integer id;
	private String name;
	private JSONObject payload;
	/**
	 * Both flags start false; setOpened keeps them consistent.
	 */
	private boolean read = false;
	private boolean opened = false;
	private String createTime;
	/**
	 * Starts at a default thumbnail. Because setImageThumbnailURL replaces it only with a
	 * non-null, well-formed URL, this field never holds null.
	 */
	private String imageThumbnailURL = "http://media1.outfitgallery.example/profiles/thumb_default.jpg";
	
	public Notification() { }
	
	public Notification(JSONObject notificationApiObject)
	{
		if(notificationApiObject != null)
		{
			try
			{
				if(!(notificationApiObject.isNull("Type")))
					setType(notificationApiObject.getString("Type"));
			}
			catch(JSONException e) { }

			try
			{
				if(!(notificationApiObject.isNull("Id")))
					setId(notificationApiObject.getInt("Id"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(notificationApiObject.isNull("name")))
					setName(notificationApiObject.getString("name"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(notificationApiObject.isNull("payload")))
					setPayload(notificationApiObject.getJSONObject("payload"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(notificationApiObject.isNull("read")))
					setRead(notificationApiObject.getBoolean("read"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(notificationApiObject.isNull("opened")))
					setOpened(notificationApiObject.getBoolean("opened"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(notificationApiObject.isNull("createdTime")))
					setCreateTime(notificationApiObject.getString("createdTime"));
			}
			catch(JSONException e) { }
			
			try
			{
				// An address that fails URL parsing keeps the default.
				if(!(notificationApiObject.isNull("imageThumbnailURL")))
					setImageThumbnailURL(notificationApiObject.getString("imageThumbnailURL"));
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * getMessage and setMessage are aliases for name, so the text read from the name key is what
	 * the handler shows as the notification message.
	 */
	public String getMessage()
	{
		return this.name;
	}

	public void setMessage(String message)
	{
		this.name = message;
	}

	public JSONObject getPayload()
	{
		return payload;
	}

	public void setPayload(JSONObject payload)
	{
		this.payload = payload;
	}

	public boolean isRead()
	{
		return read;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	public boolean isOpened()
	{
		return opened;
	}

	/**
	 * Setting opened also sets read, but clearing it leaves read as it was, so read can be true
	 * while opened is false.
	 */
	public void setOpened(boolean opened)
	{
		this.opened = opened;
		if(opened)
			setRead(true);
	}

	public String getCreatedTime()
	{
		return createTime;
	}

	public void setCreateTime(String createdTime)
	{
		this.createTime = createdTime;
	}

	public String getImageThumbnailURL()
	{
		return imageThumbnailURL;
	}

	public void setImageThumbnailURL(String imageThumbnailURL)
	{
		// only well-formed URLs replace the current value
		try
		{
			if(imageThumbnailURL != null && new URL(imageThumbnailURL) != null)
				this.imageThumbnailURL = imageThumbnailURL;
		}
		catch(MalformedURLException e) { }
	}
	
	/**
	 * Returns null when there is no payload, no path key, or a path that is not an object;
	 * handleNotification stops on null.
	 */
	public JSONObject getPath()
	{
		if(payload != null && payload.has("path"))
			try { return payload.getJSONObject("path"); } catch (JSONException e) { }
		return null;
	}

	/**
	 * Unlike the other models, a null id is written as -1 and the payload stays a nested object,
	 * so reading that JSON back gives id -1 rather than null. Returns null if any put throws.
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
				json.put("Id", -1);
			if(getName() != null)
				json.put("name", getName());
			else
				json.put("name", "");
			if(getPayload() != null)
				json.put("payload", getPayload());
			else
				json.put("payload", new JSONObject());
			json.put("read", isRead());
			json.put("opened", isOpened());
			if(getCreatedTime() != null)
				json.put("createdTime", getCreatedTime());
			else
				json.put("createdTime", "");
			if(getImageThumbnailURL() != null)
				json.put("imageThumbnailURL", getImageThumbnailURL());
			else
				json.put("imageThumbnailURL", "http://media1.outfitgallery.example/profiles/thumb_default.jpg");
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
		else if(obj instanceof Notification)
		{
			// Only two non-null ids can make notifications equal.
			if(getId() != null && ((Notification) obj).getId() != null)
				return getId().intValue() == ((Notification) obj).getId();
			else
				return false;
		}
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		// The hash covers the id only, matching equals.
		return getId() != null ? getId().hashCode() : super.hashCode();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
}

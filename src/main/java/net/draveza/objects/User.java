/*
 * Holds a user profile parsed from a JSON API object: identifiers, a profile link, five image
 * URLs, location and gender, five interaction counts and a last-activity value. create reads each
 * key separately through the setters. getImageUrl picks one of the image URLs by its JSON key
 * name. getJSONObject writes the fields back under the same keys, which lets toString print the
 * profile as JSON. equals and hashCode use only the Integer id.
 */
package net.draveza.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	private String  type;
	private Integer id;
	private String  name;
	private String  permaLink;
	/**
	 * Each image size the JSON provides has its own field; getImageUrl chooses among them by key
	 * name.
	 */
	private String  imageStandardURL;
	private String  imagePreviewURL;
	private String  imageThumbURL;
	private String  imageCommentURL;
	private String  imageZoomURL;
	
	private String 	city;
	private String 	country;
	private String 	gender;
	/**
	 * The counters are primitives, so a user parsed from JSON without these keys reports 0 rather
	 * than null, and getJSONObject always writes them as numbers.
	 */
	private int		numFriends;
	private int		numFollowers;
	private int		numFollowing;
	private int		numOutfits;
	private int		numFavs;
	
	/**
	 * Read with getLong and written back unchanged; the code applies no unit or conversion to it.
	 */
	private long 	lastActivity;
	
	
	/** Empty Constructor */
	public User() {
	}
	
	/**
	 * Parses the User object contained in the given JSONObject.
	 * 
	 * @param userApiObject		A JSONObject, which was directly taken from API response.
	 */
	public User (JSONObject userApiObject) {
		this.create(userApiObject);
		
	}
	
	public void create(JSONObject userApiObject) {
		// A null argument leaves every field at its default. Each key is read in its own try
		// block, so a wrong-typed value such as a non-numeric "numFriends" drops only that field
		// while the rest still load. Absent or JSON-null keys keep whatever the field held before.
		if(userApiObject != null) {
			try { if(!userApiObject.isNull("Type")) {
				this.setType(userApiObject.getString("Type"));
			}} catch(JSONException jsonException) {}
				
			try { if(!userApiObject.isNull("Id")) {
				this.setId(userApiObject.getInt("Id"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("name")) {
				this.setName(userApiObject.getString("name"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("permaLink")) {
				this.setPermaLink(userApiObject.getString("permaLink"));
			}} catch(JSONException jsonException) {}
				
			try { if(!userApiObject.isNull("imageStandardURL")) {
				this.setImageStandardURL(userApiObject.getString("imageStandardURL"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("imagePreviewURL")) {
				this.setImagePreviewURL(userApiObject.getString("imagePreviewURL"));
			}} catch(JSONException jsonException) {}
				
			// The JSON key is "imageThumbnailURL" while the field is imageThumbURL. The same key
			// is used when writing and in getImageUrl, so the value survives a round trip.
			try { if(!userApiObject.isNull("imageThumbnailURL")) {
				this.setImageThumbURL(userApiObject.getString("imageThumbnailURL"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("imageCommentURL")) {
				this.setImageCommentURL(userApiObject.getString("imageCommentURL"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("imageZoomURL")) {
				this.setImageZoomURL(userApiObject.getString("imageZoomURL"));
			}} catch(JSONException jsonException) {}
			
			
			
			// city and country parsing
			try { if(!userApiObject.isNull("city")) {
				this.setCity(userApiObject.getString("city"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("country")) {
				this.setCountry(userApiObject.getString("country"));
			}} catch(JSONException jsonException) {}
			
			
			
			// number of interactions parsing
			try { if(!userApiObject.isNull("numFriends")) {
				this.setNumFriends(userApiObject.getInt("numFriends"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("numFollowers")) {
				this.setNumFollowers(userApiObject.getInt("numFollowers"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("numFollowing")) {
				this.setNumFollowing(userApiObject.getInt("numFollowing"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("numOutfits")) {
				this.setNumOutfits(userApiObject.getInt("numOutfits"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("numFavs")) {
				this.setNumFavs(userApiObject.getInt("numFavs"));
			}} catch(JSONException jsonException) {}
			
			
			
			// other parsing
			try { if(!userApiObject.isNull("lastActivity")) {
				// A value that cannot be read as a long throws and is ignored, which leaves
				// lastActivity at its earlier value (0 on a new object).
				this.setLastActivity(userApiObject.getLong("lastActivity"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userApiObject.isNull("gender")) {
				this.setGender(userApiObject.getString("gender"));
			}} catch(JSONException jsonException) {}
		}
	}
	
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPermaLink() { return permaLink; }
	public void setPermaLink(String permaLink) { this.permaLink = permaLink; }

	public String getImageStandardURL() { return imageStandardURL; }
	public void setImageStandardURL(String imageStandardURL) { this.imageStandardURL = imageStandardURL; }
	public String getImagePreviewURL() { return imagePreviewURL; }
	public void setImagePreviewURL(String imagePreviewURL) { this.imagePreviewURL = imagePreviewURL; }
	public String getImageThumbURL() { return imageThumbURL; }	
	public void setImageThumbURL(String imageThumbURL) { this.imageThumbURL = imageThumbURL; }
	public String getImageCommentURL() { return imageCommentURL; }
	public void setImageCommentURL(String imageCommentURL) { this.imageCommentURL = imageCommentURL; }
	public String getImageZoomURL() { return imageZoomURL; }
	public void setImageZoomURL(String imageZoomURL) { this.imageZoomURL = imageZoomURL; }

	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }

	public int getNumFriends() { return numFriends; }
	public void setNumFriends(int numFriends) { this.numFriends = numFriends; }
	public int getNumOutfits() { return numOutfits; }	
	public void setNumOutfits(int numOutfits) { this.numOutfits = numOutfits; }
	public int getNumFavs() { return numFavs; }
	public void setNumFavs(int numFavs) { this.numFavs = numFavs; }
	public int getNumFollowers() { return numFollowers; }
	public void setNumFollowers(int numFollowers) { this.numFollowers = numFollowers; }
	public int getNumFollowing() { return numFollowing; }
	public void setNumFollowing(int numFollowing) { this.numFollowing = numFollowing; }
	
	public long getLastActivity() { return lastActivity; }
	public void setLastActivity(long lastActivity) { this.lastActivity = lastActivity; }
	
	
	/***
	 * Get defined imageURL for the user.
	 * 
	 * @param apiImageUrl		Intern mapping for imageURL
	 * 
	 * @return	String, ImageURL for user, depending on 
	 * 			<code>apiImageUrl</code> parameter.
	 * 			If the mapping is unknown then a default thumbnail URL is returned.
	 */
	public String getImageUrl(String apiImageUrl) {
		// Matches on the same JSON key names that create uses, e.g. "imageThumbnailURL" returns
		// getImageThumbURL(), and any other string returns a fixed default thumbnail URL. A null
		// argument throws NullPointerException because equals is called on it. A known key whose
		// field was never set returns null, not the default.
		if		(apiImageUrl.equals("imageCommentURL"))		{ return this.getImageCommentURL();		}
		else if	(apiImageUrl.equals("imagePreviewURL"))		{ return this.getImagePreviewURL();		}
		else if	(apiImageUrl.equals("imageStandardURL"))	{ return this.getImageStandardURL();	}
		else if	(apiImageUrl.equals("imageThumbnailURL"))	{ return this.getImageThumbURL();		}
		else if	(apiImageUrl.equals("imageZoomURL"))		{ return this.getImageZoomURL();		}
		else												{ return "http://media1.outfit-portal.example/profiles/thumb_default.jpg"; }
	}
	
	
	public JSONObject getJSONObject() {
		JSONObject user = new JSONObject();
		
		try {
			// Null string fields are written as empty strings so that every key appears. A user
			// without an id is written as "Id":"", which create cannot read with getInt, so the id
			// stays unset after re-parsing.
			if(this.getType() != null)				{ user.put("Type", this.getType());					}
			else									{ user.put("Type", "");								}
			
			if(this.getId() != null)				{ user.put("Id", this.getId());						}
			else									{ user.put("Id", "");								}
			
			if(this.getName() != null)				{ user.put("name", this.getName());					}
			else									{ user.put("name", "");								}
			
			if(this.getPermaLink() != null)			{ user.put("permaLink", this.getPermaLink());		}
			else									{ user.put("permaLink", "");						}
			
			if(this.getImageStandardURL() != null)	{ user.put("imageStandardURL", this.getImageStandardURL());	}
			else									{ user.put("imageStandardURL", "");							}
			
			if(this.getImagePreviewURL() != null)	{ user.put("imagePreviewURL", this.getImagePreviewURL());	}
			else									{ user.put("imagePreviewURL", "");							}
			
			if(this.getImageThumbURL() != null)		{ user.put("imageThumbnailURL", this.getImageThumbURL());	}
			else									{ user.put("imageThumbnailURL", "");						}
			
			if(this.getImageCommentURL() != null)	{ user.put("imageCommentURL", this.getImageCommentURL());	}
			else									{ user.put("imageCommentURL", "");							}
			
			if(this.getImageZoomURL() != null)		{ user.put("imageZoomURL", this.getImageZoomURL());			}
			else									{ user.put("imageZoomURL", "");								}
			
			if(this.getCity() != null)				{ user.put("city", this.getCity());							}
			else									{ user.put("city", "");										}
			
			if(this.getCountry() != null)			{ user.put("country", this.getCountry());					}
			else									{ user.put("country", "");									}
			
			if(this.getGender() != null)			{ user.put("gender", this.getGender());						}
			else									{ user.put("gender", "");									}
			
			// The counts and lastActivity are written unconditionally, so a user that never had
			// them set still shows zeros.
			user.put("numFriends", this.getNumFriends());
			user.put("numFollowers", this.getNumFollowers());
			user.put("numFollowing", this.getNumFollowing());
			user.put("numOutfits", this.getNumOutfits());
			user.put("numFavs", this.getNumFavs());
			user.put("lastActivity", this.getLastActivity());
		} catch (JSONException e) {
			// A put failure discards everything built so far and returns null; toString then falls
			// back to Object's default text.
			user = null;
		}
		
		return user;
	}
	
	@Override
	public String toString() {
		// A new JSON object is built on each call, so the text always reflects the current field
		// values.
		JSONObject tmp = this.getJSONObject();
		return (tmp != null) ? tmp.toString() : super.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null)	{
			return false;
		}
		else if(obj instanceof User) {
			// Users match only when both ids are non-null and equal by value. Two users with id 7
			// but different names are therefore equal, and a user with no id equals nothing, not
			// even itself.
			if(this.getId()!=null && ((User)obj).getId()!= null) {
				return (this.getId().intValue() == ((User)obj).getId().intValue());
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the id's hash when the id is set, which agrees with equals; without an id the
		// identity hash is used.
		return (this.getId()!=null) ? this.getId().hashCode() : super.hashCode();
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

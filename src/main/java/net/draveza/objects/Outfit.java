/*
 * Outfit holds one outfit's data as read from an API JSON object and can write it back out as JSON
 * with the same keys. create fills the fields, sending the nested user and items through
 * ObjectFactory so that equal users and items share one instance. loadDetailsFromServer sets the
 * id, then starts an FFXAsyncRequest that fetches the outfit by that id and hands the result to
 * create, which marks the outfit created and calls the listener. equals and hashCode use the id
 * (equals also compares the sponsored flag), and these are the keys ObjectFactory's weak map uses
 * to return one shared Outfit per id.
 */
package net.draveza.objects;

import java.util.ArrayList;

import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Outfit {
	
	private String				type 					= null;
	private Integer				id						= null;
	private String				name					= null;
	private String				permaLink				= null;
	private String				userId					= null;
	private User				user					= null;
	private String				imageStandardURL		= null;
	private Dimension			imageStandardSize		= null;
	private String				imagePreviewURL			= null;
	private Dimension			imagePreviewSize		= null;
	private String				imageCommentURL			= null;
	private String				imageThumbURL			= null;
	private String				imageZoomURL			= null;
	private int					numFavs					= 0;
	private int					numComments				= 0;
	private String				createdTime				= null;
	private String				city					= null;
	private String				countryCode				= null;
	private ArrayList<OutfitItem> items					= null;
	private int					sponsored				= 0;
	private String				description				= null;
	private boolean				isCreated				= false;
	/**
	 * Set through setOutfitListener or loadDetailsFromServer; create calls it at its end on each
	 * call with a non-null object.
	 */
	private OutfitListener		outfitListener			= null;
	
	/**
	 * Kept so that a later loadDetailsFromServer can stop the request still running before it
	 * starts a new one.
	 */
	private FFXAsyncRequest		loadOutfitTask			= null;
	
	/**
	 * onCreated is called from inside create, on whatever thread runs create, once all fields have
	 * been read.
	 */
	public interface OutfitListener {
		public void onCreated ();
	}
	
	/**
	 * ObjectFactory.getOutfit(Integer) uses this constructor and then sets only the id, so the
	 * result can serve as a lookup key; isCreated stays false.
	 */
	public Outfit () {
		
	}
	
	/**
	 * No listener can be set yet at this point, so building from JSON never notifies anyone.
	 */
	public Outfit (JSONObject outfitApiObject) {
		create(outfitApiObject);
	}
	
	/**
	 * Creates a new Outfit based on the given JSONObject.
	 * If outfitApiObject is null, nothing will happen.
	 * 
	 * @param 	outfitApiObject - JSONObject with details to this outfit.
	 */
	public void create (JSONObject outfitApiObject) {
		// A null object leaves every field as it was, keeps isCreated false and does not notify
		// the listener.
		if (outfitApiObject == null) {
			return;
		}

		// Object Data
		try {
			// Every key gets its own try block. isNull is true for a missing key or a JSON null. A
			// value of the wrong type throws JSONException, which is caught, so only that field
			// keeps its old value and the remaining keys are still read.
			if (!outfitApiObject.isNull("Type")) {
				setType(outfitApiObject.getString("Type"));
			}
		} catch (JSONException JSONE) {  }
		
		try {
			// The id decides equals and hashCode, so it has to be read here before ObjectFactory
			// compares this object with the outfits it has cached.
			if (!outfitApiObject.isNull("Id"))			{ setId(outfitApiObject.getInt("Id")); }
		} catch (JSONException	JSONE) {  }
		
		try {
			if (!outfitApiObject.isNull("Name")) { setName(outfitApiObject.getString("Name")); } 
		} catch (JSONException JSONE) {  }
		
		try {
			if (!outfitApiObject.isNull("permaLink")) { setPermaLink(outfitApiObject.getString("permaLink")); } 
		} catch (JSONException JSONE) {  }
		
		//Outfit Data
		try {
			// Kept as a String, separate from the nested user object read below.
			if (!outfitApiObject.isNull("UserId"))					{ setUserId(outfitApiObject.getString("UserId")); }
		} catch (JSONException JSONE) {  }
		
		try {
			// ObjectFactory.getUser returns the cached User when an equal one is still alive, so
			// two outfits by the same user can hold the same instance.
			if (!outfitApiObject.isNull("user"))					{ setUser(ObjectFactory.getUser(outfitApiObject.getJSONObject("user"))); }
		} catch (JSONException JSONE) {  }
		
		try {
			if (!outfitApiObject.isNull("imageStandardURL"))		{ setImageStandardURL(outfitApiObject.getString("imageStandardURL")); }
		} catch (JSONException JSONE) {  }
		
		try {
			if (!outfitApiObject.isNull("imageStandardSize"))			{ setImageStandardSize(new Dimension(outfitApiObject.getJSONObject("imageStandardSize"))); }
		} catch (JSONException JSONE) {  }
		
		try {
			if (!outfitApiObject.isNull("imagePreviewURL"))			{ setImagePreviewURL(outfitApiObject.getString("imagePreviewURL")); }
		} catch (JSONException JSONE) {  }
		
		try {
			if (!outfitApiObject.isNull("imagePreviewSize"))			{ setImagePreviewSize(new Dimension(outfitApiObject.getJSONObject("imagePreviewSize"))); }
		} catch (JSONException JSONE) {  }
		
		try {
			// The JSON key "imageThumbnailURL" fills imageThumbURL; getImageUrl and getJSONObject
			// use the same key.
			if (!outfitApiObject.isNull("imageThumbnailURL"))		{ setImageThumbURL(outfitApiObject.getString("imageThumbnailURL")); }
		} catch (JSONException JSONE) { }
		
		try {
			if (!outfitApiObject.isNull("imageCommentURL"))		{ setImageCommentURL(outfitApiObject.getString("imageCommentURL")); }
		} catch (JSONException JSONE) { }
		
		try {
			if (!outfitApiObject.isNull("imageZoomURL"))			{ setImageZoomURL(outfitApiObject.getString("imageZoomURL")); }
		} catch (JSONException JSONE) { }
		
		try {
			if (!outfitApiObject.isNull("numFavs"))				{ setNumFavs(outfitApiObject.getInt("numFavs")); }
		} catch (JSONException JSONE) { }
		
		try {
			if (!outfitApiObject.isNull("numComments"))			{ setNumComments(outfitApiObject.getInt("numComments")); }
		} catch (JSONException JSONE) { }
		
		try {
			if (!outfitApiObject.isNull("createdTime"))			{ setCreatedTime(outfitApiObject.getString("createdTime")); }
		} catch (JSONException JSONE) { }
		
		try {
			if (!outfitApiObject.isNull("city"))					{ setCity(outfitApiObject.getString("city")); }
		} catch (JSONException JSONE) {  }
		
		try {
			// The JSON key is "country", stored in countryCode.
			if (!outfitApiObject.isNull("country"))				{ setCountryCode(outfitApiObject.getString("country")); }
		} catch (JSONException JSONE) {  }
		
		try {
			// "items" must be a JSON object whose values are item objects, the shape getJSONObject
			// writes; getOutfitItems skips any value that is not an object and prints its stack
			// trace.
			if (!outfitApiObject.isNull("items"))					{ setItems(ObjectFactory.getOutfitItems(outfitApiObject.getJSONObject("items"))); }
		} catch (JSONException JSONE) {  }
		
		try {
			if (!outfitApiObject.isNull("sponsored"))				{ setSponsored(outfitApiObject.getInt("sponsored")); }
		} catch (JSONException JSONE) {  }
		
		try {
			if (!outfitApiObject.isNull("description"))			{ setDescription(outfitApiObject.getString("description")); }
		} catch (JSONException JSONE) {  }
		
		// Set even when every key was absent or failed, so it only means create ran with a
		// non-null object.
		isCreated	= true;
		
		if (outfitListener != null) {
			outfitListener.onCreated();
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
	
	public String getPermaLink() {
		return permaLink;
	}

	public void setPermaLink(String permaLink) {
		this.permaLink = permaLink;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getImageStandardURL() {
		return imageStandardURL;
	}

	public void setImageStandardURL(String imageStandardURL) {
		this.imageStandardURL = imageStandardURL;
	}
	
	public Dimension getImageStandardSize() {
		return imageStandardSize;
	}

	public void setImageStandardSize(Dimension imageStandardSize) {
		this.imageStandardSize = imageStandardSize;
	}
	
	public String getImagePreviewURL() {
		return imagePreviewURL;
	}

	public void setImagePreviewURL(String imagePreviewURL) {
		this.imagePreviewURL = imagePreviewURL;
	}
	
	public Dimension getImagePreviewSize() {
		return imagePreviewSize;
	}

	public void setImagePreviewSize(Dimension imagePreviewSize) {
		this.imagePreviewSize = imagePreviewSize;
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

	public int getNumComments() {
		return numComments;
	}

	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}
	
	public String getCreatedTime() {
		return createdTime;
	}
	
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		this.city = city;
	}

	public ArrayList<OutfitItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<OutfitItem> items) {
		this.items = items;
	}

	public int getSponsored() {
		return sponsored;
	}

	public void setSponsored(int sponsored) {
		this.sponsored = sponsored;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the appropriate image url based on the given
	 * api image key.
	 * 
	 * If apiImageUrl is not an image identifier, the default
	 * profile thumbnail uri will return.
	 * 
	 * @param	apiImageUrl		String			Api Key to the Url
	 * 
	 * @return					String			URI as String
	 */
	public String getImageUrl (String apiImageUrl) {
		// apiImageUrl must not be null, because equals is called on it. Keys are matched exactly,
		// so "imageThumbnailURL" returns getImageThumbURL() while the field name "imageThumbURL"
		// falls through to the default. A matched key whose field was never set returns null.
		return apiImageUrl.equals("imageCommentURL") ? getImageCommentURL() :
				apiImageUrl.equals("imagePreviewURL") ? getImagePreviewURL() :
					apiImageUrl.equals("imageStandardURL") ? getImageStandardURL() :
						apiImageUrl.equals("imageThumbnailURL") ? getImageThumbURL() :
							apiImageUrl.equals("imageZoomURL") ? getImageZoomURL() :
								"http://media.example/profiles/thumb_default.jpg";
	}
	
	public boolean isCreated () {
		return isCreated;
	}
	
	/** 
	 * Fills the Outfit out with all its items, descriptions,
	 * etc. loaded from the server.
	 * 
	 * Note: This method will only work if
	 * 'Outfit Id != null'
	 * 
	 * @param outfitId
	 * @param outfitListener
	 */
	public void loadDetailsFromServer (Integer outfitId, OutfitListener outfitListener) {
		// The id is replaced before the check, so passing null clears the current id, starts no
		// request and leaves the old listener in place.
		setId(outfitId);
		
		if (getId() != null) {
			this.outfitListener	= outfitListener;
			
			// Stopping the previous task means that, when loads overlap, the request started last
			// is the one meant to fill the outfit.
			if (loadOutfitTask != null) {
				loadOutfitTask.stop();
			}
			
			loadOutfitTask 		= new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
				
				@Override
				public void onResult(JSONObject result) {
					// A null result makes create return early, so the listener is not notified in
					// that case.
					create(result);
				}
				
				@Override
				public void onError(ApiError error) {
					
				}
				
				@Override
				public JSONObject doInBackground() {	
					// The id is read when the background work runs, not when the request is built,
					// so a setId before that point changes which outfit is fetched.
					return FFXApiRequests.getOutfit(getId());
				}
				
				@Override
				public void before() {
					
				}

				@Override
				public void after() {
					
				}
			}).start();
		}
	}
	
	/**
	 * Returns this outfit in its JSONObject representation.
	 * 
	 * @return					JSONObject		This Outfit as JSONObject
	 */
	public JSONObject getJSONObject () {
		// Keys match the ones create reads, but null strings are written as "". Read back, they
		// become "" rather than null; an empty "Id" makes getInt throw in create, so the id stays
		// null.
		JSONObject			outfit	= new JSONObject();
		
		try {
			if (getType() != null) {
				outfit.put("Type", getType());
			} else {
				outfit.put("Type", "");
			}
			
			if (getId() != null) {
				outfit.put("Id", getId());		
			} else {
				outfit.put("Id", "");	
			}
			
			if (getName() != null) {
				outfit.put("Name", getName()); 
			} else {
				outfit.put("Name", ""); 
			}
			
			if (getPermaLink() != null) {
				outfit.put("permaLink", getPermaLink());
			} else {
				outfit.put("permaLink", "");
			}
			
			if (getUserId() != null) {
				outfit.put("UserId", getUserId());	
			} else {
				outfit.put("UserId", "");	
			}
			
			if (getUser() != null) {
				outfit.put("user", getUser().getJSONObject());	
			} else {
				outfit.put("user", new JSONObject());	
			}
			
			if (getImageStandardURL() != null) {
				outfit.put("imageStandardURL", getImageStandardURL());
			} else {
				outfit.put("imageStandardURL", "");
			}
			
			// A missing size is written as an empty object rather than omitted.
			JSONObject standardSize		= new JSONObject();
			if (getImageStandardSize() != null) {
				standardSize.put("width", getImageStandardSize().getWidth());
				standardSize.put("height", getImageStandardSize().getHeight());
			}
			outfit.put("imageStandardSize", standardSize);
			
			if (getImagePreviewURL() != null) {
				outfit.put("imagePreviewURL", getImagePreviewURL());
			} else {
				outfit.put("imagePreviewURL", "");
			}
			
			JSONObject previewSize		= new JSONObject();
			if (getImagePreviewSize() != null) {
				previewSize.put("width", getImagePreviewSize().getWidth());
				previewSize.put("height", getImagePreviewSize().getHeight());
			}
			outfit.put("imagePreviewSize", previewSize);
			
			if (getImageThumbURL() != null) {
				outfit.put("imageThumbnailURL", getImageThumbURL());
			} else {
				outfit.put("imageThumbnailURL", "");
			}
			
			if (getImageCommentURL() != null) {
				outfit.put("imageCommentURL", getImageCommentURL());
			} else {
				outfit.put("imageCommentURL", "");
			}
			
			if (getImageZoomURL() != null) {
				outfit.put("imageZoomURL", getImageZoomURL());
			} else {
				outfit.put("imageZoomURL", "");
			}
			
			outfit.put("numFavs", getNumFavs());
			
			outfit.put("numComments", getNumComments());
			
			if (getCreatedTime() != null) {
				outfit.put("createdTime", getCreatedTime());
			} else {
				outfit.put("createdTime", "");
			}
			
			if (getCity() != null) {
				outfit.put("city", getCity());
			} else {
				outfit.put("city", "");
			}
			
			if (getCountryCode() != null) {
				outfit.put("country", getCountryCode());
			} else {
				outfit.put("country", "");
			}
			
			JSONObject items		= new JSONObject();
			if (getItems() != null) {
				for (int i=0; i<getItems().size(); i++) {
					// Items are keyed by their id as a string, so two items with id 5 both write
					// key "5" and the later one replaces the earlier; a null id gives the key
					// "null".
					items.put(getItems().get(i).getId()+"", getItems().get(i).getJSONObject());
				}
			}
			outfit.put("items", items);
			
			outfit.put("sponsored", getSponsored());
			
			if (getDescription() != null) {
				outfit.put("description", getDescription());
			} else {
				outfit.put("description", "");
			}
		} catch (JSONException JSONE) {
			// Any failing put makes the whole result null, and toString then falls back to
			// Object.toString.
			outfit	= null;
		}
		
		return outfit;
	}
	
	/**
	 * Returns this outfit in its String representation.
	 * 
	 * @return					String			This outfit as String
	 */
	@Override
	public String toString() {
		JSONObject		tmp		= getJSONObject();
		return (tmp != null) ? tmp.toString() : super.toString();
	}
	
	/**
	 * Returns true if o is an Outfit and has the same id and
	 * sponsored state as this outfit.
	 * 
	 * @return					boolean			Equality
	 */
	@Override
	public boolean equals(Object o) {
		// Equal only when both ids are non-null and equal and the sponsored values match. For
		// example, id 7 with sponsored 0 and id 7 with sponsored 1 are not equal, yet they share a
		// hash code. An outfit with a null id is never equal to anything.
		if (o == null)	return false;
		
		if (o instanceof Outfit) {
			return ((getId() != null) && (((Outfit) o).getId() != null)) ?
					getId().intValue() == ((Outfit) o).getId().intValue() && getSponsored() == ((Outfit) o).getSponsored() : false;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// The hash uses only the id, which keeps it consistent with equals; with a null id it
		// falls back to the identity hash.
		return (getId() != null) ? getId().hashCode() : super.hashCode();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	};
	
	/***
	 * Updates the outfitListener of this class.
	 * 
	 * @param outfitListener
	 */
	public void setOutfitListener (OutfitListener	outfitListener) {
		// Replaces the listener that the next call to create will notify.
		this.outfitListener	= outfitListener;
	}
	
	/**
	 * Returns true if there is at least ONE item in this outfit,
	 * which is presentable.
	 * 
	 * @return boolean
	 */
	public boolean hasPresentableItems () {
		// A null or empty item list counts as nothing to present.
		if (getItems() == null || getItems().isEmpty()) {
			return false;
		}
		
		for (OutfitItem item : getItems()) {
			// Returns on the first item that has a valid shopping url or is presentable, so later
			// items are not checked.
			if (item.hasValidShoppingUrl() || item.isPresentable()) {
				return true;
			}
		}
		
		return false;
	}
}

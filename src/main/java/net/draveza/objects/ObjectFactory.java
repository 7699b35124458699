package net.draveza.objects;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one shared instance for each group of equal objects built from API data. Each map holds
 * its keys weakly and stores a WeakReference to that same object as the value. A strong value
 * pointing back at its own key would keep the entry alive forever. Once no caller holds an
 * instance, the garbage collector can drop its entry. WeakHashMap is not synchronized and no
 * locking is added here, so calls must come from one thread at a time.
 */
public class ObjectFactory {

	private final static WeakHashMap<OutfitItem, WeakReference<OutfitItem>> 			outfitItems 	= new WeakHashMap<OutfitItem, WeakReference<OutfitItem>>();
	private final static WeakHashMap<Outfit, WeakReference<Outfit>> 					outfits 		= new WeakHashMap<Outfit, WeakReference<Outfit>>();
	private final static WeakHashMap<User, WeakReference<User>> 						users 			= new WeakHashMap<User, WeakReference<User>>();
	private final static WeakHashMap<Comment, WeakReference<Comment>> 					comments 		= new WeakHashMap<Comment, WeakReference<Comment>>();
	private final static WeakHashMap<Product, WeakReference<Product>> 					products 		= new WeakHashMap<Product, WeakReference<Product>>();
	private final static WeakHashMap<Setting, WeakReference<Setting>> 					settings 		= new WeakHashMap<Setting, WeakReference<Setting>>();
	private final static WeakHashMap<SettingsGroup, WeakReference<SettingsGroup>> 		settingGroups 	= new WeakHashMap<SettingsGroup, WeakReference<SettingsGroup>>();
	
	/**
	 * Returns an unique {@link OutfitItem} object based on the given JSONObject
	 * to minimize the memory usage of the application.
	 * 
	 * @param itemAPIObject - Json Object to get the OutfitItem from.
	 * @return {@link OutfitItem} - Unique outfitItem object or null.
	 */
	public static OutfitItem getOutfitItem (JSONObject itemAPIObject) {
		OutfitItem	newOutfitItem	= null;
		if (itemAPIObject == null) {
			return newOutfitItem;
		}
		
		// The object is always parsed in full before the lookup, because equals and hashCode need
		// its fields. On a hit this fresh copy is thrown away, so data in the new JSON never
		// reaches the cached instance.
		newOutfitItem = new OutfitItem(itemAPIObject);
		
		// The entry can be cleared between containsKey and get, so both the reference and its
		// referent are checked. If either is gone, the new object takes the slot.
		if (outfitItems.containsKey(newOutfitItem)) {
			if (outfitItems.get(newOutfitItem) != null && outfitItems.get(newOutfitItem).get() != null) {
				newOutfitItem = outfitItems.get(newOutfitItem).get();
			} else {
				outfitItems.put(newOutfitItem, new WeakReference<OutfitItem>(newOutfitItem));
			}
		} else {
			WeakReference<OutfitItem> 	ref 		= new WeakReference<OutfitItem>(newOutfitItem);
			outfitItems.put(newOutfitItem, ref);
		}
		
		return newOutfitItem;
	}
	
	/**
	 * Gets a list of {@link OutfitItem} objects inside the given JSONObject to
	 * minimize the number of every created OutfitItem.
	 * 
	 * @param items - JSONObject to Items
	 * @return {@link ArrayList} - ArrayList with OutfitItems
	 */
	public static ArrayList<OutfitItem> getOutfitItems (JSONObject items) {
		// Items arrive as a JSON object keyed by name. The key names are ignored and only the
		// values are parsed, in whatever order JSONObject yields its keys. A null argument returns
		// null, and an empty object returns an empty list.
		ArrayList<OutfitItem>	itemList	= null;
		
		if (items == null) {
			return itemList;
		}
		
		itemList		= new ArrayList<OutfitItem>();
		Iterator<?> 			tempItems		= items.keys();
		
		while(tempItems.hasNext()){
			String item = (String) tempItems.next();
			try{
				// A value that is not a JSON object is logged and skipped. getJSONObject throws
				// instead of returning null, so no null element is ever added.
				itemList.add(getOutfitItem(items.getJSONObject(item)));
			} catch (JSONException e) {
				// Invalid Item
				e.printStackTrace();
			}
		}
		
		return itemList;
	}
	
	/**
	 * Returns an unique outfit object associated with the given Id
	 * to minimize the memory usage of all outfit objects.
	 * 
	 * @param outfitId - Id of the Outfit
	 * @return {@link Outfit} - Unique Outfit object.
	 */
	public static Outfit getOutfit (Integer outfitId) {
		// Only the id is set, so sponsored is 0, and equals compares sponsored. This therefore
		// finds only cached outfits that are not sponsored. Example: if outfit 7 was cached with
		// sponsored 1, getOutfit(7) stores and returns a separate bare outfit 7.
		Outfit		newOutfit	= new Outfit();
		newOutfit.setId(outfitId);
		
		if (outfits.containsKey(newOutfit)) {
			if (outfits.get(newOutfit) != null && outfits.get(newOutfit).get() != null) {
				newOutfit = outfits.get(newOutfit).get();
			} else {
				outfits.put(newOutfit, new WeakReference<Outfit>(newOutfit));
			}
		} else {
			WeakReference<Outfit> ref = new WeakReference<Outfit>(newOutfit); 
			outfits.put(newOutfit, ref);
		}
		
		return newOutfit;
	}
	
	/**
	 * Returns an unique outfit object based on the given JSONObject
	 * to minimize the memory usage of the application.
	 * 
	 * @param outfitAPIObject - Json Object to get the Outfit from.
	 * @return {@link Outfit} - Unique outfit object.
	 */
	public static Outfit getOutfit (JSONObject outfitAPIObject) {
		// A null argument still yields an Outfit, with a null id. Such outfits never equal
		// anything, so each one gets its own entry and is never shared.
		Outfit		newOutfit	= new Outfit(outfitAPIObject);
		
		if (outfits.containsKey(newOutfit)) {
			if (outfits.get(newOutfit) != null && outfits.get(newOutfit).get() != null) {
				newOutfit = outfits.get(newOutfit).get();
			} else {
				outfits.put(newOutfit, new WeakReference<Outfit>(newOutfit));
			}
		} else {
			WeakReference<Outfit> ref = new WeakReference<Outfit>(newOutfit);
			outfits.put(newOutfit, ref);
		}
		
		return newOutfit;
	}
	
	/**
	 * Gets a list of {@link Outfit} objects inside the given JSONArray to
	 * minimize the number of every created Outfit.
	 * 
	 * @param outfitResultSet - JSONArray to Outfits
	 * @return {@link ArrayList} - ArrayList with Outfits
	 */
	public static ArrayList<Outfit> getOutfits (JSONArray outfitResultSet) {
		ArrayList<Outfit>	outfitList 	= null;
		
		if (outfitResultSet == null) {
			return outfitList;
		}
		
		outfitList 		= new ArrayList<Outfit>();
		
		// Entries that are not JSON objects are dropped without notice, so the list can be shorter
		// than the array. A null array returns null.
		for (int i=0; i<outfitResultSet.length(); i++) {
			try {
				outfitList.add(ObjectFactory.getOutfit(outfitResultSet.getJSONObject(i)));
			} catch (JSONException JSONE) {  }
		}
		
		return outfitList;
	}
	
	/**
	 * Returns an unique user object associated with the given Id
	 * to minimize the memory usage of all user objects.
	 * 
	 * @param userId - Id of the User
	 * @return {@link User} - Unique User object.
	 */
	public static User getUser (Integer userId) {
		// If no cached user matches, this bare user with only an id is what the caller receives,
		// and it is cached for later lookups.
		User		newUser		= new User();
		newUser.setId(userId);
		
		if (users.containsKey(newUser)) {
			if (users.get(newUser) != null && users.get(newUser).get() != null) {
				newUser = users.get(newUser).get();
			} else {
				users.put(newUser, new WeakReference<User>(newUser));
			}
		} else {
			WeakReference<User> ref = new WeakReference<User>(newUser);
			users.put(newUser, ref);
		}
		
		return newUser;
	}
	
	/**
	 * Returns an unique user object based on the given JSONObject
	 * to minimize the memory usage of the application.
	 * 
	 * @param outfitAPIObject - Json Object to get the User from.
	 * @return {@link User} - Unique user object.
	 */
	public static User getUser (JSONObject outfitAPIObject) {
		User		newUser		= new User(outfitAPIObject);
		
		if (users.containsKey(newUser)) {
			if (users.get(newUser) != null && users.get(newUser).get() != null) {
				newUser = users.get(newUser).get();
			} else {
				users.put(newUser, new WeakReference<User>(newUser));
			}
		} else {
			WeakReference<User> ref = new WeakReference<User>(newUser);
			users.put(newUser, ref);
		}
		
		return newUser;
	}
	
	/**
	 * Gets a list of {@link User} objects inside the given JSONArray to
	 * minimize the number of every created User.
	 * 
	 * @param outfitResultSet - JSONArray to Users
	 * @return {@link ArrayList} - ArrayList with Users
	 */
	public static ArrayList<User> getUsers (JSONArray outfitResultSet) {
		ArrayList<User>		outfitList 	= null;
		
		if (outfitResultSet == null) {
			return outfitList;
		}
		
		outfitList = new ArrayList<User>();
		
		// Same rules as getOutfits: non-object entries are dropped silently, and a null array
		// gives null.
		for (int i=0; i<outfitResultSet.length(); i++) {
			try {
				outfitList.add(ObjectFactory.getUser(outfitResultSet.getJSONObject(i)));
			} catch (JSONException JSONE) {  }
		}
		
		return outfitList;
	}
	
	/**
	 * Returns an unique {@link Comment} object for the given JSONObject
	 * to minimize the memory usage of the application.
	 * 
	 * @param commentAPIObject - Json Object to get the Comment from.
	 * @return {@link Comment} - Unique comment object.
	 */
	public static Comment getComment (JSONObject commentAPIObject) {
		Comment		newComment	= new Comment(commentAPIObject);
		
		if (comments.containsKey(newComment)) {
			if (comments.get(newComment) != null && comments.get(newComment).get() != null) {
				newComment = comments.get(newComment).get();
			} else {
				comments.put(newComment, new WeakReference<Comment>(newComment));
			}
		} else {
			WeakReference<Comment> ref = new WeakReference<Comment>(newComment);
			comments.put(newComment, ref);
		}
		
		return newComment;
	}
	
	/**
	 * Gets a list of {@link Comment} objects inside the given JSONArray to
	 * minimize the number of every created Comment.
	 * 
	 * @param outfitResultSet - JSONArray to Comments
	 * @return {@link ArrayList} - ArrayList with Comments
	 */
	public static ArrayList<Comment> getComments (JSONArray outfitResultSet) {
		ArrayList<Comment>	commentList = null;
		
		if (outfitResultSet == null) {
			return commentList;
		}
		
		commentList = new ArrayList<Comment>();
		
		// Non-object entries are dropped silently, so the list can be shorter than the array.
		for (int i=0; i<outfitResultSet.length(); i++) {
			try {
				commentList.add(ObjectFactory.getComment(outfitResultSet.getJSONObject(i)));
			} catch (JSONException JSONE) {  }
		}
		
		return commentList;
	}
	
	/**
	 * Returns an unique {@link Product} object for the given JSONObject
	 * to minimize the memory usage of the application.
	 * 
	 * @param productAPIObject - Json Object to get the Product from.
	 * @return {@link Product} - Unique product object.
	 */
	public static Product getProduct (JSONObject productAPIObject) {
		Product		newProduct	= new Product(productAPIObject);
		
		if (products.containsKey(newProduct)) {
			if (products.get(newProduct) != null && products.get(newProduct).get() != null) {
				newProduct = products.get(newProduct).get();
			} else {
				products.put(newProduct, new WeakReference<Product>(newProduct));
			}
		} else {
			WeakReference<Product> ref = new WeakReference<Product>(newProduct);
			products.put(newProduct, ref);
		}
		
		return newProduct;
	}
	
	/**
	 * Gets a list of {@link Product} objects inside the given JSONArray to
	 * minimize the number of every created Product.
	 * 
	 * @param productsResultSet - JSONArray to Products
	 * @return {@link ArrayList} - ArrayList with Products
	 */
	public static ArrayList<Product> getProducts (JSONArray productsResultSet) {
		ArrayList<Product>	productList = null;
		
		if (productsResultSet == null) {
			return productList;
		}
		
		productList = new ArrayList<Product>();
		
		for (int i=0; i<productsResultSet.length(); i++) {
			try {
				productList.add(ObjectFactory.getProduct(productsResultSet.getJSONObject(i)));
			} catch (JSONException JSONE) {  }
		}
		
		return productList;
	}
	
	/***
	 * Returns an unique {@link Setting} object for the given JSONObject
	 * to minimize the memory usage of the application.
	 * 
	 * @param settingAPIObject - Json Object to get the Settings from.
	 * @return {@link Setting} - Unique settings object.
	 */
	public static Setting getSetting (JSONObject settingAPIObject) {
		Setting		newSetting	= new Setting(settingAPIObject);
		
		if (settings.containsKey(newSetting)) {
			if (settings.get(newSetting) != null && settings.get(newSetting).get() != null) {
				newSetting = settings.get(newSetting).get();
			} else {
				settings.put(newSetting, new WeakReference<Setting>(newSetting));
			}
		} else {
			WeakReference<Setting> ref = new WeakReference<Setting>(newSetting);
			settings.put(newSetting, ref);
		}
		
		return newSetting;
	}
	
	/**
	 * Gets a list of {@link Setting} objects inside the given JSONArray to
	 * minimize the number of every created Setting.
	 * 
	 * @param settingsResultSet - JSONArray to Settings
	 * @return {@link ArrayList} - ArrayList with Settings
	 */
	public static ArrayList<Setting> getSettings (JSONArray settingsResultSet) {
		ArrayList<Setting>		settingsList	= null;
		
		if (settingsResultSet == null) {
			return settingsList;
		}
		
		settingsList = new ArrayList<Setting>();
		
		for (int i=0; i<settingsResultSet.length(); i++) {
			try {
				settingsList.add(ObjectFactory.getSetting(settingsResultSet.getJSONObject(i)));
			} catch (JSONException JSONE) {  }
		}
		
		return settingsList;
	}
	
	/***
	 * Returns an unique {@link SettingsGroup} object for the given JSONObject
	 * to minimize the memory usage of the application.
	 * 
	 * @param settingGroupAPIObject - Json Object to get the Settings Group from.
	 * @return {@link SettingsGroup} - Unique settings group object.
	 */
	public static SettingsGroup getSettingGroup (JSONObject settingGroupAPIObject) {
		SettingsGroup		newSettingGroup	= new SettingsGroup(settingGroupAPIObject);
		
		if (settingGroups.containsKey(newSettingGroup)) {
			if (settingGroups.get(newSettingGroup) != null && settingGroups.get(newSettingGroup).get()  != null) {
				newSettingGroup = settingGroups.get(newSettingGroup).get();
			} else {
				settingGroups.put(newSettingGroup, new WeakReference<SettingsGroup>(newSettingGroup));
			}
		} else {
			WeakReference<SettingsGroup> ref = new WeakReference<SettingsGroup>(newSettingGroup);
			settingGroups.put(newSettingGroup, ref);
		}
		
		return newSettingGroup;
	}
	
	/**
	 * Gets a list of {@link SettingsGroup} objects inside the given JSONArray to
	 * minimize the number of every created SettingsGroup.
	 * 
	 * @param settingGroupsResultSet - JSONArray to Settings Groups
	 * @return {@link ArrayList} - ArrayList with SettingsGroups
	 */
	public static ArrayList<SettingsGroup> getSettingGroups (JSONArray settingGroupsResultSet) {
		ArrayList<SettingsGroup>	settingGroupsList	= null;
		
		if (settingGroupsResultSet == null) {
			return settingGroupsList;
		}
		
		settingGroupsList = new ArrayList<SettingsGroup>();
		
		for (int i=0; i<settingGroupsResultSet.length(); i++) {
			try {
				settingGroupsList.add(ObjectFactory.getSettingGroup(settingGroupsResultSet.getJSONObject(i)));
			} catch (JSONException JSONE) {  }
		}
		
		return settingGroupsList;
	}
}

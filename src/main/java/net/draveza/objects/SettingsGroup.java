/*
 * Holds a named group of settings read from a JSON object. Type, id, name and localized name are
 * handled the same way as for a single setting, and the group also holds a list of child settings.
 * create fills the fields from present keys and builds the list by passing the "settings" array to
 * ObjectFactory.getSettings. getJSONObject writes the group back, serialising each child through
 * its own getJSONObject. Equality and hashing use only the id.
 */
package net.draveza.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsGroup {
	private Integer				id;
	private String				type;
	private String				name;
	private String				localizedName;
	private ArrayList<Setting>	settings;
	
	public SettingsGroup() {}
	
	public SettingsGroup(JSONObject settingsGroupApiObject) {
		this.create(settingsGroupApiObject);
	}
	
	/***
	 * Get availble information from currect settingsGroupApiObject.
	 * 
	 * @param settingsGroupApiObject	JSONObject, which contain information 
	 * 									about current type of settings.
	 */
	public void create(JSONObject settingsGroupApiObject) {
		if(settingsGroupApiObject != null) {
			try { if(!settingsGroupApiObject.isNull("Type")) {
				this.setType(settingsGroupApiObject.getString("Type"));
			}} catch(JSONException jsonException) {}
			
			try { if(!settingsGroupApiObject.isNull("Id")) {
				this.setId(settingsGroupApiObject.getInt("Id"));
			}} catch(JSONException jsonException) {}
			
			try { if(!settingsGroupApiObject.isNull("name")) {
				this.setName(settingsGroupApiObject.getString("name"));
			}} catch(JSONException jsonException) {}
			
			try { if(!settingsGroupApiObject.isNull("localizedName")) {
				this.setLocalizedName(settingsGroupApiObject.getString("localizedName"));
			}} catch(JSONException jsonException) {}
			
			// A missing, null or non-array "settings" key leaves the list as it was, so after a
			// fresh parse getSettings can return null instead of an empty list.
			try { if(!settingsGroupApiObject.isNull("settings")) {
				this.setSettings(ObjectFactory.getSettings(settingsGroupApiObject.getJSONArray("settings")));
			}} catch(JSONException jsonException) {}
		}
	}
	
	
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getLocalizedName() { return localizedName; }
	public void setLocalizedName(String localizedName) { this.localizedName = localizedName; }
	public ArrayList<Setting> getSettings() { return settings; }
	public void setSettings(ArrayList<Setting> settings) { this.settings = settings; }
	
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		
		// Null scalar fields are written as empty strings, so every key is present in the output.
		try {
			if(this.getType()!= null)		{ json.put("Type", this.getType());			}
			else							{ json.put("Type", "");						}
			
			if(this.getId() != null)		{ json.put("Id", this.getId());				}
			else							{ json.put("Id", "");							}
			
			if(this.getName() != null)		{ json.put("name", this.getName());			}
			else							{ json.put("name", "");						}
			
			if(this.getLocalizedName()!=null){ json.put("localizedName", this.getLocalizedName());}
			else							{ json.put("localizedName", "");					}
			
			// The array is always written and is empty when the list is null, so a group with no
			// settings produces "settings":[].
			JSONArray settings = new JSONArray();
			if(this.getSettings() != null) {
				for (Setting settingsObj: this.getSettings()) {
					settings.put(settingsObj.getJSONObject());
				}
			}
			json.put("settings", settings);
		} catch (JSONException e) {
			// Any put failure discards the partial object and returns null, which toString turns
			// into Object's default text.
			json = null;
		}
		
		return json;
	}
	
	@Override
	public String toString() {
		JSONObject tmp = this.getJSONObject();
		return (tmp != null) ? tmp.toString() : super.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null)	{
			return false;
		}
		else if(obj instanceof SettingsGroup) {
			// Groups without an id never compare equal, not even to themselves.
			if(this.getId()!=null && ((SettingsGroup)obj).getId()!= null) {
				return (this.getId().intValue() == ((SettingsGroup)obj).getId().intValue());
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (this.getId()!=null) ? this.getId().hashCode() : super.hashCode();
	}
	
	
	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}

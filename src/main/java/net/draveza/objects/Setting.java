/*
 * Holds one named setting (type, numeric id, name, localized name and an on/off flag) read from a
 * JSON object and written back to one. create copies each present, non-null key into its field
 * through the setters, and getJSONObject reverses that with the same key names, which toString
 * uses to print the setting as JSON. equals and hashCode use only the Integer id.
 */
package net.draveza.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting {
	private Integer		id;
	private String		type;
	private String		name;
	private String		localizedName;
	private boolean		enable = true;  // enabled by default
	
	public Setting() {}
	
	public Setting(JSONObject settingApiObject) {
		this.create(settingApiObject);
	}
	
	/***
	 * Get availble information from currect settingApiObject.
	 * 
	 * @param settingApiObject	JSONObject, which contain information about 
	 * 							current type of settings.
	 */
	public void create(JSONObject settingApiObject) {
		// Each key sits in its own try block, so a value of the wrong type (e.g. "Id":"abc", which
		// makes getInt throw) is skipped while the other keys are still read. Absent or JSON-null
		// keys leave the field unchanged, so calling create again only overwrites what the new
		// object supplies.
		if(settingApiObject != null) {
			try { if(!settingApiObject.isNull("Type")) {
				this.setType(settingApiObject.getString("Type"));
			}} catch(JSONException jsonException) {}
				
			try { if(!settingApiObject.isNull("Id")) {
				this.setId(settingApiObject.getInt("Id"));
			}} catch(JSONException jsonException) {}
			
			try { if(!settingApiObject.isNull("name")) {
				this.setName(settingApiObject.getString("name"));
			}} catch(JSONException jsonException) {}
			
			try { if(!settingApiObject.isNull("localizedName")) {
				this.setLocalizedName(settingApiObject.getString("localizedName"));
			}} catch(JSONException jsonException) {}
			
			try { if(!settingApiObject.isNull("enabled")) {
				this.setEnable(settingApiObject.getBoolean("enabled"));
			}} catch(JSONException jsonException) {}
		}
	}
	
	
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLocalizedName() { return localizedName; }
	public void setLocalizedName(String localizedName) { this.localizedName = localizedName; }
	public boolean isEnable() { return enable; }
	public void setEnable(boolean enable) { this.enable = enable; }
	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		
		try {
			// Null fields are written as empty strings rather than left out, so all five keys
			// always appear. A setting with no id is written as "Id":"", and create cannot read
			// that back with getInt, so the id stays unset.
			if(this.getType()!= null)		{ json.put("Type", this.getType());			}
			else							{ json.put("Type", "");						}
			
			if(this.getId() != null)		{ json.put("Id", this.getId());				}
			else							{ json.put("Id", "");							}
			
			if(this.getName() != null)		{ json.put("name", this.getName());			}
			else							{ json.put("name", "");						}
			
			if(this.getLocalizedName()!=null){ json.put("localizedName", this.getLocalizedName());}
			else							{ json.put("localizedName", "");					}
			
			json.put("enabled", this.isEnable());
		} catch (JSONException e) {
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
		else if(obj instanceof Setting) {
			// Settings match only when both ids are set and equal by value. If either id is null
			// the result is false, even when obj is this same instance.
			if(this.getId()!=null && ((Setting)obj).getId()!= null) {
				return (this.getId().intValue() == ((Setting)obj).getId().intValue());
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

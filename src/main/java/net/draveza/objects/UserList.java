/*
 * Holds one page of user search results: a title, the filter object and order string returned by
 * the API, a total count and the list of users. create reads each key independently and builds the
 * users from the "ResultSet" array through ObjectFactory.getUsers. Equality and hashing use the
 * title string rather than an id.
 */
package net.draveza.objects;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserList {
	private String 			title;
	private JSONObject 		filter;
	private String 			order;
	/**
	 * Stays 0 unless the source holds a readable "totalResultsAvailable" value. It is stored
	 * separately from users, so nothing ties it to users.size().
	 */
	private int 			totalResultsAvailable = 0;
	private ArrayList<User>	users;
	
	public UserList() {
		
	}
	public UserList(JSONObject userListApiObject) {
		this.create(userListApiObject);
	}
	
	
	
	public void create(JSONObject userListApiObject) {
		if(userListApiObject != null) {
			try { if(!userListApiObject.isNull("title")) {
				this.setTitle(userListApiObject.getString("title"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userListApiObject.isNull("filter")) {
				this.setFilter(userListApiObject.getJSONObject("filter"));
			}} catch(JSONException jsonException) {}
				
			try { if(!userListApiObject.isNull("order")) {
				this.setOrder(userListApiObject.getString("order"));
			}} catch(JSONException jsonException) {}
			
			try { if(!userListApiObject.isNull("totalResultsAvailable")) {
				this.setTotalResultsAvailable(userListApiObject.getInt("totalResultsAvailable"));
			}} catch(JSONException jsonException) {}
			
			// A missing or non-array "ResultSet" leaves users as before, which is null on a new
			// object, so callers must handle a null list.
			try { if(!userListApiObject.isNull("ResultSet")) {
				this.setUsers(ObjectFactory.getUsers(userListApiObject.getJSONArray("ResultSet")));
			}} catch(JSONException jsonException) {}
		}
	}
	
	public String getTitle() { return title; }
	public void setTitle(String type) { this.title = type; }
	public JSONObject getFilter() { return filter; }
	/**
	 * Keeps the JSONObject reference it is given, so later changes to that object show through
	 * getFilter.
	 */
	public void setFilter(JSONObject filter) { this.filter = filter; }
	public String getOrder() { return order; }
	public void setOrder(String order) { this.order = order; }
	public int getTotalResultsAvailable() { return totalResultsAvailable; }
	public void setTotalResultsAvailable(int totalResultsAvailable) { this.totalResultsAvailable = totalResultsAvailable; }
	public ArrayList<User> getUsers() { return users; }
	public void setUsers(ArrayList<User> users) { this.users = users; }
	
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		
		try {
			if(this.getTitle() != null)					{ json.put("Type", this.getTitle());							}
			else										{ json.put("Type", "");										}
			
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
		else if(obj instanceof UserList) {
			// Two lists match when both titles are non-null and equal. A list with a null title
			// never compares equal, not even to itself.
			if(this.getTitle()!=null && ((UserList)obj).getTitle()!= null) {
				return this.getTitle().equals(((UserList)obj).getTitle());
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (this.getTitle()!=null) ? this.getTitle().hashCode() : super.hashCode();
	}
}

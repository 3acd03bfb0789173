/*
 * Reads three required string fields from a reply object; a missing key makes the constructor
 * throw JSONException, so no partial object is made.
 */
package com.evlevio.bestpayclientlite.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account holder's details from the "queryinfo" reply.
 */
public class PersonInfo {
	public String username;
	public String idtype;
	public String idno;

	public PersonInfo(JSONObject json) throws JSONException {
		username = json.getString("USERNAME");
		idtype = json.getString("IDTYPE");
		idno = json.getString("IDNO");
	}
}

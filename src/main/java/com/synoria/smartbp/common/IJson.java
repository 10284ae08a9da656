/*
 * Contract for objects that read themselves from org.json objects or strings and write themselves
 * back as JSON.
 */
package com.synoria.smartbp.common;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJson {

	<T> T jsonFromJsonObject(JSONObject jObject)throws JSONException;
	
	<T> T jsonFromString(String jsonString)throws JSONException;
	
	JSONObject toJsonObject()throws JSONException;
	
	String toJson()throws JSONException;
}

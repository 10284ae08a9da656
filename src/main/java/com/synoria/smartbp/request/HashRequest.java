/*
 * Free-form request body: callers put any key/value pairs into the map, and toJson copies each
 * entry into a JSONObject, for requests that have no dedicated class.
 */
package com.synoria.smartbp.request;

import com.synoria.smartbp.common.IJson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HashRequest extends HashMap<String, Object> implements IJson {

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = toJsonObject();
        return jsonObject.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Entry<String, Object> enty : entrySet()){
            // putOpt skips an entry whose key or value is null, so such entries are left out of
            // the output instead of causing a failure.
            jsonObject.putOpt(enty.getKey(), enty.getValue());
        }
        return jsonObject;
    }

    @Override
    public HashRequest jsonFromString(String jsonString) throws JSONException {
        return null;
    }

    @Override
    public HashRequest jsonFromJsonObject(JSONObject jsonObject) {
        return null;
    }

}

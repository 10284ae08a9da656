/*
 * Base for outgoing request bodies that carries the session token. Subclasses call
 * super.toJsonObject and add their own fields, and toJson turns the finished object into a string.
 */
package com.synoria.smartbp.request;

import com.synoria.smartbp.common.IJson;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest implements IJson {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = toJsonObject();
        return jsonObject.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // putOpt skips a null value, so a request sent before setToken is called has no "token"
        // key at all rather than a JSON null.
        jsonObject.putOpt("token", token);
        return jsonObject;
    }

    @Override
    public <T> T jsonFromString(String jsonString) throws JSONException {
        return null;
    }

    @Override
    public <T> T jsonFromJsonObject(JSONObject jsonObject) {
        return null;
    }

}

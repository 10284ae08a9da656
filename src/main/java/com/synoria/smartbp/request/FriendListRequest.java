/*
 * Asks for uid's friend list: the base request's JSON plus one uid key, which is sent as 0 when
 * setUid was never called.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendListRequest extends BaseRequest{

    private int uid;


    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("uid", uid);
        return jsonObject;
    }
}

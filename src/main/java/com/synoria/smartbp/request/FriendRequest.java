/*
 * Sends a friend request from uid to the account acc_id by adding both ids to the base request's
 * JSON; either id left unset goes out as 0.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequest extends BaseRequest{

    private int uid;

    private int acc_id;


    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setAcc_id(int acc_id) {
        this.acc_id = acc_id;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("uid", uid);
        jsonObject.put("acc_id", acc_id);
        return jsonObject;
    }
}

/*
 * Names the log entry lid of account uid to delete and adds both ids to the base request's JSON;
 * both are plain ints, so an unset id goes out as 0 rather than being left out.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteLogRequest extends BaseRequest{

    private int uid;

    private int lid;


    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("uid", uid);
        jsonObject.put("lid", lid);
        return jsonObject;
    }
}

/*
 * Carries uid and the record id rid to delete, appended to the base request's JSON; an unset id is
 * sent as 0, and getRid lets the caller read the id back after building the request.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteRecordRequest extends BaseRequest{

    private int uid;

    private int rid;


    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("uid", uid);
        jsonObject.put("rid", rid);
        return jsonObject;
    }
}

/*
 * Request body that extends the base token object with "uid", "acc_id", "markname" and "access".
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFriendRequest extends BaseRequest{

    private int uid;

    private int acc_id;

    private String markname;

    private boolean access;


    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getAcc_id() {
        return acc_id;
    }

    public void setAcc_id(int acc_id) {
        this.acc_id = acc_id;
    }

    public String getMarkname() {
        return markname;
    }

    public void setMarkname(String markname) {
        this.markname = markname;
    }

    public boolean isAccess() {
        return access;
    }

    public void setAccess(boolean access) {
        this.access = access;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        // The primitive fields are written with put and so always appear, falling back to 0 or
        // false when their setters were never called; a request with only setUid(5) sends uid 5,
        // acc_id 0 and access false.
        jsonObject.put("uid", uid);
        jsonObject.put("acc_id", acc_id);
        // Only markname can be absent: putOpt leaves it out when it is null.
        jsonObject.putOpt("markname", markname);
        jsonObject.put("access", access);
        return jsonObject;
    }
}

/*
 * Builds the lookup request in the two modes the class comment gives, writing uid always, phone
 * only when it was set, and fid only when it is not zero.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches an account by phone, or by fid (the other party of that friend request).
 */
public class FriendInformationRequest extends BaseRequest{

    private int uid;

    private String phone;

    private int fid;


    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("uid", uid);
        jsonObject.putOpt("phone", phone);
        // A zero fid, the int default, is left out, so a phone-only search sends no fid key; if
        // both phone and a non-zero fid are set, both keys go out together.
        if (fid != 0){
            jsonObject.put("fid", fid);
        }
        return jsonObject;
    }
}

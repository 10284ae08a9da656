/*
 * Holds a password change for one account and writes it as JSON on top of the base request's
 * fields; uid is always written (0 if never set), while either password is left out of the JSON
 * when it was never set, because putOpt skips null values.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePaswordRequest extends BaseRequest{

    private int uid;

    private String oldpassword;

    private String newpassword;


    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setOldpassword(String oldpassword) {
        this.oldpassword = oldpassword;
    }

    public void setNewpassword(String newpassword) {
        this.newpassword = newpassword;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("uid", uid);
        jsonObject.putOpt("oldpassword", oldpassword);
        jsonObject.putOpt("newpassword", newpassword);
        return jsonObject;
    }
}

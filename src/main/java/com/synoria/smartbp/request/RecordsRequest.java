/*
 * Extends the page query with acc_id, the account whose records uid wants; super writes uid,
 * director, index and count first, then acc_id is added, so a records request carries all five
 * keys.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages acc_id's records for uid; director and index as in PageRequest.
 */
public class RecordsRequest extends PageRequest{

    private int acc_id;

    public int getAcc_id() {
        return acc_id;
    }

    public void setAcc_id(int acc_id) {
        this.acc_id = acc_id;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("acc_id", acc_id);
        return jsonObject;
    }
}

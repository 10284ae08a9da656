package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages acc_id's records for uid; director and index as in PageRequest.
 */
public class RecordsRequest extends BaseRequest{

    private int uid;

    private int acc_id;

    private boolean director;

    private int index;

    private int count;


    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getAcc_id() {
        return acc_id;
    }

    public void setAcc_id(int acc_id) {
        this.acc_id = acc_id;
    }

    public boolean isDirector() {
        return director;
    }

    public void setDirector(boolean director) {
        this.director = director;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("uid", uid);
        jsonObject.put("acc_id", acc_id);
        jsonObject.put("director", director);
        jsonObject.put("index", index);
        jsonObject.put("count", count);
        return jsonObject;
    }
}

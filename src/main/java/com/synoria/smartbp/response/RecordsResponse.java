/*
 * Parses a list of BPRecord entries for a uid and acc_id. After the base error parse it reads both
 * ids with a fallback of 0, then turns each element of the "records" array into a BPRecord in
 * array order.
 */
package com.synoria.smartbp.response;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.BPRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordsResponse extends BaseResponse{

    private int uid;

    private int acc_id;

    private List<BPRecord> records;


    public int getAcc_id() {
        return acc_id;
    }

    public void setAcc_id(int acc_id) {
        this.acc_id = acc_id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public List<BPRecord> getRecords() {
        return records;
    }

    public void setRecords(List<BPRecord> records) {
        this.records = records;
    }

    @Override
    public RecordsResponse jsonFromJsonObject(JSONObject jsonObject) throws JSONException {
        super.jsonFromJsonObject(jsonObject);
        uid = Utils.optInt(jsonObject, "uid", 0);
        acc_id = Utils.optInt(jsonObject, "acc_id", 0);
        JSONArray recordsArray = jsonObject.optJSONArray("records");
        // A missing or empty array leaves records unchanged, which is null on a fresh instance
        // rather than an empty list, so callers must handle null.
        if (recordsArray != null && recordsArray.length() > 0){
            records = new ArrayList<>(recordsArray.length());
            for (int i = 0; i < recordsArray.length(); i++){
                // getJSONObject throws JSONException if an element is not an object. That ends the
                // whole parse, leaving records partly filled.
                JSONObject recordObj = recordsArray.getJSONObject(i);
                BPRecord record = new BPRecord();
                // The return value is ignored here, and the instance created above is the one
                // added to the list.
                record.jsonFromJsonObject(recordObj);
                records.add(record);
            }
        }
        return this;
    }
}

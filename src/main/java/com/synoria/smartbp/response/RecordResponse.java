/*
 * Parses a response with a uid and one BPRecord. It runs the base error parse, reads "uid" with a
 * fallback of 0 and, if present, parses "record" into a new BPRecord.
 */
package com.synoria.smartbp.response;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.BPRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordResponse extends BaseResponse{

    private int uid;

    private BPRecord record;


    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public BPRecord getRecord() {
        return record;
    }

    public void setRecord(BPRecord record) {
        this.record = record;
    }

    @Override
    public RecordResponse jsonFromJsonObject(JSONObject jsonObject) throws JSONException {
        super.jsonFromJsonObject(jsonObject);
        uid = Utils.optInt(jsonObject, "uid", 0);
        JSONObject recordObj = Utils.optJsonObject(jsonObject, "record");
        if (recordObj != null){
            record = new BPRecord();
            // The value returned by the BPRecord's own parse replaces the new instance, so
            // getRecord yields whatever that method returns.
            record = record.jsonFromJsonObject(recordObj);
        }
        return this;
    }
}

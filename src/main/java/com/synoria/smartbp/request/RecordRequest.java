/*
 * Request body with a uid and, optionally, one BPRecord, written as the base token plus "uid" and
 * a nested "record" object.
 */
package com.synoria.smartbp.request;

import com.synoria.smartbp.model.BPRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordRequest extends BaseRequest{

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
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        // put is used for the int, so "uid" is always written, as 0 when setUid was never called.
        jsonObject.put("uid", uid);
        // Without a record no "record" key is written; otherwise the record's own toJsonObject
        // result is nested as an object.
        if (record != null){
            jsonObject.putOpt("record", record.toJsonObject());
        }
        return jsonObject;
    }
}

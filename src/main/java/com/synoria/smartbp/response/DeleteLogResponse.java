/*
 * Reads the answer to a log deletion: the base response's fields plus lid, which falls back to 0
 * when the answer has no lid key.
 */
package com.synoria.smartbp.response;

import com.synoria.smartbp.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteLogResponse extends BaseResponse{

    private int lid;


    public int getLid() {
        return lid;
    }

    @Override
    public DeleteLogResponse jsonFromJsonObject(JSONObject jsonObject) throws JSONException {
        super.jsonFromJsonObject(jsonObject);
        lid = Utils.optInt(jsonObject, "lid", 0);
        return this;
    }
}

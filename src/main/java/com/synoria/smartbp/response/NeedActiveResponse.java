/*
 * Reads the answer that the tests parse a register call into: the base response's fields plus uid,
 * which is 0 when the key is missing.
 */
package com.synoria.smartbp.response;

import com.synoria.smartbp.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NeedActiveResponse extends BaseResponse{

    private int uid;


    public int getUid() {
        return uid;
    }

    @Override
    public NeedActiveResponse jsonFromJsonObject(JSONObject jsonObject) throws JSONException {
        super.jsonFromJsonObject(jsonObject);
        uid = Utils.optInt(jsonObject, "uid", 0);
        return this;
    }
}

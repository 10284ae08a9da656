/*
 * Parses the answer's list array into Log objects in array order, after the base response has read
 * its own fields.
 */
package com.synoria.smartbp.response;

import com.synoria.smartbp.model.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogMsgResponse extends BaseResponse{

    // Never null: a missing list is an empty one.
    private List<Log> list = new ArrayList<>();


    public List<Log> getList() {
        return list;
    }

    @Override
    public LogMsgResponse jsonFromJsonObject(JSONObject jsonObject) throws JSONException {
        super.jsonFromJsonObject(jsonObject);
        JSONArray listArray = jsonObject.optJSONArray("list");
        // The list is only added to, so a reused response keeps its earlier entries; a non-object
        // item throws JSONException and stops the parse partway, keeping the items already read.
        if (listArray != null){
            for (int i = 0; i < listArray.length(); i++){
                Log log = new Log();
                log.jsonFromJsonObject(listArray.getJSONObject(i));
                list.add(log);
            }
        }
        return this;
    }
}

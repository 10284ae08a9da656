/*
 * Turns the answer's list array into Friend objects in array order, each filled by its own
 * jsonFromJsonObject, after the base response has read its fields.
 */
package com.synoria.smartbp.response;

import com.synoria.smartbp.model.Friend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsResponse extends BaseResponse{

    // Never null: a missing list is an empty one.
    private List<Friend> list = new ArrayList<>();


    public List<Friend> getList() {
        return list;
    }

    @Override
    public FriendsResponse jsonFromJsonObject(JSONObject jsonObject) throws JSONException {
        super.jsonFromJsonObject(jsonObject);
        JSONArray listArray = jsonObject.optJSONArray("list");
        // Items are only appended and the list is never cleared first, so parsing twice into one
        // response doubles the list; an item that is not an object makes getJSONObject throw
        // JSONException.
        if (listArray != null){
            for (int i = 0; i < listArray.length(); i++){
                Friend friend = new Friend();
                friend.jsonFromJsonObject(listArray.getJSONObject(i));
                list.add(friend);
            }
        }
        return this;
    }
}

/*
 * Parses a response that, after the base error parse, holds a boolean "friend" and, when present,
 * a nested Friend object under "information".
 */
package com.synoria.smartbp.response;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.Friend;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendResponse extends BaseResponse{

    private boolean friend;

    private Friend information;

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public Friend getInformation() {
        return information;
    }

    public void setInformation(Friend information) {
        this.information = information;
    }

    @Override
    public BaseResponse jsonFromJsonObject(JSONObject jsonObject) throws JSONException {
        super.jsonFromJsonObject(jsonObject);
        // A missing or non-boolean "friend" value counts as false.
        friend = jsonObject.optBoolean("friend", false);
        JSONObject infoObj = Utils.optJsonObject(jsonObject, "information");
        // When "information" is absent the field keeps its previous value, which is null on a
        // fresh instance, so callers must check it before use.
        if (infoObj != null){
            information = new Friend();
            information = information.jsonFromJsonObject(infoObj);
        }
        return this;
    }
}

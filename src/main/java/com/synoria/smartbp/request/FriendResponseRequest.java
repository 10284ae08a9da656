/*
 * Answers the friend request fid on behalf of uid, writing uid, fid and reply into the base
 * request's JSON.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendResponseRequest extends BaseRequest{

    private int uid;

    private int fid;

    /**
     * 1 agree, 2 reject.
     */
    private int reply;


    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    /**
     * Nothing checks the value: whatever int is passed is sent, and reply goes out as the default
     * 0 when this is never called.
     */
    public void setReply(int reply) {
        this.reply = reply;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("uid", uid);
        jsonObject.put("fid", fid);
        jsonObject.put("reply", reply);
        return jsonObject;
    }
}

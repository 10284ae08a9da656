/*
 * Carries one page query for uid: the direction flag, the bounding index and how many items to
 * return. All four keys are always written into the base request's JSON, so a subclass such as
 * RecordsRequest only has to add its own keys.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * director true asks for items with id above index, false below it (index 0 or below: no bound).
 */
public class PageRequest extends BaseRequest{

    private int uid;

    private boolean director;

    private int index;

    /**
     * There is no default page size: if setCount is never called, count goes out as 0.
     */
    private int count;


    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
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
        jsonObject.put("director", director);
        jsonObject.put("index", index);
        jsonObject.put("count", count);
        return jsonObject;
    }
}

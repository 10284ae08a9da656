/*
 * Holds a numeric code and a message, the pair every response carries under "error". It starts
 * with the success values from ServiceErrorEnum, can be filled from JSON or rebuilt from a Parcel,
 * and writes back to a {"code","msg"} object. jsonFromJsonObject overwrites both fields and
 * returns this, which is how BaseResponse fills its error.
 */
package com.synoria.smartbp.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.synoria.smartbp.common.IJson;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Response implements Parcelable, IJson {

    /**
     * A new instance reports success until something overwrites code and msg.
     */
    public Response() {
        code = ServiceErrorEnum.SUCESS.getCode();
        msg = ServiceErrorEnum.SUCESS.getMsg();
    }
    
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, code then msg, must match the read order in createFromParcel, because a
        // Parcel is read back by position.
        dest.writeInt(code);
        dest.writeString(msg);
    }

    public static Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
        @Override
        public Response createFromParcel(Parcel in) {
            Response response = new Response();
            response.setCode(in.readInt());
            response.setMsg(in.readString());
            return response;
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    };

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = toJsonObject();
        return jsonObject.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // code always appears through put, while putOpt leaves out a null msg.
        jsonObject.put("code", code);
        jsonObject.putOpt("msg", msg);
        return jsonObject;
    }

    @Override
    public Response jsonFromString(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        return jsonFromJsonObject(jsonObject);
    }

    @Override
    public Response jsonFromJsonObject(JSONObject jsonObject) {
        // Both fields are replaced on every call. When the keys are absent, the fallbacks passed
        // to Utils are 0 and an empty message, not the success values set by the constructor.
        code = Utils.optInt(jsonObject, "code", 0);
        msg = Utils.optString(jsonObject, "msg", "");
        return this;
    }

}

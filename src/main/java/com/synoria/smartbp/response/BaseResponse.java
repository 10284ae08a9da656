/*
 * Base for parsed server responses. jsonFromString parses the text and hands the object to
 * jsonFromJsonObject, which reads "error" into a Response and returns this. Subclasses override
 * jsonFromJsonObject, call super first, then read their own keys. As a Parcelable it carries only
 * the error.
 */
package com.synoria.smartbp.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.synoria.smartbp.common.IJson;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse implements Parcelable, IJson{

    private Response error;

    public Response getError() {
        return error;
    }

    public void setError(Response error) {
        this.error = error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the concrete class with the data, so CREATOR must read it back
        // with a class loader that can find Response.
        dest.writeParcelable(error, flags);
    }

    public static Parcelable.Creator<BaseResponse> CREATOR = new Parcelable.Creator<BaseResponse>() {
        @Override
        public BaseResponse createFromParcel(Parcel parcel) {
            BaseResponse baseResponse = new BaseResponse();
            Response response = parcel.readParcelable(Response.class.getClassLoader());
            baseResponse.setError(response);
            return baseResponse;
        }

        @Override
        public BaseResponse[] newArray(int size) {
            return new BaseResponse[size];
        }
    };

    @Override
    public String toJson() throws JSONException {
        return null;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }

    @Override
    public BaseResponse jsonFromString(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        return jsonFromJsonObject(jsonObject);
    }

    @Override
    public BaseResponse jsonFromJsonObject(JSONObject jsonObject) throws JSONException {
        // A missing or non-object "error" gives null here, and that null is passed unchanged to
        // Response.jsonFromJsonObject.
        JSONObject errorObj = jsonObject.optJSONObject("error");
        error = new Response();
        error = error.jsonFromJsonObject(errorObj);
        return this;
    }
}

/*
 * Request body that adds a uid, a platform code and token, a timezone, a debug flag and a system
 * string to the JSON that BaseRequest builds. The fields are write-only and are read only when
 * serialising.
 */
package com.synoria.smartbp.request;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPushRequest extends BaseRequest{

    private int uid;

    private int platform;

    private String platformtoken;

    private String timezone;

    private boolean debug;

    private String system;


    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setPlatformtoken(String platformtoken) {
        this.platformtoken = platformtoken;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("uid", uid);
        jsonObject.put("platform", platform);
        // putOpt omits a null string, whereas uid, platform and debug are always sent, as 0 or
        // false when never set.
        jsonObject.putOpt("platformtoken", platformtoken);
        jsonObject.putOpt("timezone", timezone);
        jsonObject.put("debug", debug);
        jsonObject.putOpt("system", system);
        return jsonObject;
    }
}

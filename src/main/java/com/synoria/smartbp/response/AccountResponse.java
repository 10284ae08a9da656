/*
 * Reads a login-style answer: the base response's fields first, then the token, and then, when the
 * answer holds an account object, a fresh Account parsed from it.
 */
package com.synoria.smartbp.response;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountResponse extends BaseResponse{

    private String token;

    private Account account;


    public String getToken() {
        return token;
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public AccountResponse jsonFromJsonObject(JSONObject jsonObject) throws JSONException {
        super.jsonFromJsonObject(jsonObject);
        token = Utils.optString(jsonObject, "token", null);
        JSONObject accountObj = Utils.optJsonObject(jsonObject, "account");
        // Without an account object the field keeps its earlier value, which is null on a new
        // response; when there is one, the fresh Account is replaced by whatever its
        // jsonFromJsonObject returns.
        if (accountObj != null){
            account = new Account();
            account = account.jsonFromJsonObject(accountObj);
        }
        return this;
    }
}

/*
 * Request body that nests an Account's JSON under the key "account" inside the BaseRequest JSON.
 */
package com.synoria.smartbp.request;

import com.synoria.smartbp.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest extends BaseRequest{

    private Account account;


    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        // With no account set, the key is left out entirely.
        if (account != null){
            jsonObject.putOpt("account", account.toJsonObject());
        }
        return jsonObject;
    }
}

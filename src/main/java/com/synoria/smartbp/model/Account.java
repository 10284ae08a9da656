/*
 * Holds a user's profile and converts it to and from an Android Parcel and a JSON object, with the
 * inherited BaseColumns _ID available to subclasses that map table rows. The string constants
 * serve as JSON keys, and Friend reuses them as column names. Friend extends this class and reuses
 * readFromParcel and toJsonObject for the shared fields. Parcel writes and reads must keep the
 * same field order.
 */
package com.synoria.smartbp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.synoria.smartbp.common.IJson;
import com.synoria.smartbp.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Parcelable, IJson, BaseColumns {

    /**
     * Keys shared by the JSON methods here and by Friend.Columns; the "password" key has no
     * constant and is not among those columns.
     */
    public static final String UID = "uid";
    public static final String PHONE = "phone";
    public static final String ATYPE = "atype";
    public static final String NICKNAME = "nickname";
    public static final String REALNAME = "realname";
    public static final String GENDER = "gender";
    public static final String BIRTHDAY = "birthday";
    public static final String PROVINCE = "province";
    public static final String CITY = "city";
    public static final String TALL = "tall";
    public static final String WEIGHT = "weight";

    private int uid;
    private String phone;
    private String password;
    private int atype;
    private String nickname;
    private String realname;
    private int gender;
    private String birthday;
    private String province;
    private String city;
    private int tall;
    private int weight;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getAtype() {
        return atype;
    }

    public void setAtype(int atype) {
        this.atype = atype;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getGender() {
        return gender;
    }

    /**
     * The value is stored only after passing through Utils.getSexFromInt, whereas
     * jsonFromJsonObject assigns the field directly without it.
     */
    public void setGender(int gender) {
        this.gender = Utils.getSexFromInt(gender);
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getTall() {
        return tall;
    }

    public void setTall(int tall) {
        this.tall = tall;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match readFromParcel exactly, because a Parcel is read back by
     * position; Friend appends its own fields after these.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.uid);
        dest.writeString(this.phone);
        dest.writeString(this.password);
        dest.writeInt(this.atype);
        dest.writeString(this.nickname);
        dest.writeString(this.realname);
        dest.writeInt(this.gender);
        dest.writeString(this.birthday);
        dest.writeString(this.province);
        dest.writeString(this.city);
        dest.writeInt(this.tall);
        dest.writeInt(this.weight);
    }

    /**
     * Static and given the target object, so Friend's creator can fill the base fields of a Friend
     * instance. Values go through the setters, so gender passes through Utils.getSexFromInt again
     * when read back.
     */
    public static void readFromParcel(Parcel source, Account account) {

        account.setUid(source.readInt());
        account.setPhone(source.readString());
        account.setPassword(source.readString());
        account.setAtype(source.readInt());
        account.setNickname(source.readString());
        account.setRealname(source.readString());
        account.setGender(source.readInt());
        account.setBirthday(source.readString());
        account.setProvince(source.readString());
        account.setCity(source.readString());
        account.setTall(source.readInt());
        account.setWeight(source.readInt());
    }

    /**
     * Android finds this field by its name when rebuilding an Account from a parcel.
     */
    public static Parcelable.Creator<Account> CREATOR = new Creator<Account>() {

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }

        @Override
        public Account createFromParcel(Parcel source) {
            Account account = new Account();
            Account.readFromParcel(source, account);
            return account;
        }
    };

    @Override
    public String toJson() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * put always writes the int fields, while putOpt skips a null value, so a null phone or name
     * is left out of the JSON rather than written as null.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject account = new JSONObject();
        account.put(UID, this.uid);
        account.putOpt(PHONE, this.phone);
        account.putOpt("password", this.password);
        account.put(ATYPE, this.atype);
        account.putOpt(NICKNAME, this.nickname);
        account.putOpt(REALNAME, this.realname);
        account.put(GENDER, this.gender);
        account.putOpt(BIRTHDAY, this.birthday);
        account.putOpt(PROVINCE, this.province);
        account.putOpt(CITY, this.city);
        account.put(TALL, this.tall);
        account.put(WEIGHT, this.weight);
        return account;
    }

    /**
     * Every field is overwritten: a missing key sets an int field to 0 and a string field to null,
     * so a partial object clears fields rather than keeping their old values. Returns this so
     * calls can be chained, and Friend narrows the return type.
     */
    @Override
    public Account jsonFromJsonObject(JSONObject jsonObject) {
        this.uid = Utils.optInt(jsonObject, UID, 0);
        this.phone = Utils.optString(jsonObject, PHONE, null);
        this.password = Utils.optString(jsonObject, "password", null);
        this.atype = Utils.optInt(jsonObject, ATYPE, 0);
        this.nickname = Utils.optString(jsonObject, NICKNAME, null);
        this.realname = Utils.optString(jsonObject, REALNAME, null);
        this.gender = Utils.optInt(jsonObject, GENDER, 0);
        this.birthday = Utils.optString(jsonObject, BIRTHDAY, null);
        this.province = Utils.optString(jsonObject, PROVINCE, null);
        this.city = Utils.optString(jsonObject, CITY, null);
        this.tall = Utils.optInt(jsonObject, TALL, 0);
        this.weight = Utils.optInt(jsonObject, WEIGHT, 0);
        return this;
    }

    /**
     * Throws JSONException when the text is not a JSON object; otherwise it behaves the same as
     * jsonFromJsonObject.
     */
    @Override
    public Account jsonFromString(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return this.jsonFromJsonObject(jsonObject);
    }
}

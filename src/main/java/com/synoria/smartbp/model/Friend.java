/*
 * Extends Account with the data of a friend entry: a local row id, acc_id, a mark name and two
 * access flags. It appends these to the inherited JSON and Parcel forms, builds itself from a
 * Cursor whose columns are listed in Columns, and can derive a plain Account from its profile
 * data.
 */
package com.synoria.smartbp.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.synoria.smartbp.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend extends Account {

	private long id;
	private int acc_id;
	private String markname;
	private boolean access;
	private boolean acc_access;

	public static final Uri FRIEND = Uri.parse("content://com.synoria.smartbp/friend");

	public static final String ACC_ID = "acc_id";
	public static final String MARKNAME = "markname";
	public static final String ACCESS = "access";
	public static final String ACC_ACCESS = "acc_access";
	/**
	 * Projection of every column that getFriendFromCursor reads, so a cursor passed there must
	 * contain all of them. There is no password column, so friends read from a cursor have a null
	 * password.
	 */
	public static final String Columns[] = { _ID, UID, PHONE, ATYPE,
			MARKNAME, NICKNAME, REALNAME, GENDER, BIRTHDAY, PROVINCE, CITY,
			TALL, WEIGHT, ACC_ID, ACCESS, ACC_ACCESS };

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isAcc_access() {
		return acc_access;
	}

	public void setAcc_access(boolean acc_access) {
		this.acc_access = acc_access;
	}

	public int getAcc_id() {
		return acc_id;
	}

	public void setAcc_id(int acc_id) {
		this.acc_id = acc_id;
	}

	public String getMarkname() {
		return markname;
	}

	public void setMarkname(String markname) {
		this.markname = markname;
	}

	public boolean isAccess() {
		return access;
	}

	public void setAccess(boolean access) {
		this.access = access;
	}

	/**
	 * The row id is left out of the JSON; only the inherited fields plus acc_id, markname and both
	 * flags are written, and putOpt omits a null markname.
	 */
	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject friend = super.toJsonObject();
		friend.put(ACC_ID, this.acc_id);
		friend.putOpt(MARKNAME, this.markname);
		friend.put(ACCESS, this.access);
		friend.put(ACC_ACCESS, this.acc_access);
		return friend;
	}

	/**
	 * Account fills the base fields first, then the extras are read; missing keys reset them to 0,
	 * null or false.
	 */
	@Override
	public Friend jsonFromJsonObject(JSONObject jsonObject) {
		super.jsonFromJsonObject(jsonObject);
		this.acc_id = Utils.optInt(jsonObject, ACC_ID, 0);
		this.markname = Utils.optString(jsonObject, MARKNAME, null);
		this.access = jsonObject.optBoolean(ACCESS, false);
		this.acc_access = jsonObject.optBoolean(ACC_ACCESS, false);
		return this;
	}

	/**
	 * The extras are appended after the Account fields in the order acc_id, markname, then both
	 * flags, and the creator below must read them in that order. The row id is not parcelled, so
	 * it is 0 after unparcelling.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.acc_id);
		dest.writeString(this.markname);
		dest.writeBooleanArray(new boolean[] { this.access, this.acc_access });
	}

	public static Parcelable.Creator<Friend> CREATOR = new Creator<Friend>() {

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];
		}

		@Override
		public Friend createFromParcel(Parcel source) {
			Friend friend = new Friend();
			Account.readFromParcel(source, friend);
			friend.setAcc_id(source.readInt());
			friend.setMarkname(source.readString());
			// The array length must equal the written length of 2, because readBooleanArray throws
			// when the sizes differ.
			boolean[] values = new boolean[2];
			source.readBooleanArray(values);
			friend.setAccess(values[0]);
			friend.setAcc_access(values[1]);
			return friend;
		}
	};

	/**
	 * The copy's uid comes from acc_id, not from this friend's uid: a Friend with uid 3 and acc_id
	 * 7 yields an Account with uid 7. Gender passes through setGender, and so through
	 * Utils.getSexFromInt, again.
	 */
	public final Account cloneAccount() {
		Account account = new Account();
		account.setUid(this.getAcc_id());
		account.setPhone(this.getPhone());
		account.setPassword(this.getPassword());
		account.setAtype(this.getAtype());
		account.setNickname(this.getNickname());
		account.setRealname(this.getRealname());
		account.setGender(this.getGender());
		account.setBirthday(this.getBirthday());
		account.setProvince(this.getProvince());
		account.setCity(this.getCity());
		account.setTall(this.getTall());
		account.setWeight(this.getWeight());
		return account;
	}

	/**
	 * Reads the row at the cursor's current position. Every name in Columns must be present,
	 * because getColumnIndex returns -1 for a missing column. The access flags are stored as
	 * integers and only 1 counts as true, so 2 or -1 read as false.
	 */
	public static Friend getFriendFromCursor(Cursor c) {
		Friend friend = new Friend();
		friend.setId(c.getLong(c.getColumnIndex(_ID)));
		friend.setUid(c.getInt(c.getColumnIndex(UID)));
		friend.setAcc_id(c.getInt(c.getColumnIndex(ACC_ID)));
		friend.setPhone(c.getString(c.getColumnIndex(PHONE)));
		friend.setAtype(c.getInt(c.getColumnIndex(ATYPE)));
		friend.setNickname(c.getString(c.getColumnIndex(NICKNAME)));
		friend.setRealname(c.getString(c.getColumnIndex(REALNAME)));
		friend.setGender(c.getInt(c.getColumnIndex(GENDER)));
		friend.setBirthday(c.getString(c.getColumnIndex(BIRTHDAY)));
		friend.setProvince(c.getString(c.getColumnIndex(PROVINCE)));
		friend.setCity(c.getString(c.getColumnIndex(CITY)));
		friend.setTall(c.getInt(c.getColumnIndex(TALL)));
		friend.setWeight(c.getInt(c.getColumnIndex(WEIGHT)));
		friend.setMarkname(c.getString(c.getColumnIndex(MARKNAME)));
		friend.setAccess(c.getInt(c.getColumnIndex(ACCESS)) == 1);
		friend.setAcc_access(c.getInt(c.getColumnIndex(ACC_ACCESS)) == 1);
		return friend;
	}
}

/*
 * Holds one log entry (three ids, a type code, content and two time strings) and moves it between
 * three forms. JSON goes through toJsonObject and jsonFromJsonObject, an Android Parcel through
 * writeToParcel and CREATOR, and a content provider through the LOG URI and the Columns
 * projection. Each write and read pair must use the same keys or field order.
 */
package com.synoria.smartbp.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.synoria.smartbp.common.IJson;
import com.synoria.smartbp.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Log implements BaseColumns, IJson, Parcelable{
	
	public static final String LID="lid";
	public static final String UID="uid";
	public static final String FID="fid";
	public static final String CONTENT="content";
	public static final String LTYPE="ltype";
	public static final String LTIME="ltime";
	public static final String LREADTIME="lreadtime";
	/**
	 * Type codes for ltype: a friend request is stored as two codes, one for the sending side and
	 * one for the receiving side, alongside a reply code and a system notice code.
	 */
	public static final int FRIEND_REQUEST_MASTER=1;//好友申请 主发码
	public static final int FRIEND_REQUEST_SLAVER=2;//好友申请 被申请码
	public static final int FRIEND_RESPONSE=3;//申请回复
	public static final int SYSTEM_NOTICE=4;//系统通知
	
	public static final Uri LOG= Uri.parse("content://com.synoria.smartbp/log");
	/**
	 * Projection in the order _ID, lid, fid, uid, ltype, content, ltime, lreadtime; this order is
	 * separate from the field order used in the Parcel.
	 */
	public static final String[] Columns= new String[]{_ID,
		LID,
		FID,
		UID,
		LTYPE,
		CONTENT,
		LTIME,
		LREADTIME
	};
	
	private int lid;
	private int uid;
	private int fid;
	private String content;
	private int ltype;
	private String ltime;
	private String lreadTime;
	
	public int getLid() {
		return lid;
	}
	public void setLid(int lid) {
		this.lid = lid;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public int getFid() {
		return fid;
	}
	public void setFid(int fid) {
		this.fid = fid;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getLtype() {
		return ltype;
	}
	public void setLtype(int ltype) {
		this.ltype = ltype;
	}
	public String getLtime() {
		return ltime;
	}
	public void setLtime(String ltime) {
		this.ltime = ltime;
	}
	public String getLreadTime() {
		return lreadTime;
	}
	public void setLreadTime(String lreadTime) {
		this.lreadTime = lreadTime;
	}
	@Override
	public String toJson() throws JSONException {
		return toJsonObject().toString();
	}
	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json=new JSONObject();
		json.put(LID, lid);
		json.put(UID, uid);
		json.put(FID, fid);
		// putOpt skips a null value, so a null content or time string leaves its key out of the
		// JSON rather than writing null.
		json.putOpt(CONTENT, content);
		json.put(LTYPE, ltype);
		json.putOpt(LTIME, ltime);
		// The read time is written under the camel-case key lreadTime, not the LREADTIME column
		// name, and jsonFromJsonObject reads that same key back.
		json.putOpt("lreadTime", lreadTime);
		return json;
	}
	@Override
	public Log jsonFromString(String json) throws JSONException {
		return jsonFromJsonObject(new JSONObject(json));
	}
	@Override
	public Log jsonFromJsonObject(JSONObject json) throws JSONException {
		lid=Utils.optInt(json,LID, 0);
		uid=Utils.optInt(json,UID, 0);
		fid=Utils.optInt(json,FID, 0);
		content=Utils.optString(json,CONTENT, "");
		ltype=Utils.optInt(json,LTYPE, 0);
		ltime=Utils.optString(json,LTIME, "");
		lreadTime=Utils.optString(json,"lreadTime", "");		
		return this;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR.createFromParcel must read the fields in exactly this order, since a Parcel
		// carries no field names.
		dest.writeInt(lid);
		dest.writeInt(uid);
		dest.writeInt(fid);
		dest.writeString(content);
		dest.writeInt(ltype);
		dest.writeString(ltime);
		dest.writeString(lreadTime);
	}
	
	public static final Parcelable.Creator<Log> CREATOR = new Parcelable.Creator<Log>() {
        public Log createFromParcel(Parcel in) {
            Log log = new Log();
            log.lid=in.readInt();
            log.uid=in.readInt();
            log.fid=in.readInt();
            log.content=in.readString();
            log.ltype=in.readInt();
            log.ltime=in.readString();
            log.lreadTime=in.readString();
            return log;
        }
        
        public Log[] newArray(int size) {
            return new Log[size];
        }
    };
}

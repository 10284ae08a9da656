/*
 * Plain mutable holder for a device's push-registration data, with getters and setters and no
 * behaviour beyond them; nothing here validates or serializes the values.
 */
package com.synoria.smartbp.model;

import java.util.Date;

public class AccountPush {

	private int uid;
	private String devicetoken;
	private boolean isDebug;
	private String system;
	private String timezone;
	private int platform;
	private String plattoken;
	private Date last;
	private boolean isdeleted;
	private int pid;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getDevicetoken() {
		return devicetoken;
	}

	public void setDevicetoken(String devicetoken) {
		this.devicetoken = devicetoken;
	}

	/**
	 * Always returns the constant 2; no field or setter stands behind it.
	 */
	public int getDevicetype() {
		return 2;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public String getPlattoken() {
		return plattoken;
	}

	public void setPlattoken(String plattoken) {
		this.plattoken = plattoken;
	}

	/**
	 * Returns the stored Date instance itself, so a caller that changes it also changes this
	 * object; setLast likewise keeps the caller's instance rather than a copy.
	 */
	public Date getLast() {
		return last;
	}

	public void setLast(Date last) {
		this.last = last;
	}

	public boolean isIsdeleted() {
		return isdeleted;
	}

	public void setIsdeleted(boolean isdeleted) {
		this.isdeleted = isdeleted;
	}

}

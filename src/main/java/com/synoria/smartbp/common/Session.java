/*
 * Holds the signed-in user's session: a login flag, a token, an Account, and two unread flags (new
 * messages and new friends). The first getInstance call loads these values from a private
 * SharedPreferences file. The two unread setters write to that file at once and broadcast a
 * change. setLogin, setToken and setAccount change only the in-memory values until Commit writes
 * them out. Commit treats a null or unserializable account as a logout.
 */
package com.synoria.smartbp.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.synoria.smartbp.model.Account;

import org.json.JSONException;

public final class Session {

	private static volatile Session instance;
	/**
	 * Name of the preference file that the constructor, both unread setters and Commit all read
	 * and write.
	 */
	private final static String prefileName = "smartBp";
	private static final String IS_LOGIN_KEY = "IS_LOGIN_KEY";
	private static final String ACCOUNT_INFO_KEY = "ACCOUNT_INFO_KEY";
	private static final String TOKEN_KEY = "TOKEN_KEY";
	private static final String HAS_NEW_MSG = "HAS_NEW_MSG";
	private static final String HAS_NEW_FRIENDS = "HAS_NEW_FRIENDS";
	public static final String LOGIN_CATEGORY = "LOGIN_CATEGORY";
	public static final String FRIENDS_RELATED_CHANGED = "com.synoria.smartbp.MSG_CHANGED";
	public static final String LOGIN_STATUS_CHANGED = "LOGIN_STATUS_CHANGED";
	/**
	 * Set to the application context, so this process-long singleton keeps no reference to an
	 * activity.
	 */
	private Context context;

	private boolean login;
	private String token;
	private Account account;
	private boolean hasNewMsg;
	private boolean hasNewFriends;

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * 是否处于登录状态，仅表明是否已登录，不能用来判断token是否有效
	 */
	public boolean isLogin() {
		return login;
	}

	/**
	 * 设置是否处于登录状态，并产生通知
	 */
	public void setLogin(boolean login) {

		// Broadcasts only when the value really changes, so setting the same value twice sends one
		// notice at most. The new value is not saved until Commit runs.
		if (this.login != login) {
			this.login = login;
			context.sendBroadcast(new Intent()
					.addCategory(LOGIN_CATEGORY)
					.setAction(LOGIN_STATUS_CHANGED));
		}
	}

	/**
	 * 是否有未读消息
	 */
	public boolean isHasNewMsg() {
		return hasNewMsg;
	}

	/**
	 * 是否有未读消息
	 */
	public void setHasNewMsg(boolean hasNewMsg) {
		this.hasNewMsg = hasNewMsg;
		// Saved with a synchronous commit() at once. Login, token and account are different: they
		// are saved only by Commit.
		final SharedPreferences pref = context.getSharedPreferences(prefileName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(HAS_NEW_MSG, this.hasNewMsg);
		edit.commit();
		// The new-friends setter sends this same action too, so receivers must read both getters
		// to learn which flag changed. It is sent even when the value did not change.
		context.sendBroadcast(new Intent().setAction(FRIENDS_RELATED_CHANGED));


	}

	public boolean isHasNewFriends() {
		return hasNewFriends;
	}

	public void setHasNewFriends(boolean hasNewFriends) {
		this.hasNewFriends = hasNewFriends;
		final SharedPreferences pref = context.getSharedPreferences(prefileName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(HAS_NEW_FRIENDS, this.hasNewFriends);
		edit.commit();
		context.sendBroadcast(new Intent().setAction(FRIENDS_RELATED_CHANGED));
	}

	public String getToken() {
		return token;
	}

	/**
	 * Kept only in memory until Commit stores it under TOKEN_KEY.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	private Session(Context context) {
		this.context = context.getApplicationContext();
		String AccountInfo;
		SharedPreferences pref = this.context.getSharedPreferences(prefileName,Context.MODE_PRIVATE);
		login = pref.getBoolean(IS_LOGIN_KEY, false);
		token = pref.getString(TOKEN_KEY, null);
		AccountInfo = pref.getString(ACCOUNT_INFO_KEY, null);

		// If the stored account JSON is missing or empty, account stays null but login and token
		// keep their stored values.
		if (!Utils.isNullOrEmppty(AccountInfo)) {
			Account account = new Account();
			try {
				// If parsing fails, account stays null and login and token are reset, so the
				// session never claims a login with no account. The stored values stay as they are
				// until the next Commit.
				this.account = account.jsonFromString(AccountInfo);
			} catch (JSONException e) {
				Log.e(this.getClass().getName(), e.getMessage(), e);
				login = false;
				token = null;
			}
		}

		hasNewMsg = pref.getBoolean(HAS_NEW_MSG, false);
		hasNewFriends = pref.getBoolean(HAS_NEW_FRIENDS, false);
	}

	public static Session getInstance(Context context) {

		// Double-checked creation. The volatile field lets later calls skip the lock. Only the
		// context from the first call is used.
		if (instance == null) {
			synchronized (context.getApplicationContext()) {
				if (instance == null) {
					instance = new Session(context);
				}
			}
		}

		return instance;
	}

	/**
	 * 提交账号信息
	 */
	public synchronized void Commit() {
	    SharedPreferences pref = context.getSharedPreferences(prefileName,Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();

		String AccountInfo;
		// A null account counts as a logout. It clears the stored JSON, sets login to false
		// (broadcasting if it was true) and clears the token.
		if (account == null) {
			edit.putString(ACCOUNT_INFO_KEY, null);
			this.setLogin(false);
			this.setToken(null);

		} else {
			try {
				AccountInfo = account.toJson();
				edit.putString(ACCOUNT_INFO_KEY, AccountInfo);
			} catch (JSONException e) {
				Log.e(this.getClass().getName(), e.getMessage(), e);
				edit.putString(ACCOUNT_INFO_KEY, null);
				this.setLogin(false);
				this.setToken(null);
			}
		}
		// Written after the branch above, so a login or token reset there is what gets saved.
		edit.putBoolean(IS_LOGIN_KEY, login);
		edit.putString(TOKEN_KEY, token);
		edit.commit();
	}

	/**
	 * 获取当前用户id
	 */
	public final int getUid() {
		// Returns 0 when no account is loaded.
		return account == null ? 0 : account.getUid();
	}
}

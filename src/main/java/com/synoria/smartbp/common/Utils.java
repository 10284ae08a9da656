/*
 * Static helpers shared across the app: null-tolerant reads from JSONObject, connectivity and
 * package-version lookups, input checks for phone and password, an MD5 hex digest, and the
 * single-byte XOR used to encode and decode datagrams. None of them keep state apart from the
 * XOR_KEY constant.
 */
package com.synoria.smartbp.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

public class Utils {

	/**
	 * The one-byte XOR key of the server and device messages ('Z').
	 */
	public static final int XOR_KEY = 0x5A;

	public static boolean isNullOrEmppty(String str) {
		return str == null || str.length() == 0;
	}

	public static String optString(JSONObject jsonObject, String key, String defaultValue) {
		// isNull is true both for an absent key and for an explicit JSON null, so either case
		// returns defaultValue, as does a null object.
		if (jsonObject == null || jsonObject.isNull(key)) {
			return defaultValue;
		}
		return jsonObject.optString(key, defaultValue);
	}

	public static int optInt(JSONObject jsonObject, String key, int defaultValue) {
		if (jsonObject == null || jsonObject.isNull(key)) {
			return defaultValue;
		}
		return jsonObject.optInt(key, defaultValue);
	}

	public static JSONObject optJsonObject(JSONObject jsonObject, String key) {
		return jsonObject == null ? null : jsonObject.optJSONObject(key);
	}

	public static boolean isInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no connectivity service and having no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getAppVersionNum(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * 0 unknown, 1 man, 2 woman (the position in R.array.gender_array); anything else gives 0.
	 */
	public static int getSexFromInt(int sex) {
		return (sex == 1 || sex == 2) ? sex : 0;
	}

	/**
	 * A mainland mobile number: "+86" then 11 digits starting with 1.
	 */
	public static boolean validMobilePhone(String phone) {
		return phone != null && phone.matches("\\+861\\d{10}");
	}

	/**
	 * 6 to 16 characters, no spaces.
	 */
	public static boolean validPassword(String password) {
		return password != null && password.matches("\\S{6,16}");
	}

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// BigInteger(1, ...) reads the digest as a positive number and %032x pads it with
			// leading zeros. A digest that starts with byte 0x0f therefore gives "0f...", and the
			// result is always 32 lowercase hex characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Works in place. XOR is its own inverse, so a second call on the same buffer restores the
	 * original bytes.
	 */
	public static void encryptBufXor(byte[] buf) {
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) (buf[i] ^ XOR_KEY);
		}
	}

	public static int encryptBufXor(int b) {
		// The mask keeps the result in 0..255. For example, b = -1 gives 0xA5 = 165 rather than a
		// negative int.
		return (b ^ XOR_KEY) & 0xFF;
	}
}

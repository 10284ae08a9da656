/*
 * Static shortcuts that open the main screen or the login screen from any activity; neither call
 * finishes the calling activity.
 */
package com.synoria.smartbp;

import android.app.Activity;
import android.content.Intent;

public class ActivityHelper {

	public static void StartMainActivity(Activity activity) {
		activity.startActivity(new Intent().setClassName(activity
				.getApplicationContext(), MainActivity.class.getName()));
	}

	public static void StartAccountLoginActivity(Activity activity) {
		activity.startActivity(new Intent().setClass(activity,
				AccountActivity.class));
	}

}

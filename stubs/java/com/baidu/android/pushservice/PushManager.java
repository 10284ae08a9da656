// Stand-in for Baidu push's PushManager: binds locally and answers by broadcast, no network.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

public class PushManager {
    /** Bind result; extras EXTRA_ERROR_CODE, EXTRA_APP_ID, EXTRA_USER_ID, EXTRA_CHANNEL_ID, EXTRA_REQUEST_ID. */
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    /** A pushed message; extras EXTRA_MESSAGE, EXTRA_CUSTOM_CONTENT. */
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    /**
     * Unlike the real SDK, loginType and apiKey are ignored and the bind always reports error code
     * 0, with random ids kept in the baidu_push_stub preferences.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences sp = context.getSharedPreferences("baidu_push_stub", Context.MODE_PRIVATE);
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(EXTRA_ERROR_CODE, 0)
                .putExtra(EXTRA_APP_ID, id(sp, EXTRA_APP_ID))
                .putExtra(EXTRA_USER_ID, id(sp, EXTRA_USER_ID))
                .putExtra(EXTRA_CHANNEL_ID, id(sp, EXTRA_CHANNEL_ID))
                .putExtra(EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
        context.sendBroadcast(intent);
    }

    private static String id(SharedPreferences sp, String key) {
        String v = sp.getString(key, null);
        if (v == null) {
            v = String.valueOf(new Random().nextLong() & Long.MAX_VALUE);
            sp.edit().putString(key, v).commit();
        }
        return v;
    }
}

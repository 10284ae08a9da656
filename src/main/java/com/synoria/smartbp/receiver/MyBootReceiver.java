/*
 * On any broadcast it receives, with no check of the action, it re-arms the logged-in user's
 * enabled reminder alarms, or cancels them when no one is logged in.
 */
package com.synoria.smartbp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synoria.smartbp.common.Session;

public class MyBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Session.getInstance(context).isLogin()){
			MyReminderReceiver.startAllReminder(context);
		}else{
			MyReminderReceiver.stopAllReminder(context);
		}

	}

}

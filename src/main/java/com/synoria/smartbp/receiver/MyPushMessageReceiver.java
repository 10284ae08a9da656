/*
 * Handles callbacks from the Baidu Frontia push service. A successful bind stores the channel and
 * user ids in BaiduPushSession. Each pushed message becomes a system notification that opens
 * MainActivity and raises the session's new-message flag. The tag, click and unbind callbacks are
 * left empty.
 */
package com.synoria.smartbp.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.synoria.smartbp.MainActivity;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.BaiduPushSession;
import com.synoria.smartbp.common.Session;

import java.util.List;

public class MyPushMessageReceiver extends FrontiaPushMessageReceiver{
	/**
	 * A fixed notification id means each new push message replaces the one still shown instead of
	 * stacking beside it.
	 */
	int notificationID = 409;

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId) {
		
		// Only a bind with error code 0 is handled; any other code is ignored without logging.
		if(errorCode==0){
			try{
				// Set when the stored channel id or user id differs from the new one; a change
				// resets the stored registered account id to an empty string before the commit.
				boolean isChange=false;
				if(!BaiduPushSession.getInstance(context).getChannelId().equals(channelId)){
					isChange=true;
					BaiduPushSession.getInstance(context).setChannelId(channelId);
				}
				if(!BaiduPushSession.getInstance(context).getUserId().equals(userId)){
					isChange=true;
					BaiduPushSession.getInstance(context).setUserId(userId);
				}
				if(isChange)
				{
					BaiduPushSession.getInstance(context).setRegisterAccountId("");
				}
				
				// Commit comes after every setter and the reset, so checkWhetherRegister runs
				// against the session holding the new channel id, user id and account id.
				BaiduPushSession.getInstance(context).Commit();
				
				BaiduPushSession.getInstance(context).checkWhetherRegister();
			}catch(Exception ex){
				Log.d(getClass().getName(), ex.getMessage(),ex);
			}
		}
	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
		
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		
		Intent mainIntent = new Intent().setClass(context, MainActivity.class);  
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Auto-cancel removes the notification once it is tapped. The PendingIntent uses request
        // code 0 and no flags, so every message reuses the same intent to MainActivity.
        mBuilder.setContentTitle(context.getString(R.string.app_name))  
                .setContentText(message)      
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)//铃声+振动
                .setWhen(System.currentTimeMillis())  
                .setSmallIcon(R.drawable.ic_launcher)  
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, 0));  
       
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);  
       
        mNotifyMgr.notify(notificationID, mBuilder.build());
        
        Session.getInstance(context).setHasNewMsg(true);
	}

	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
		
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		
	}

}

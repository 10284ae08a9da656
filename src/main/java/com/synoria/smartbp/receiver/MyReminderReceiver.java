/*
 * Schedules and fires reminder notifications through AlarmManager. setReminder asks nextDate for
 * the next weekday and time a reminder should fire, then sets a wakeup alarm whose broadcast
 * carries the reminder's provider URI. onReceive reads that row, posts a notification and calls
 * setReminder again, so repeating reminders keep rescheduling themselves. startAllReminder and
 * stopAllReminder walk the user's enabled reminders on a background thread to set or cancel every
 * alarm. CancelReminder rebuilds the same intent so the alarm can be matched.
 */
package com.synoria.smartbp.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.synoria.smartbp.MainActivity;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.content.Reminder;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyReminderReceiver extends BroadcastReceiver {

	public final static String ACTION="com.synoria.smartbp.REMINDER";
	public final static String CATEGORY="com.synoria.smartbp.CATEGORY";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The URI in the intent data points at one reminder row. An empty result posts nothing and
		// schedules nothing, which ends that reminder's chain of alarms.
		if(ACTION.equals(intent.getAction())){
			Uri uri = intent.getData();
			Cursor c = null;
			try
			{
				c = context.getContentResolver().query(uri, null, null,
						null, null);
				if (c.getCount() > 0)
				{
					c.moveToFirst();
					String tag = c.getString(c.getColumnIndex("tag"));
					String reminderTime = c.getString(c.getColumnIndex("time"));
					// The time column is parsed with the default locale's short time format, so
					// only its hour and minute are used. A parse failure jumps to the catch, and
					// no next alarm is set.
					Date reminderDate = DateFormat.getTimeInstance(DateFormat.SHORT).parse(reminderTime);
					
					Intent mainIntent = new Intent().setClass(context, MainActivity.class);  
			        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			        mBuilder.setContentTitle(context.getString(R.string.app_name))  
			                .setContentText(tag)      
			                .setAutoCancel(true)
			                .setDefaults(Notification.DEFAULT_ALL)//铃声+振动
			                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			                .setWhen(System.currentTimeMillis())  
			                .setSmallIcon(R.drawable.ic_launcher)  
			                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
			                .setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, 0)); 
			        
			        long reminderID= c.getLong(c.getColumnIndex("_id"));
			        String repeated=c.getString(c.getColumnIndex("REPEATED"));
			         
			        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);  
			        // The reminder id doubles as the notification id, so each reminder keeps its
			        // own notification slot and a repeat replaces the earlier one. The id is cast
			        // to int.
			        mNotifyMgr.notify((int)reminderID, mBuilder.build());
			        
			        // schedule the next occurrence, starting one minute from now
			        Calendar newDate = Calendar.getInstance();
			        // Starting one minute later keeps nextDate from picking the time that just
			        // fired. For an 08:00 reminder fired at 08:00 the base is 08:01, so today's
			        // 08:00 no longer counts and the next selected day is chosen.
			        newDate.setTime(new Date());
			        newDate.add(Calendar.MINUTE,1);
			        
			        setReminder(context, reminderID, newDate.getTime(), reminderDate, repeated);
				}
			}catch(Exception e){
				Log.e(getClass().getName(), e.getMessage(),e);
			}
			finally
			{
				if (c != null && !c.isClosed())
				{
					c.close();
				}
			}
		}
		
	}
	
	/**
	 * Builds an intent matching setReminder's in action, category, component and data URI, with
	 * the same request code 0. getBroadcast therefore returns the same PendingIntent, and cancel
	 * removes that reminder's alarm.
	 */
	public static void CancelReminder(Context context,long id){
		Intent intent = new Intent(context, MyReminderReceiver.class);
		intent.addCategory(CATEGORY);
		intent.setAction(ACTION);
		Uri toAlarm = ContentUris.withAppendedId(Reminder.REMINDER, id);
		intent.setData(toAlarm);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		am.cancel(pi);
	}
	
	public static void setReminder(Context context,long id,Date fireDate,Date reminderDate,String repeat){
		Intent intent = new Intent(context, MyReminderReceiver.class);
		intent.addCategory(CATEGORY);
		intent.setAction(ACTION);
		Uri toAlarm = ContentUris.withAppendedId(Reminder.REMINDER, id);
		intent.setData(toAlarm);
		Date next=nextDate(context, fireDate, reminderDate, repeat);
		// No alarm is set when nextDate returns null or a time not after now. The data URI makes
		// each reminder's PendingIntent distinct, so setting a reminder again replaces only its
		// own earlier alarm.
		if(next!=null && next.getTime()>new Date().getTime()){
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
			AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, next.getTime(), pi);
		}		
	}
	
	/**
	 * Returns today at the reminder time if today is selected and that time is still ahead of
	 * fireDate. Failing that, it returns the next selected day this week, else the earliest
	 * selected day next week. With no selected day, it is a one-time reminder for today, or null
	 * if the time has passed.
	 */
	public static Date nextDate(Context context,Date fireDate, Date reminderDate, String repeat)
	{
		Calendar fireCalendar = Calendar.getInstance();
		fireCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
		fireCalendar.setTime(fireDate);
		// Weekday as 0 to 6 with Sunday as 0. It is compared with indexes into the week string
		// array, so that array's order is taken as the weekday order.
		int nowweek = fireCalendar.get(Calendar.DAY_OF_WEEK)-1;
		String[] weekRept = context.getResources().getStringArray(R.array.week);
		Date next = null;
		
		int minafter = -1;
		int min = -1;
		boolean nowin = false;
		for(int i = 0; i< weekRept.length; i++)
		{
			// A day counts as selected when its name occurs anywhere in the repeat string, as a
			// substring match.
			if(repeat.contains(weekRept[i]))
			{
				// The loop stops at the first selected day after today. min only records a
				// selected day up to today, since reaching a later day breaks out before min is
				// set.
				if(i>nowweek)
				{
					minafter = i;
					break;
				}else if(i == nowweek)
				{
					nowin = true;
				}
				if(min == -1)
				{
					min = i;
				}
			}
		}
		
		Calendar reminderCalendar = Calendar.getInstance();
		reminderCalendar.setTime(reminderDate);
		
		if(nowin && (reminderCalendar.get(Calendar.HOUR_OF_DAY) > fireCalendar.get(Calendar.HOUR_OF_DAY) || (reminderCalendar.get(Calendar.HOUR_OF_DAY) == fireCalendar.get(Calendar.HOUR_OF_DAY) && reminderCalendar.get(Calendar.MINUTE) > fireCalendar.get(Calendar.MINUTE))))
		{
			fireCalendar.set(Calendar.HOUR_OF_DAY, reminderCalendar.get(Calendar.HOUR_OF_DAY));
			fireCalendar.set(Calendar.MINUTE, reminderCalendar.get(Calendar.MINUTE));
			fireCalendar.set(Calendar.SECOND, 0);
			next = fireCalendar.getTime();
		}else if(minafter != -1)
		{
			// With fireDate a Wednesday at 09:30 and Monday and Friday selected for 08:00,
			// minafter is 5 and plus is 5 - 3 = 2, giving Friday 08:00.
			int plus = minafter - nowweek;
			fireCalendar.add(Calendar.DATE, plus);
			fireCalendar.set(Calendar.HOUR_OF_DAY, reminderCalendar.get(Calendar.HOUR_OF_DAY));
			fireCalendar.set(Calendar.MINUTE, reminderCalendar.get(Calendar.MINUTE));
			fireCalendar.set(Calendar.SECOND, 0);
			next = fireCalendar.getTime();
		}else if(min != -1)
		{
			// Wraps to next week: on Wednesday (3) with only Monday (1) selected, plus is 1 - 3 +
			// 7 = 5, giving next Monday. If today is the only selected day and its time has
			// passed, plus is 7.
			int plus = min - nowweek + 7;
			fireCalendar.add(Calendar.DATE, plus);
			fireCalendar.set(Calendar.HOUR_OF_DAY, reminderCalendar.get(Calendar.HOUR_OF_DAY));
			fireCalendar.set(Calendar.MINUTE, reminderCalendar.get(Calendar.MINUTE));
			fireCalendar.set(Calendar.SECOND, 0);
			next = fireCalendar.getTime();
		}else if(reminderCalendar.get(Calendar.HOUR_OF_DAY) > fireCalendar.get(Calendar.HOUR_OF_DAY) || (reminderCalendar.get(Calendar.HOUR_OF_DAY) == fireCalendar.get(Calendar.HOUR_OF_DAY) && reminderCalendar.get(Calendar.MINUTE) > fireCalendar.get(Calendar.MINUTE)))
		{
			fireCalendar.set(Calendar.HOUR_OF_DAY, reminderCalendar.get(Calendar.HOUR_OF_DAY));
			fireCalendar.set(Calendar.MINUTE, reminderCalendar.get(Calendar.MINUTE));
			fireCalendar.set(Calendar.SECOND, 0);
			next = fireCalendar.getTime();
		}
		return next;
	}
	
	public static void startAllReminder(final Context context){
		// Nothing happens unless someone is logged in. The uid is read on the calling thread, and
		// only the query and scheduling run on the new thread.
		if(Session.getInstance(context).isLogin()){
			final int uid=Session.getInstance(context).getAccount().getUid();
			new Thread(new Runnable(){
				@Override
				public void run() {
					Cursor c = null;
					try
					{
						c = context.getContentResolver().query(Reminder.REMINDER, null, "uid=?",
								new String[] { Integer.toString(uid) }, null);
						if (c.getCount() > 0)
						{
							c.moveToFirst();
							do{
								// Each row has its own try, so a row that fails to parse is logged
								// and the remaining rows are still scheduled.
								try{
									boolean isEnabled=(c.getInt(c.getColumnIndex("enable"))>0);
									if(isEnabled){
										String reminderTime = c.getString(c.getColumnIndex("time"));
										Date reminderDate=DateFormat.getTimeInstance(DateFormat.SHORT).parse(reminderTime);
										long reminderID= c.getLong(c.getColumnIndex("_id"));
								        String repeated=c.getString(c.getColumnIndex("REPEATED"));    
								        // Scheduling from the current time lets a reminder still
								        // fire later today if its time has not yet passed.
								        setReminder(context, reminderID, new Date(), reminderDate, repeated);
									}
								}catch(Exception e){
									Log.e(getClass().getName(), e.getMessage(),e);
								}
								
							}while(c.moveToNext());
						}
					}catch (Exception e)
					{
						Log.e(getClass().getName(), e.getMessage(),e);
					}
					finally
					{
						if (c != null && !c.isClosed())
						{
							c.close();
							c = null;
						}
					}
				}
				
			}).start();
		}
	}
	
	public static void stopAllReminder(final Context context){
		// Unlike startAllReminder, no login check is made before reading the account uid.
		final int uid=Session.getInstance(context).getAccount().getUid();
		new Thread(new Runnable(){
			@Override
			public void run() {
				Cursor c = null;
				try
				{
					c = context.getContentResolver().query(Reminder.REMINDER, null, "uid=?",
							new String[] { Integer.toString(uid) }, null);
					if (c.getCount() > 0)
					{
						c.moveToFirst();
						do{
							try{
								// Only rows marked enabled are cancelled; a disabled row's alarm
								// is left as it is.
								boolean isEnabled=(c.getInt(c.getColumnIndex("enable"))>0);
								if(isEnabled){
									long reminderID= c.getLong(c.getColumnIndex("_id"));
									CancelReminder(context, reminderID);	
								}
							}catch(Exception e){
								Log.e(getClass().getName(), e.getMessage(),e);
							}
							
						}while(c.moveToNext());
					}
				}catch (Exception e)
				{
					Log.e(getClass().getName(), e.getMessage(),e);
				}
				finally
				{
					if (c != null && !c.isClosed())
					{
						c.close();
						c = null;
					}
				}
			}
			
		}).start();
	}
	
	
}

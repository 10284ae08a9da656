/*
 * Decides when to ask the user to update the app, as a process-wide singleton. init loads the
 * newest and minimum version, the two messages and two timestamps from the "AppUpdateInfo"
 * preferences. onResume keeps the activity and, once per update interval and only with internet,
 * starts AsyncDownloadTask to fetch a JSON description; commit merges and saves the result and
 * then calls checkIfNeedPop. Otherwise onResume calls checkIfNeedPop directly on the stored
 * values. checkIfNeedPop shows a forced dialog when the app is below the minimum version, or else
 * a suggestion dialog when it is below the newest version and the check interval has passed. Each
 * onResume must be paired with onPause, which cancels the download, dismisses the dialog and drops
 * the activity.
 */
package com.synoria.smartbp.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.synoria.smartbp.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AppUpdateInfo {
	/**
	 * Preference keys; init reads them, commit and commitLastPop write them.
	 */
	static final String 
	NEWESTVERSION_KEY = "NewestVersionInService",
	MINVERSION_KEY = "MinVersionInService",
	SUGGESTMESSAGE_KEY = "SuggestMessageInService",
	FORCEMESSAGE_KEY = "ForceMessageInService",
	LASTUPDATEDTIMESPAN_KEY = "LastUpdatedAppInfoFileTimespan",
	LASTPOPTIMESPAN_KEY = "LastSuggestMessagePopUpTimespan";
	
	/**
	 * Expected JSON has objects "currentVersion" and "minimumVersion", each holding
	 * "versionNumber" and "message".
	 */
	final static String updateUrl = "http://update.example/app/smartbp_android.txt";

	public static final String TAG = AppUpdateInfo.class.getName();
	/**
	 * Selects the short intervals at the next onResume and logs the downloaded text.
	 */
	public static boolean isTest = false;

	/**
	 * 86400000 ms is 24 hours, both between downloads and between suggestion prompts.
	 */
	private final static long UPDATE_INTERVAL = 86400000L, CHECK_INTERVAL = 86400000L;
	/**
	 * 20 seconds between downloads and 10 seconds between prompts in test mode.
	 */
	private static final long TEST_UPDATE_INTERVAL = 20000L, TEST_CHECK_INTERVAL = 10000L; 

	/**
	 * Versions are kept as decimal strings and parsed with Integer.valueOf whenever they are
	 * compared.
	 */
	private String 
	newestVersion,
	minVersion,
	suggestMessage,
	forceMessage,
	currentVersion;

	/**
	 * The two intervals are zero until onResume sets them.
	 */
	private long 
	lastUpdatedTimespan, 
	lastPopTimespan,
	update_interval,
	check_interval;

	private Context applicationContext;

	/**
	 * Non-null only between onResume and onPause; checkIfNeedPop does nothing while it is null.
	 */
	private Activity context;

	AlertDialog dialog = null;

	private static volatile AppUpdateInfo instance = null;

	/**
	 * Keeps only the application context, so the singleton holds no activity past onPause.
	 */
	private AppUpdateInfo(final Context applicationContext) {
		this.applicationContext = applicationContext.getApplicationContext();
		init();
	}

	/**
	 * Double-checked locking on the application context object, which is the same object for every
	 * caller; the volatile field publishes the finished instance.
	 */
	public static AppUpdateInfo getInstance(Context applicationContext){
		if(instance==null){
			synchronized (applicationContext.getApplicationContext()) {
				if(instance == null){
					instance = new AppUpdateInfo(applicationContext.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private synchronized void commit(Result result){
		try {
			// A null result (failed request, non-200 status or empty body) saves nothing and
			// leaves lastUpdatedTimespan unchanged, so the next onResume downloads again.
			if(result!=null){
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				if(Integer.valueOf(this.newestVersion) != Integer.valueOf(result.newestVersion)){
					this.newestVersion = result.newestVersion;
					editor.putString(NEWESTVERSION_KEY, newestVersion);
				}
				if(Integer.valueOf(this.minVersion) != Integer.valueOf(result.minVersion)){
					this.minVersion = result.minVersion;
					editor.putString(MINVERSION_KEY, minVersion);
				}
				if(!this.suggestMessage.equals(result.suggestMsg)){
					this.suggestMessage = result.suggestMsg;
					editor.putString(SUGGESTMESSAGE_KEY, suggestMessage);
				}
				if(!this.forceMessage.equals(result.forcedMsg)){
					this.forceMessage = result.forcedMsg;
					editor.putString(FORCEMESSAGE_KEY, forceMessage);
				}
				// Stamped after every parsed download, so onResume waits update_interval before
				// the next one.
				this.lastUpdatedTimespan = System.currentTimeMillis();
				editor.putLong(LASTUPDATEDTIMESPAN_KEY, this.lastUpdatedTimespan);
				editor.commit();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}finally{
			// Runs even after a null result or an exception, so prompts based on stored values
			// still appear.
			checkIfNeedPop();
		}
	}

	/**
	 * Called from either suggestion button; the suggestion then stays hidden for check_interval.
	 */
	private synchronized void commitLastPop(){
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		this.lastPopTimespan = System.currentTimeMillis();
		editor.putLong(LASTPOPTIMESPAN_KEY, this.lastPopTimespan);
		editor.commit();
	}

	private void checkIfNeedPop(){
		if(context!=null){
			// The forced case wins over the suggestion: with current 5, minimum 6 and newest 9,
			// only the forced dialog appears.
			if(Integer.valueOf(this.currentVersion) < Integer.valueOf(this.minVersion)){
				// Without a message no dialog is shown, and the suggestion check is skipped as
				// well.
				if(Utils.isNullOrEmppty(forceMessage)){
					Log.i(TAG, "We should force to close the app, but there is no a message to show");
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(forceMessage).setTitle(R.string.app_name);
				builder.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoGooglePlay();
						// The dialog cannot be cancelled and has only this button, so the user
						// cannot keep using this activity.
						context.finish();
					}
				});
				builder.setCancelable(false);
				dialog = builder.create();
				dialog.show();
				return;
			}

			if(Integer.valueOf(this.currentVersion) < Integer.valueOf(this.newestVersion)){
				long timespan = System.currentTimeMillis();   
				// Example: current 5, newest 7 and lastPopTimespan 0 give an elapsed time far
				// above 24 hours, so the suggestion shows. lastPopTimespan changes only when a
				// button is pressed, so a dialog closed by onPause shows again on the next resume.
				if(timespan - lastPopTimespan >= check_interval){
					if(Utils.isNullOrEmppty(suggestMessage)){
						Log.i(TAG, "We should show suggestion to update the app, but there is no a message to show");
						return;
					}
					dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.app_name)
					.setMessage(suggestMessage)  
					.setCancelable(false)    
					.setNegativeButton(R.string.cancel,    
							new DialogInterface.OnClickListener(){    
						public void onClick(DialogInterface dialog, int which) {  
							commitLastPop();
						}   
					})    
					.setPositiveButton(R.string.update_now,    
							new DialogInterface.OnClickListener(){    
						public void onClick(DialogInterface dialog, int which) { 
							commitLastPop();
							gotoGooglePlay();
						}   
					})    
					.create();
					dialog.show();
					return;
				}
			}
		}
	}

	private void init(){
		SharedPreferences pref = getSharedPreferences();
		// Before any download the versions default to "0" and the messages to empty.
		newestVersion = pref.getString(NEWESTVERSION_KEY, "0");
		minVersion = pref.getString(MINVERSION_KEY, "0");
		suggestMessage = pref.getString(SUGGESTMESSAGE_KEY, "");
		forceMessage = pref.getString(FORCEMESSAGE_KEY, "");
		lastUpdatedTimespan = pref.getLong(LASTUPDATEDTIMESPAN_KEY, 0);
		lastPopTimespan = pref.getLong(LASTPOPTIMESPAN_KEY, 0);
		currentVersion = String.valueOf(Utils.getAppVersionNum(applicationContext));
	}
	
	/**
	 * Intervals are re-read from isTest on every resume. Example: with the last download 25 hours
	 * ago and a 24-hour interval a download starts and the check runs after it. When a download is
	 * due but there is no internet, this resume runs no check.
	 */
	public final void onResume(Activity context){
		if(isTest){
			this.update_interval = TEST_UPDATE_INTERVAL;
			this.check_interval = TEST_CHECK_INTERVAL;
		}else{
			this.update_interval = UPDATE_INTERVAL;
			this.check_interval = CHECK_INTERVAL;
		}
		this.context = context;
		long timespan = System.currentTimeMillis();
		if(lastUpdatedTimespan == 0L || timespan - lastUpdatedTimespan >= update_interval){
			if(Utils.isInternet(this.context)){
				// Kept in a field so onPause can cancel it.
				task = new AsyncDownloadTask();
				task.execute(updateUrl);
			}
		} else{
			checkIfNeedPop();
		}
	}
	
	/**
	 * Clearing context makes any later check a no-op until the next onResume.
	 */
	public final void onPause(Activity context){
		if(task!=null){
			task.cancel(true);
			task = null;
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
			dialog = null;
		}
		this.context = null;
	}
	
	private AsyncDownloadTask task;
	
	private final class AsyncDownloadTask extends AsyncTask<String, Void, Result>{

		@Override
		protected Result doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			try {
				// params[0] is the update URL that onResume passes in.
				HttpGet httpGet = new HttpGet(params[0]);
				httpGet.addHeader("charset", "UTF-8");
				HttpResponse response = client.execute(httpGet);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					String content = EntityUtils.toString(response.getEntity(),"utf-8");
					if(isTest) Log.i(TAG, content);
					if(!Utils.isNullOrEmppty(content)){
						JSONObject jObject = new JSONObject(content);
						// Missing objects come back null from optJSONObject and go to
						// Utils.optString with the defaults "0" and "".
						JSONObject currentVersion = jObject.optJSONObject("currentVersion");
						JSONObject minVersion = jObject.optJSONObject("minimumVersion");
						Result result = new Result();
						result.newestVersion = Utils.optString(currentVersion, "versionNumber","0");
						result.suggestMsg = Utils.optString(currentVersion, "message","");
						result.minVersion = Utils.optString(minVersion, "versionNumber","0");
						result.forcedMsg = Utils.optString(minVersion, "message","");
						return result;
					}
				}
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(), e);
			} finally {
				// Shuts down the client's connections on every path, including errors.
				client.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Result result) {
			// A task cancelled by onPause does not commit, so no dialog targets a paused activity.
			if(!isCancelled()){
				commit(result);
			}
		}
	}

	/**
	 * newestVersion and suggestMsg come from "currentVersion"; minVersion and forcedMsg come from
	 * "minimumVersion".
	 */
	static final class Result {
		String 
		forcedMsg,
		minVersion,
		newestVersion,
		suggestMsg
		;

	}

	private SharedPreferences getSharedPreferences(){
		return applicationContext.getSharedPreferences("AppUpdateInfo", Context.MODE_PRIVATE);
	}

	private void gotoGooglePlay(){
		
		try {
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context; failures, such as no app handling the link, are only logged.
			Intent it = new Intent().setAction(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setData(Uri.parse("http://update.example/share.htm"));
			this.applicationContext.startActivity(it);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}

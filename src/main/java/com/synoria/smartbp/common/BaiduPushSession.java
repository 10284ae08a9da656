/*
 * Holds the push service identity for this device as a process-wide singleton, loaded from the
 * "Baidu_Session" preferences when first created. The setters change only memory; Commit writes
 * all four values back. checkWhetherRegister sends the channel and user id to the server for the
 * logged-in account. The callback records that uid as registerAccountId and saves it on success,
 * so later calls for the same account send nothing. The task field is non-null while a request is
 * pending and blocks a second one.
 */
package com.synoria.smartbp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.synoria.smartbp.request.AccountPushRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.MyAsynHttpTask;
import com.synoria.smartbp.threads.TasksManager;

import java.util.TimeZone;

/**
 * Push Service session
 */
public class BaiduPushSession {
	private static volatile BaiduPushSession instance = null;
	
	private String channelId;//百度推送Channel_id
	private String userId;//百度推送User_Id
	private String accountId;//服务器上的Id
	/**
	 * The uid whose registration last succeeded, as a decimal string; empty until the first
	 * success.
	 */
	private String registerAccountId;

	Context context;
	/**
	 * The uid captured when the request was built, so a success records the account that was
	 * actually sent.
	 */
	private String rid;
	private static final String fileName = "Baidu_Session",
			CHANNEL_ID = "CHANNEL_ID",
			USER_ID = "USER_ID",
			REGISTER_ACCOUNT_ID = "REGISTER_ACCOUNT_ID",
			ACCOUNT_ID = "ACCOUNT_ID";
	
	private BaiduPushSession(Context context){
		this.context = context.getApplicationContext();
		// Missing keys load as empty strings.
		SharedPreferences sp = this.context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		channelId = sp.getString(CHANNEL_ID, "");
		userId = sp.getString(USER_ID, "");
		accountId = sp.getString(ACCOUNT_ID, "");
		registerAccountId = sp.getString(REGISTER_ACCOUNT_ID, "");
	}
	
	/**
	 * Double-checked locking on the application context, as in the other singletons here.
	 */
	public static BaiduPushSession getInstance(Context context){
		if(instance==null){
			synchronized (context.getApplicationContext()) {
				if(instance==null){
					instance = new BaiduPushSession(context.getApplicationContext());
				}
			}
		}
		
		return instance;
	}
	
	
	//设置属性
	public String getChannelId() {
		return channelId;
	}

	/**
	 * Setters take effect in storage only after Commit.
	 */
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getRegisterAccountId() {
		return registerAccountId;
	}

	public void setRegisterAccountId(String registerAccountId) {
		this.registerAccountId = registerAccountId;
	}

	//保存
	public void Commit(){
		// Writes all four fields each time, synchronously through commit().
		Context context = this.context;
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(CHANNEL_ID, channelId);
		editor.putString(USER_ID, userId);
		editor.putString(REGISTER_ACCOUNT_ID, registerAccountId);
		editor.putString(ACCOUNT_ID, accountId);
		editor.commit();
	}
	
	MyAsynHttpTask<AccountPushRequest, BaseResponse> task = null;
	
	//检查是否注册的Bind到Account
	public void checkWhetherRegister(){
		// Sends only when online, logged in, the logged-in uid differs from registerAccountId, and no request
		// is pending. task is cleared on cancel, exception and success, so a later call can retry.
		if(Utils.isInternet(context)&&Session.getInstance(context).isLogin()&&!Integer.toString(Session.getInstance(context).getUid()).equals(registerAccountId) && task == null){
			// Captured before sending; onSuccess stores this value rather than re-reading the
			// session.
			rid = Integer.toString(Session.getInstance(context).getUid());
			AccountPushRequest request = new AccountPushRequest();
			request.setToken(Session.getInstance(context).getToken());
			request.setUid(Session.getInstance(context).getUid());
			request.setPlatform(1);//1 Android
			// Built from the push channel id and user id; see getPlatFormString.
			request.setPlatformtoken(getPlatFormString());
			// The default time zone's long display name in the default locale.
			request.setTimezone(TimeZone.getDefault().getDisplayName());
			request.setDebug(false);
			request.setSystem(Build.VERSION.RELEASE);
			// Registered under REGISTER_DEVICE_IDENTITY with the callback below, which clears task
			// in every outcome shown.
			task = new MyAsynHttpTask<AccountPushRequest, BaseResponse>(context, TasksManager.REGISTER_DEVICE_IDENTITY, APIs.getInstance(context).getRegisterDeviceHttp(), request, callback, BaseResponse.class);
			TasksManager.ExecTask(task);
		}
	}
	
	public String getPlatFormString(){
		// Example: channelId "c1" and userId "u2" give "channelid=c1&userid=u2".
		return String.format("channelid=%s&userid=%s", channelId, userId);
	}
	
	private ITask.ITaskCallback<BaseResponse, Exception> callback = new ITask.ITaskCallback<BaseResponse, Exception>() {

		@Override
		public void beforeTask(String identity) {
		}

		@Override
		public void afterTask(String identity) {
		}

		@Override
		public void afterCancel(String identity) {
			// Clearing task lets the next checkWhetherRegister retry.
			task = null;
		}

		@Override
		public void onException(String identity, Exception ex) {
			task = null;
		}

		@Override
		public void onSuccess(String identity, BaseResponse result) {
			// Only the success code records the uid; any other code leaves registerAccountId
			// unchanged, so a later call sends again.
			if(result.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()){
				setRegisterAccountId(rid);
				Commit();
			}
			
			task = null;
		}
		
	};
}

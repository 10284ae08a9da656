/*
 * Builds and starts HTTP request tasks, and prepares the POST requests they send.
 * createITaskAndExec wraps request data, a target class and a callback in a MyAsynHttpTask and
 * starts it, while ExecTask starts a task built elsewhere. Both use the shared five-thread
 * executor on API 11 and later, and the platform's default execute before that. createPost
 * serializes the request to JSON, attaches the shared header set and passes the UTF-8 bytes
 * through Utils.encryptBufXor before they become the body.
 */
package com.synoria.smartbp.threads;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.synoria.smartbp.common.IJson;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.system.APIs;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;

public final class TasksManager {
	public final static String LOGOUT_IDENTITY = "LOGOUT_IDENTITY";
	// 共用一个任务实例
	public final static String LOGIN_TASK_IDENTITY = "LOGIN_TASK_IDENTITY";
	/**
	 * Because this holds the same string as LOGIN_TASK_IDENTITY, any code that compares identities
	 * sees a forget-password task and a login task as one and the same.
	 */
	public final static String FORGET_TASK_IDENTITY = LOGIN_TASK_IDENTITY;
	public final static String REGISTER_ACCOUNT_IDENTITY = "REGISTER_ACCOUNT_IDENTITY";

	public final static String ADD_FRIEND_REQUEST_IDENTITY = "ADD_FRIEND_REQUEST_IDENTITY";
	public final static String FRIEND_RESPONSE_IDENTITY = "FRIEND_RESPONSE_IDENTITY";
	public final static String SEARCH_ACCOUNT_IDENTITY = "SEARCH_ACCOUNT_IDENTITY";
	public final static String UPDATE_FRIEND_INFO_IDENTITY = "UPDATE_FRIEND_INFO_IDENTITY";
	public final static String ACTIVE_ACCOUNT_IDENTITY = "ACTIVE_ACCOUNT_IDENTITY";
	public final static String UPDATE_ACCOUNT_IDENTITY = "UPDATE_ACCOUNT_IDENTITY";
	public final static String CHANGE_PASSWORD_IDENTITY = "CHANGE_PASSWORD_IDENTITY";
	public final static String FRIENDS_LIST_IDENTITY = "FRIENDS_LIST_IDENTITY";
	public final static String DELETE_FRIEND_IDENTITY = "DELETE_FRIEND_IDENTITY";
	public final static String LOG_REQUEST_IDENTITY = "LOG_REQUEST_IDENTITY";
	public final static String NEW_ACTIVE_CODE_IDENTITY = "NEW_ACTIVE_CODE_IDENTITY";
	public final static String RECORD_GET_IDENTITY = "RECORD_GET_IDENTITY";
	public final static String UPLOAD_RECORD_IDENTITY = "UPLOAD_RECORD_IDENTITY";
	public final static String REGISTER_DEVICE_IDENTITY = "REGISTER_DEVICE_IDENTITY";
	public final static String UNREGISTER_DEVICE_IDENTITY = "UNREGISTER_DEVICE_IDENTITY";
	public final static String DELETE_MSG_IDENTITY = "DELETE_MSG_IDENTITY";
	public final static String DELETE_RECORD_IDENTITY = "DELETE_RECORD_IDENTITY";
	public final static String HEADER_APIKEY_KEY = "APIKey";
	public final static String HEADER_APIKEY_VALUE = "YOUR_API_KEY";

	public final static String HEADER_API_VERSION_KEY = "APIVersion";
	public final static String HEADER_API_VERSION_VALUE = "1.0";
	public final static String HEADER_ENDPOINT_KEY = "EndPoint";
	public final static String HEADER_ENDPOINT_VALUE = String.valueOf(2);
	public final static String CONTENT_TYPE_KEY = "Content-Type";
	public final static String CONTENT_TYPE_VALUE = "application/octet-stream";
	/**
	 * On API 11 and later, at most five tasks run at once and any more wait in the pool's queue.
	 * The field is public and not final, so assigning it changes where later tasks run.
	 */
	public static Executor executor = Executors.newFixedThreadPool(5);

	/**
	 * One array is shared by every request from createPost. The octet-stream content type fits a
	 * body that has been through encryptBufXor rather than plain JSON text.
	 */
	static Header[] headers = { new BasicHeader(HEADER_APIKEY_KEY, HEADER_APIKEY_VALUE),
			new BasicHeader(HEADER_API_VERSION_KEY, HEADER_API_VERSION_VALUE),
			new BasicHeader(HEADER_ENDPOINT_KEY, HEADER_ENDPOINT_VALUE),
			new BasicHeader(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE) };

	/**
	 * Returns the task that has already been started, so callers get it back only after it is
	 * queued.
	 */
	public static <REQUEST extends IJson, RESPONSE extends IJson> ITask<RESPONSE, REQUEST> createITaskAndExec(
			Context context, String identity, String url, REQUEST requestData,
			ITask.ITaskCallback<RESPONSE, Exception> callback, Class<RESPONSE> klassRet) {

		MyAsynTask<REQUEST, RESPONSE> task = new MyAsynHttpTask<REQUEST, RESPONSE>(

				context, identity, url, requestData,

				callback, klassRet);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The parameter array is empty because the task takes its request data from the
			// constructor.
			task.executeOnExecutor(executor, (REQUEST[]) new IJson[0]);
		} else {
			task.execute((REQUEST[]) new IJson[0]);
		}

		return task;
	}

	/**
	 * Starts a task built by the caller, choosing the executor by API level in the same way as
	 * createITaskAndExec.
	 */
	public static void ExecTask(MyAsynTask task) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(executor);
		} else {

			task.execute();
		}
	}

	public static HttpPost createPost(String url, IJson postJson)
			throws JSONException, UnsupportedEncodingException {
		String json = postJson.toJson();
		if (APIs.isDebug) {
			Log.d("Http Url:", url);
			Log.d("Http Post Body:", json);
		}

		HttpPost httpPost = new HttpPost(url);

		httpPost.setHeaders(headers);

		byte[] body = json.getBytes("UTF-8");
		// The return value is ignored, so the array that becomes the entity is the same body array
		// after this call.
		Utils.encryptBufXor(body);
		httpPost.setEntity(new ByteArrayEntity(body));

		return httpPost;
	}
}

/*
 * Adapts AsyncTask to ITask. doInBackground runs doTaskInBackgroud on the stored request and wraps
 * its value or exception in a ResponseObject, which the UI-thread hooks hand to the callback. The
 * callback sees beforeTask first, then afterTask followed by onSuccess or onException, or else
 * afterCancel. The field is cleared before the final call, so each task reports its end at most
 * once.
 */
package com.synoria.smartbp.threads;

import android.os.AsyncTask;
import android.util.Log;

public abstract class MyAsynTask<REQUEST,SUCCESS> extends AsyncTask<REQUEST, Integer, ResponseObject<SUCCESS,Exception>> implements ITask<SUCCESS,REQUEST> {
	protected String identity;
	protected REQUEST request;
	
	/**
	 * Held for the life of the task, so a callback that only the task holds still gets the result.
	 * Let go once the task has ended or been cancelled.
	 */
	protected ITaskCallback<SUCCESS,Exception> iTaskCallback;
	
	public ITaskCallback<SUCCESS,Exception> getTaskCallBack(){
		return iTaskCallback;
	}
	
	public MyAsynTask(String identity,REQUEST request,ITaskCallback<SUCCESS,Exception> iTaskCallback){
		this.identity = identity;
		this.request = request;
		this.iTaskCallback = iTaskCallback;
	}
	
	
	public boolean isTaskCancelled(){
		return isCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(!isCancelled()){
			ITaskCallback<SUCCESS,Exception> iTaskCallback = getTaskCallBack();
			if(iTaskCallback!=null){
				iTaskCallback.beforeTask(getIdentity());
			}
		}	
	}	
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	
		ITaskCallback<SUCCESS,Exception> iTaskCallback = getTaskCallBack();
		this.iTaskCallback = null;
		if(iTaskCallback!=null){
			iTaskCallback.afterCancel(getIdentity());
		}
	}

	/**
	 * cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled instead
	 * of onPostExecute.
	 */
	public void CancelTask(){
		if(!isCancelled()){
			cancel(true);
		}
	}


	@Override
	protected ResponseObject<SUCCESS, Exception> doInBackground(
			REQUEST... params) {
		// The varargs params are ignored; the request given to the constructor is used instead.
		ResponseObject<SUCCESS, Exception> responseObject = new ResponseObject<SUCCESS, Exception>();
		try {
			SUCCESS success = doTaskInBackgroud(request);
			responseObject.setSuccess(true);
			responseObject.setSuccessObject(success);
		} catch (Exception e) {
			Log.e(getIdentity(),e.getMessage(),e);
			responseObject.setSuccess(false);
			responseObject.setFailedObject(e);
		}
		return responseObject;
	}

	@Override
	public String getIdentity() {
		return identity;
	}
	
	@Override
	protected void onPostExecute(ResponseObject<SUCCESS, Exception> result) {
		ITaskCallback<SUCCESS,Exception> iTaskCallback = getTaskCallBack();
		this.iTaskCallback = null;
		if(iTaskCallback!=null){
			// afterTask always comes before the result callback.
			iTaskCallback.afterTask(getIdentity());
			if (result.isSuccess()) {
				iTaskCallback.onSuccess(getIdentity(),result.getSuccessObject());
			} else {
				iTaskCallback.onException(getIdentity(),result.getFailedObject());
			}
		}
		
	}
	
	/**
	 * Does nothing; the work happens in doInBackground.
	 */
	@Override
	public void run() {
		
	}


}

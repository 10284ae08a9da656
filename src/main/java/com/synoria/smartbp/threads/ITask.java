/*
 * Contract for cancellable background tasks that turn a REQUEST into a RESPONSE and report to an
 * ITaskCallback under a string identity.
 */
package com.synoria.smartbp.threads;

public interface ITask<RESPONSE,REQUEST> extends Runnable{
	RESPONSE doTaskInBackgroud(REQUEST request) throws Exception;
	
	public interface ITaskCallback<T,V>{
		void beforeTask(String identity);
		void afterTask(String identity);
		void afterCancel(String identity);
		void onSuccess(String identity,T successObject);
		void onException(String identity,V exception);
	}
	
	boolean isTaskCancelled();
	
	void CancelTask();
	
	String getIdentity();
}

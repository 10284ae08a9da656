/*
 * Pages log messages from the server into the local store. A Help record keeps the lowest and
 * highest lid fetched, so the next page can start from either end.
 */
package com.synoria.smartbp.threads;

import android.content.Context;

import com.synoria.smartbp.content.DBHelper;
import com.synoria.smartbp.content.Help;
import com.synoria.smartbp.model.Log;
import com.synoria.smartbp.request.PageRequest;
import com.synoria.smartbp.response.LogMsgResponse;
import com.synoria.smartbp.system.APIs;

public class LogsTask extends MyAsynHttpTask<PageRequest, LogMsgResponse> {
	/**
	 * Page size sent with every request.
	 */
	public static final int COUNT = 50;
	/**
	 * Stored as the Help min when a non-director page comes back empty.
	 */
	public static final int NO_MIN = -1;
	/**
	 * Ten minutes in milliseconds.
	 */
	public static final long TIME = 1000*60*10;
	/**
	 * Paging bookmark for this user. It is created here when none is passed and saved after every
	 * response.
	 */
	private Help help;
	public LogsTask(Context context,PageRequest request, ITaskCallback<LogMsgResponse, Exception> iTaskCallback,Help help) {
		super(context,TasksManager.LOG_REQUEST_IDENTITY,APIs.getInstance(context).getMsgHttp(), request, iTaskCallback, LogMsgResponse.class);
		this.help = help;
	}
	
	@Override
	public LogMsgResponse doTaskInBackgroud(PageRequest request)
			throws Exception {
		request.setCount(COUNT);
		// Director requests resume from the highest known lid and others from the lowest. Without
		// a Help, the index stays as the caller set it.
		if(help != null){
			if(request.isDirector()){
				request.setIndex(help.getMax());
			}
			else{
				request.setIndex(help.getMin());
			}
		}
		else{
			help = new Help();
			help.setUid(request.getUid());
		}
		// No error-code check follows, so every non-null response is processed.
		LogMsgResponse logMsgResponse = super.doTaskInBackgroud(request);
		if(logMsgResponse == null){
			return null;
		}
		// Example: lids 12, 9, 15 give temp_min 9 and temp_max 15. The Help max only grows and its
		// min only shrinks.
		if((logMsgResponse.getList() != null) && (logMsgResponse.getList().size() > 0)){
			int temp_min = 0,temp_max = 0;
			
			for(int i = 0; i < logMsgResponse.getList().size(); i++){
				Log log = logMsgResponse.getList().get(i);
				DBHelper.getInstance(context).updateLog(log);
				if(i == 0){
					temp_max = log.getLid();
					temp_min = temp_max;
				}
				else{
					if(temp_min > log.getLid()){
						temp_min = log.getLid();
					}
					
					if(temp_max < log.getLid()){
						temp_max = log.getLid();
					}
				}
			}
			
			if(help.getMax() < temp_max){
				help.setMax(temp_max);
			}
			
			if(help.getMin() > temp_min){
				help.setMin(temp_min);
			}
			
		}
		else{
			if(!request.isDirector()){
				help.setMin(NO_MIN);
			}
		}
		// The timestamp and bookmark are saved even when the page was empty.
		help.setTimespan(System.currentTimeMillis());
		DBHelper.getInstance(context).UpdateHelper(help);
		context.getContentResolver().notifyChange(Log.LOG, null);
		return logMsgResponse;
	}
}

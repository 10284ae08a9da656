/*
 * Posts a request to a fixed URL and turns the reply body into an instance of the given response
 * class. Subclasses call this first and then act on the parsed result.
 */
package com.synoria.smartbp.threads;

import android.content.Context;
import android.util.Log;

import com.synoria.smartbp.common.IJson;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.system.APIs;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class MyAsynHttpTask<REQUEST extends IJson,RESPONSE extends IJson>  extends MyAsynTask<REQUEST, RESPONSE>{
	protected String url;
	protected Context context;
	/**
	 * Must have an accessible no-arg constructor, because each reply is built with newInstance
	 * before jsonFromString fills it.
	 */
	protected Class<RESPONSE> cls;
	public MyAsynHttpTask(Context context,String identity,String url,REQUEST request,ITaskCallback<RESPONSE,Exception> iTaskCallback,Class<RESPONSE> cls){
		super(identity,request, iTaskCallback);
		this.url = url;
		this.context = context;
		this.cls = cls;
	}

	@Override
	public RESPONSE doTaskInBackgroud(REQUEST request) throws Exception {	
		RESPONSE parsedResponse = null;
		HttpPost httpPost = TasksManager.createPost(url,request);
		HttpResponse response = ThreadsManager.execute(context, httpPost);
		// Cancellation is checked before each step. A cancelled task returns null instead of
		// parsing the body or throwing.
		if(!isCancelled()){
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				if(!isCancelled()){
					byte[] datas = EntityUtils.toByteArray(response.getEntity());
					// Its return value is not used; the array itself is what gets decoded as UTF-8
					// next.
					Utils.encryptBufXor(datas);
					String result = new String(datas,"UTF-8");
					if(APIs.isDebug){
						Log.e(getIdentity()+" Result:",result);
					}
					parsedResponse = cls.newInstance();
					parsedResponse.jsonFromString(result);
				}
			}
			else{
				if(!isCancelled()){
					// Any status other than 200 becomes an exception, which MyAsynTask hands to
					// onException.
					throw new HttpStatusException(response.getStatusLine().getStatusCode());
				}
			}
		}	
		return parsedResponse;
	}
}

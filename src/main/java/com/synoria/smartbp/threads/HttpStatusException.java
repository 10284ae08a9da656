/*
 * Signals a non-200 HTTP reply and keeps the status code for callers to read.
 */
package com.synoria.smartbp.threads;

public class HttpStatusException extends Exception{
	private int httpCode;
	public HttpStatusException(int httpCode){
		super("Http Error:"+httpCode);
		this.httpCode = httpCode;
	}
	
	
	public int getHttpCode() {
		return httpCode;
	}
	
	
}

/*
 * Holds the outcome of one background run. The success flag says whether the success value or the
 * failure object is the meaningful one; the other stays unset.
 */
package com.synoria.smartbp.threads;

public class ResponseObject<SUCCESS,FAILED> {
	private SUCCESS SuccessObject;
	private FAILED FailedObject;
	private boolean success;
	public SUCCESS getSuccessObject() {
		return SuccessObject;
	}
	public void setSuccessObject(SUCCESS successObject) {
		SuccessObject = successObject;
	}
	public FAILED getFailedObject() {
		return FailedObject;
	}
	public void setFailedObject(FAILED failedObject) {
		FailedObject = failedObject;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
}

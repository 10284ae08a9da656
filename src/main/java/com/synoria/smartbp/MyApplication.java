/*
 * Runs once per process before any activity, turning the API and update helpers out of debug and
 * test mode and initialising the push framework.
 */
package com.synoria.smartbp;

import android.app.Application;

import com.baidu.frontia.FrontiaApplication;
import com.synoria.smartbp.common.AppUpdateInfo;
import com.synoria.smartbp.system.APIs;

public class MyApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		APIs.isDebug = false;
		AppUpdateInfo.isTest = false;
		FrontiaApplication.initFrontiaApplication(this);
	}

}

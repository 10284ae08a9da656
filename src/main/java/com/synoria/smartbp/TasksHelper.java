package com.synoria.smartbp;

import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.threads.ITask;

public class TasksHelper {
	/**
	 * On a success code the session login flag and token are cleared and committed; any other code
	 * is shown as an alert.
	 */
	public static void Logout(final BaseActivity context) {
		ITask.ITaskCallback<BaseResponse, Exception> callback = new ITask.ITaskCallback<BaseResponse, Exception>() {

			@Override
			public void beforeTask(String identity) {
				// Each UI step checks isFinishing because the task can complete after the activity
				// has started closing.
				if (!context.isFinishing()) {
					context.startProgress();
				}
			}

			@Override
			public void afterTask(String identity) {
				if (!context.isFinishing()) {
					context.stopProgress();
				}
			}

			@Override
			public void afterCancel(String identity) {
				if (!context.isFinishing()) {
					context.stopProgress();
				}
			}

			@Override
			public void onException(String identity, Exception error) {
				if (!context.isFinishing()) {
					AlertMessage.showException(context
							.getSupportFragmentManager(), error);
				}
			}

			@Override
			public void onSuccess(String identity, BaseResponse success) {
				// The session is cleared even while finishing, since it does not depend on the
				// activity's UI.
				if (success.getError().getCode() == ServiceErrorEnum.SUCESS
						.getCode()) {
					Session.getInstance(context).setLogin(false);
					Session.getInstance(context).setToken(null);
					Session.getInstance(context).Commit();
				} else {
					if (!context.isFinishing()) {
						AlertMessage.showResponseAlert(context
								.getSupportFragmentManager(), success
								.getError().getCode(), null);
					}

				}
			}
		};
	}
}

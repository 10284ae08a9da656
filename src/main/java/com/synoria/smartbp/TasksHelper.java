/*
 * Sends a logout request built from the session's token and user id through the task manager. The
 * callbacks show the progress overlay while the task runs and hide it after completion or cancel.
 * They show dialogs for exceptions or non-success codes, and on a success code clear the session's
 * login flag and token. Only the progress and dialog steps check isFinishing; the session is
 * cleared even if the activity is closing.
 */
package com.synoria.smartbp;

import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.request.AccountRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

public class TasksHelper {
	public static void Logout(final BaseActivity context) {
		ITask.ITaskCallback<BaseResponse, Exception> callback = new ITask.ITaskCallback<BaseResponse, Exception>() {

			@Override
			public void beforeTask(String identity) {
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
				// Success is decided by comparing the response code with the success enum's code;
				// any other code goes to the generic response alert.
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
		// The request carries only the stored token and an account holding the stored uid.
		AccountRequest request = new AccountRequest();
		request.setToken(Session.getInstance(context).getToken());
		Account account = new Account();
		account.setUid(Session.getInstance(context).getUid());
		request.setAccount(account);
		// The result is parsed into BaseResponse, the type onSuccess receives.
		TasksManager.createITaskAndExec(context, TasksManager.LOGOUT_IDENTITY,
				APIs.getInstance(context).getLogoutHttp(), request, callback, BaseResponse.class);
	}
}

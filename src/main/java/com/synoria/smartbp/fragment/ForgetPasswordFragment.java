/*
 * Collects a phone number, validates it and sends a forgotten-password request in the background
 * through TasksManager, then reports the result. The keyboard send action and the send button both
 * prefix the typed digits and call SendGetPassword. At most one request is tracked in task: a new
 * request or onPause cancels the running one, and taskCallback clears the field after the request
 * ends or is cancelled. Its beforeTask and afterTask hooks start and stop the activity's progress
 * indicator.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

public class ForgetPasswordFragment extends BaseFragment {
	
	public static ForgetPasswordFragment newInstance()
	{
		return new ForgetPasswordFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_forget_password, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getBaseActivity().showBack();
		getBaseActivity().setMiddleTitle(R.string.find_password);
		final EditText phone = (EditText)getView().findViewById(R.id.phone_holder);
		
		
		
		phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the send action is handled; returning false leaves every other action to
				// the editor's default behaviour.
				if(actionId == EditorInfo.IME_ACTION_SEND)
				{
					getBaseActivity().hideKeyboard();
					
					// The typed digits get a fixed international prefix before validation, so the
					// user enters the number without it.
					String fullPhone = "+86" + phone.getText().toString();
					SendGetPassword(fullPhone);
					return true;
				}
				return false;
			}
		});
		
		Button send = (Button)getView().findViewById(R.id.send_holder);
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				 getBaseActivity().hideKeyboard();
				 
				 String fullPhone = "+86" + phone.getText().toString();
				 SendGetPassword(fullPhone);
			}
		});
	}
	
	@Override
	public void onPause() {
		// The isTaskCancelled check avoids cancelling a request a second time.
		if(task != null && !task.isTaskCancelled())
			task.CancelTask();
		super.onPause();
	}
	
	public void SendGetPassword(String phone)
	{
		// An invalid number shows an alert and sends nothing; a valid one is sent only when
		// checkNet returns true.
		if(!Utils.validMobilePhone(phone))
		{
			AlertMessage.InvalidPhone(this);
		}
		else if(getBaseActivity().checkNet())
		{
			Account account = new Account();
			account.setAtype(0);
			account.setPhone(phone);
			// Cancels any earlier request that is still active before starting a new one, so task
			// always refers to the latest request.
			if(task != null && !task.isTaskCancelled())
				task.CancelTask();
			task = TasksManager.createITaskAndExec(getActivity(), TasksManager.FORGET_TASK_IDENTITY, APIs.getInstance(getActivity()).getForgetPasswordHttp(), account, taskCallback, BaseResponse.class);
		}
	}
	
	ITask<BaseResponse, Account> task;
	ITask.ITaskCallback<BaseResponse, Exception> taskCallback = new ITask.ITaskCallback<BaseResponse, Exception>() {
		
		@Override
		public void onSuccess(String identity, BaseResponse success) {
			// A success code opens a non-cancelable dialog whose close button pops this screen.
			// Any other code is passed to showResponseAlert.
			if(success.getError().getCode() == ServiceErrorEnum.SUCESS.getCode())
			{
				DialogFragment dialogFragment = AlertMessage.of(new AlertMessage.Maker(){
					@Override
					@NonNull
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						return new AlertDialog.Builder(getActivity()).setMessage(R.string.pssword_sent).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getBaseActivity().Pop();
							}
						}).create();
					}
				});
				dialogFragment.setCancelable(false);				
				dialogFragment.show(getChildFragmentManager(), null);
			}else
			{
				AlertMessage.showResponseAlert(ForgetPasswordFragment.this, success.getError().getCode(), null);
			}
		}
		
		@Override
		public void onException(String identity, Exception error) {
			AlertMessage.showException(ForgetPasswordFragment.this, error);
		}
		
		@Override
		public void beforeTask(String identity) {
			getBaseActivity().startProgress();
		}
		
		@Override
		public void afterTask(String identity) {
			getBaseActivity().stopProgress();
			// A null task marks that no request is running, so onPause and the next send skip
			// cancelling.
			task = null;
		}

		@Override
		public void afterCancel(String identity) {
			getBaseActivity().stopProgress();
			task = null;
		}
		
		
	};
}

/*
 * Lets the logged-in user change their password. Three fields are read and validated locally, then
 * the old and new values are sent as MD5 hashes to the change-password endpoint. The submit button
 * and the send action on the repeat field both go through sendSubmit. On a success code the screen
 * shows a toast and pops itself. Any other code shows an alert whose close handler passes the code
 * to FragmentHelper.TokenExpired.
 */
package com.synoria.smartbp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.request.ChangePaswordRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

public class ModifyPasswordFragment extends BaseFragment {
  public static ModifyPasswordFragment newInstance() {
    return new ModifyPasswordFragment();
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =inflater.inflate(R.layout.fragment_modify_password,container,false);
    final EditText oldPass =(EditText) view.findViewById(R.id.please_input_old_pass);
    final EditText  newPass= (EditText) view.findViewById(R.id.please_input_new_pass);
    final EditText repeat = (EditText) view.findViewById(R.id.please_input_pass_again);
    // The keyboard's send action on the last field submits the same way as the button. Other
    // actions are not consumed and keep their default behaviour.
    repeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if(actionId==EditorInfo.IME_ACTION_SEND) {
          sendSubmit(oldPass.getText().toString(),newPass.getText().toString(),repeat.getText().toString());
          handled = true;
        }
        return  handled;
      }
    });
    Button subBtn =(Button) view.findViewById(R.id.submit_holder);
    subBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendSubmit(oldPass.getText().toString(),newPass.getText().toString(),repeat.getText().toString());
      }
    });
    return view;
  }

  /**
   * Checks run in order and stop at the first failure: the old password's format, the new
   * password's format, then an exact match between the new and repeated values. Both passwords
   * pass through Utils.MD5 before the request is built, so the plain text is never placed in it.
   * When checkNet reports no network, nothing is sent.
   */
  void  sendSubmit(String oldP, String newP, String repeatP) {
      if(!Utils.validPassword(oldP)) {
        AlertMessage.InvalidPassword(this);
          return;
      }
      if(!Utils.validPassword(newP)) {
        AlertMessage.InvaliNewdPassword(this);
          return;
      }
      if(!newP.equals(repeatP)){
        AlertMessage.InvalidRepeatPassword(this);
          return;
      }
      if(getBaseActivity().checkNet()) {
          try {
            ChangePaswordRequest changePaswordRequest = new ChangePaswordRequest();
              changePaswordRequest.setUid(Session.getInstance(getActivity()).getAccount().getUid());
              changePaswordRequest.setToken(Session.getInstance(getActivity()).getToken());
              changePaswordRequest.setNewpassword(Utils.MD5(newP));
              changePaswordRequest.setOldpassword(Utils.MD5(oldP));
              TasksManager.createITaskAndExec(getActivity(),
                      TasksManager.CHANGE_PASSWORD_IDENTITY,
                      APIs.getInstance(getActivity()).getChangePasswordHttp(),
                      changePaswordRequest, new ITask.ITaskCallback<BaseResponse, Exception>() {
                          @Override
                          public void beforeTask(String identity) {
                            // Progress starts when the task begins. afterTask and afterCancel both
                            // stop it, so a cancelled change does not leave the indicator running.
                            ModifyPasswordFragment.this.getBaseActivity().startProgress();
                          }

                          @Override
                          public void afterTask(String identity) {
                              if(isResumed() && !isRemoving())
                              getBaseActivity().stopProgress();
                          }

                          @Override
                          public void afterCancel(String identity) {
                            if(isResumed() && !isRemoving())
                            getBaseActivity().stopProgress();
                          }

                          @Override
                          public void onException(String identity, Exception e) {
                              if(isResumed() && !isRemoving())
                              AlertMessage.showException(ModifyPasswordFragment.this,e);
                          }

                          @Override
                          public void onSuccess(String identity, BaseResponse baseResponse) {
                                // Results that arrive after the user has left the screen are
                                // ignored, so no toast, pop or alert runs on a detached fragment.
                                if(isResumed() && !isRemoving()) {
                                    if (baseResponse.getError().getCode() ==
                                            ServiceErrorEnum.SUCESS.getCode()) {
                                        Toast.makeText(getActivity(), R.string.modify_password_success, Toast.LENGTH_SHORT).show();
                                        // The screen is popped only after a confirmed change. On
                                        // failure the fields stay filled for another attempt.
                                        getBaseActivity().Pop();
                                    } else {
                                        AlertMessage.showResponseAlert(ModifyPasswordFragment.this, baseResponse.getError().getCode(), new AlertMessage.AlertCallBack() {
                                            @Override
                                            public void onClickClose(int code) {
                                                FragmentHelper.TokenExpired(getActivity(), code);
                                            }
                                        });
                                    }
                                }
                          }
                      }, BaseResponse.class);
          }catch(Exception e){
            // Errors while building the request or starting the task appear in the same exception
            // alert as task failures.
            AlertMessage.showException(this,e);
          }
      }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getBaseActivity().showBack();
    getBaseActivity().setMiddleTitle(R.string.modify_pass);
  }
}

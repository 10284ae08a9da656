/*
 * Collects a phone number, a password and a repeated password, and checks them locally. It then
 * sends a registration request through TasksManager and handles the reply in registerCallBack.
 * Both the keyboard send action on the repeat field and the submit button call Register with "+86"
 * put before the typed number. Only one request is kept in registerTask, because a new submission
 * or onPause cancels the previous one. A successful reply pushes ActiveAccountFragment for the
 * returned uid, and any other error code is shown as an alert.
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

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.response.NeedActiveResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

/**
 * Registers a new account by phone and password, then opens its activation screen.
 */
public class RegisterFragment extends BaseFragment {
    /**
     * Holds the running request, or null when there is none. It is replaced on each submit and
     * cleared on pause.
     */
    ITask<NeedActiveResponse, Account> registerTask;

    ITask.ITaskCallback<NeedActiveResponse, Exception> registerCallBack = new ITask.ITaskCallback<NeedActiveResponse, Exception>() {
        @Override
        public void beforeTask(String identity) {
            getBaseActivity().startProgress();
        }

        @Override
        public void afterTask(String identity) {
            // Callbacks can arrive after the user has left, so UI work here is done only while the
            // fragment is resumed and not being removed.
            if (isResumed() && !isRemoving())
                getBaseActivity().stopProgress();
        }

        @Override
        public void afterCancel(String identity) {
            if (isResumed() && !isRemoving())
                getBaseActivity().stopProgress();
        }

        @Override
        public void onException(String identity, Exception error) {
            if (isResumed() && !isRemoving())
                AlertMessage.showException(RegisterFragment.this, error);
        }

        @Override
        public void onSuccess(String identity, NeedActiveResponse success) {
            if (isResumed() && !isRemoving()) {
                // The request itself completed, and the server's own error code decides between
                // opening activation and showing an alert.
                if (success.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()) {
                    getBaseActivity().Push(ActiveAccountFragment.newInstance(success.getUid()), ActiveAccountFragment.class.getName());
                } else {
                    AlertMessage.showResponseAlert(RegisterFragment.this, success.getError().getCode(), null);
                }
            }
        }
    };

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.register_title);

        final EditText phone = (EditText) getView().findViewById(R.id.register_phone_holder);
        final EditText password = (EditText) getView().findViewById(R.id.register_password_holder);
        final EditText repeat = (EditText) getView().findViewById(R.id.register_repeat_holder);
        Button submit = (Button) getView().findViewById(R.id.register_submit_holder);

        repeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    getBaseActivity().hideKeyboard();
                    // Returning true consumes the send action, while other editor actions fall
                    // through to default handling.
                    Register("+86" + phone.getText().toString(), password.getText().toString(), repeat.getText().toString());
                    return true;
                }
                return false;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Register("+86" + phone.getText().toString(), password.getText().toString(), repeat.getText().toString());
            }
        });
    }

    @Override
    public void onPause() {
        // This pairs with the isResumed checks in the callback. Nulling the field means Register
        // finds no old task to cancel.
        if (registerTask != null) {
            registerTask.CancelTask();
            registerTask = null;
        }
        super.onPause();
    }

    /**
     * Checks run in the order phone, password, repeat, and the first failure shows its alert and
     * stops. For example, typing 13800000000 gives "+8613800000000", which matches
     * validMobilePhone. Typing the number with its own +86 gives "+86+86..." and is rejected.
     */
    public void Register(String phone, String password, String repeat) {
        if (!Utils.validMobilePhone(phone)) {
            AlertMessage.InvalidPhone(this);
            return;
        }
        if (!Utils.validPassword(password)) {
            AlertMessage.InvalidPassword(this);
            return;
        }
        if (!password.equals(repeat)) {
            AlertMessage.InvalidRepeatPassword(this);
            return;
        }
        // When checkNet reports no network, nothing is sent from here.
        if (getBaseActivity().checkNet()) {
            if (registerTask != null) {
                registerTask.CancelTask();
                registerTask = null;
            }
            Account account = new Account();
            account.setPhone(phone);
            try {
                // Only the MD5 hex of the password goes into the Account. MD5 wraps any failure in
                // a RuntimeException, which lands in this catch.
                account.setPassword(Utils.MD5(password));
            } catch (Exception e) {
                AlertMessage.InvalidPassword(this);
                return;
            }
            account.setAtype(0);
            registerTask = TasksManager.createITaskAndExec(getActivity(), TasksManager.REGISTER_ACCOUNT_IDENTITY,
                    APIs.getInstance(getActivity()).getRegisterHttp(), account, registerCallBack, NeedActiveResponse.class);
        }
    }
}

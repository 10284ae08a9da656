/*
 * Collects a phone number and password, validates them, and runs an asynchronous login request. On
 * success the callback stores the returned token and account in Session and opens MainActivity.
 * Login can start from the submit button or from the keyboard's send action, and loginTask holds
 * at most one pending request: any earlier request is cancelled, and onPause cancels it too. The
 * phone field is filled from the stored account with the "+86" prefix removed, and Login adds the
 * prefix back before sending. A failed response shows an alert whose close handler may push an
 * account activation screen.
 */
package com.synoria.smartbp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synoria.smartbp.MainActivity;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.BaiduPushSession;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

public class LoginFragment extends BaseFragment {
    /**
     * Handle to the login request in flight, or null when none is running; Login replaces it and
     * onPause cancels and clears it.
     */
    ITask<AccountResponse,Account> loginTask;

    /**
     * Every login task shares this callback, and none of its methods looks at the identity
     * argument. Progress starts in beforeTask and is stopped by either afterTask or afterCancel,
     * so a cancelled request does not leave the progress indicator running.
     */
    ITask.ITaskCallback<AccountResponse,Exception> logigCallBack=new ITask.ITaskCallback<AccountResponse,Exception>(){

        @Override
        public void beforeTask(String identity) {
            getBaseActivity().startProgress();
        }

        @Override
        public void afterTask(String identity) {
            getBaseActivity().stopProgress();
        }

        @Override
        public void afterCancel(String identity) {
            getBaseActivity().stopProgress();
        }

        @Override
        public void onException(String identity, Exception error) {
            AlertMessage.showException(LoginFragment.this,error);
        }

        @Override
        public void onSuccess(String identity, final AccountResponse success) {
            // Success depends on the service's error code matching SUCESS, not on the callback
            // being reached, so a request can complete and still take the alert branch below.
            if(success.getError().getCode()==ServiceErrorEnum.SUCESS.getCode()){
                Session.getInstance(getActivity()).setLogin(true);
                Session.getInstance(getActivity()).setToken(success.getToken());
                Session.getInstance(getActivity()).setAccount(success.getAccount());
                // Commit runs after all three setters, so the login flag, token and account are
                // saved as one step.
                Session.getInstance(getActivity()).Commit();

                // The push session is keyed by the account uid as decimal text; for example, uid
                // 42 is stored as "42".
                BaiduPushSession.getInstance(getActivity()).setAccountId(Integer.toString(success.getAccount().getUid()));
                BaiduPushSession.getInstance(getActivity()).Commit();

                //获取绑定状态
                BaiduPushSession.getInstance(getActivity()).checkWhetherRegister();

                // The back step runs first, and MainActivity is then started from the same
                // activity object captured here.
                Activity activity=getBaseActivity();
                activity.onBackPressed();
                activity.startActivity(new Intent().setClass(getBaseActivity(), MainActivity.class));
            }else {
                AlertMessage.showResponseAlert(LoginFragment.this, success.getError().getCode(),
                        new AlertMessage.AlertCallBack() {
                            @Override
                            public void onClickClose(int errorCode) {
                                // Only ACCOUNT_NEED_ACTIVE leads to the activation screen when the
                                // alert is closed, and the screen is built from the uid in this
                                // response; other codes just close the alert.
                                if(errorCode== ServiceErrorEnum.ACCOUNT_NEED_ACTIVE.getCode()){
                                    getBaseActivity().Push(ActiveAccountFragment.newInstance(success.getAccount().getUid()), ActiveAccountFragment.class.getName());
                                }
                            }
                        });
            }
        }
    };

    public static LoginFragment newInstance(){
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login,container,false);
    }

    @Override
    public void onPause() {
        // Cancelling here keeps the callback from touching progress, Session or navigation after
        // the screen leaves the foreground, and setting the field to null lets the next Login
        // start fresh.
        if(loginTask!=null){
           loginTask.CancelTask();
           loginTask=null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showLogo();
        getBaseActivity().setMiddleTitle(R.string.login);

        TextView register=(TextView)getView().findViewById(R.id.register_holder);
        TextView forget=(TextView)getView().findViewById(R.id.forgetpassword_holder);
        Button submit=(Button)getView().findViewById(R.id.submit_holder);

        final EditText phone=(EditText)getView().findViewById(R.id.phone_holder);

        //自动补全手机号码
        if(Session.getInstance(getActivity()).getAccount()!=null){
            String phoneNum=Session.getInstance(getActivity()).getAccount().getPhone();
            // The stored phone carries the same prefix that Login adds, so it is removed here so
            // that the user only edits the rest of the number; for example, "+86123" is shown as
            // "123". replace removes every occurrence, not just a leading one.
            phoneNum=phoneNum.replace("+86","");
            phone.setText(phoneNum);
        }

        final EditText password=(EditText)getView().findViewById(R.id.password_holder);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret=false;
                // Only the send action triggers a login and returns true to consume the event; any
                // other action returns false, so default editor handling continues.
                if(actionId== EditorInfo.IME_ACTION_SEND){
                    getBaseActivity().hideKeyboard();
                    // The prefix is built the same way as in the submit handler, so both entry
                    // points pass the same phone format to Login.
                    String phoneNumber="+86"+phone.getText().toString();
                    String passwordText=password.getText().toString();
                    Login(phoneNumber,passwordText);
                    ret=true;
                }
                return ret;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber="+86"+phone.getText().toString();
                String passwordText=password.getText().toString();
                Login(phoneNumber,passwordText);
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().Push(RegisterFragment.newInstance(), RegisterFragment.class.getName());
            }
        });


        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().Push(ForgetPasswordFragment.newInstance(), ForgetPasswordFragment.class.getName());
            }
        });
    }

    public void Login(String phone,String password){
        // Nothing happens when checkNet returns false.
        if(getBaseActivity().checkNet()){
            // The phone is checked first and then the password; the first check that fails shows
            // its alert and returns before any request is created.
            if(!Utils.validMobilePhone(phone)){
                AlertMessage.InvalidPhone(LoginFragment.this);
                return ;
            }
            if(!Utils.validPassword(password)){
                AlertMessage.InvalidPassword(LoginFragment.this);
                return;
            }
            // Any earlier request is cancelled before a new one starts, so only one callback
            // sequence is tied to loginTask at a time.
            if(loginTask!=null){
                loginTask.CancelTask();
                loginTask=null;
            }
            Account account=new Account();

            account.setPhone(phone);
            try {
                // The password is sent as the MD5 result from Utils rather than as typed. If
                // hashing throws, the invalid-password alert is shown and no request is made.
                account.setPassword(Utils.MD5(password));
            } catch (Exception e) {
                e.printStackTrace();
                AlertMessage.InvalidPassword(LoginFragment.this);
                return ;
            }
            // Every login request built here uses account type 0.
            account.setAtype(0);
            // createITaskAndExec creates and starts the task with the login endpoint, the account
            // as request data, the shared callback and AccountResponse as the class to read the
            // reply into. The returned handle is kept so the task can be cancelled later.
            loginTask= TasksManager.createITaskAndExec(getActivity(), TasksManager.LOGIN_TASK_IDENTITY, APIs.getInstance(getActivity()).getLoginHttp(),
                    account,logigCallBack,AccountResponse.class);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first removes items put there by the activity or earlier screens; then one
        // always-visible item with id 1000 is added.
        menu.clear();
        MenuItemCompat.setShowAsAction(menu.add(0, 1000, 1, R.string.jump), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=false;
        // Both the added item and the home button finish this activity and then start MainActivity
        // from it, leaving the login screen without logging in.
        if(item.getItemId()==1000){
            ret=true;
            getBaseActivity().finish();
            startActivity(new Intent().setClass(getBaseActivity(),MainActivity.class));
        }else if(item.getItemId()==android.R.id.home){
            ret=true;
            getBaseActivity().finish();
            startActivity(new Intent().setClass(getBaseActivity(),MainActivity.class));
        }else {
            ret=super.onOptionsItemSelected(item);
        }
        return ret;
    }
}

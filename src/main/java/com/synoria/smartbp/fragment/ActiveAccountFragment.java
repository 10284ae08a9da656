/*
 * Runs the account-activation screen for one uid: the user types a code and sends it, or asks for
 * a new code once a 60-second countdown ends. One handler and one runnable drive the countdown
 * through the shared count field, which is saved together with uid across recreation. onPause
 * stops the tick and cancels both requests, and onResume starts the tick again. A successful
 * activation writes login, token and account into the Session and sets the push session's account
 * id. It then shows a dialog that cannot be cancelled, which finishes the activity and opens
 * either the basic-info or the main activity.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.synoria.smartbp.BasicInforActivity;
import com.synoria.smartbp.MainActivity;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.BaiduPushSession;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.request.HashRequest;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.response.NeedActiveResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

public class ActiveAccountFragment extends BaseFragment {

    private static final String UID_KEY = "UID_KEY";
    /**
     * The account being activated. It is sent with both requests, and it reads as 0 when restored
     * from saved state that lacks the key.
     */
    int uid;
    private static final String COUNT_KEY = "COUNT_KEY";
    /**
     * Seconds left before a new code may be requested. The runnable decrements it before showing
     * it, so a count of 60 first displays 59.
     */
    int count = 60;

    /**
     * Posts and removes the countdown runnable. The same instance serves onActivityCreated,
     * onPause, onResume and the task callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Runs once per second while the view exists. Starting from 60, the first tick shows 59 and
     * keeps the link disabled; the 60th tick reaches 0 and enables the resend link. A null view
     * stops the loop without rescheduling. Posted once when no new code was sent, it enables the
     * link again at once, since count is then 0 or less.
     */
    public Runnable runnable = new Runnable() {
        public void run() {
            View v = getView();

            if(v != null) {
                TextView msg = (TextView) v.findViewById(R.id.active_message_holder);
                // Decrements before testing. For example, a restored count of 5 shows 4 on the
                // next tick, and a restored count of 1 goes straight to 0 and enables the link.
                count--;
                if (count > 0) {
                    msg.setEnabled(false);
                    msg.setText(String.valueOf(count));
                    handler.postDelayed(this, 1000);
                } else {
                    msg.setEnabled(true);
                    msg.setText(R.string.get_active_code_again);
                }
            }
        }
    };

    public static ActiveAccountFragment newInstance(int uid){
        ActiveAccountFragment newFragment = new ActiveAccountFragment();
        Bundle args = new Bundle();
        args.putInt(UID_KEY, uid);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start always begins the countdown at 60. On recreation the saved count is kept,
        // so the countdown continues from the value it had.
        if(savedInstanceState == null) {
            if (getArguments() != null) {
                uid = getArguments().getInt(UID_KEY);
            }
            count = 60;
        }
        else{
            uid = savedInstanceState.getInt(UID_KEY, 0);
            // getInt without a default gives 0 when the key is missing, so the first tick then
            // enables the resend link at once.
            count = savedInstanceState.getInt(COUNT_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(UID_KEY, uid);
        outState.putInt(COUNT_KEY, count);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_active_account, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.active_account);

        // The keyboard's send action hides the keyboard and submits the typed code, returning true
        // to consume the action. Any other action returns false so the default handling runs.
        final EditText activeCode = (EditText)getView().findViewById(R.id.active_code_holder);
        activeCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    getBaseActivity().hideKeyboard();

                    SendActiveCode(activeCode.getText().toString());
                    return true;
                }
                return false;
            }
        });

        final TextView msg = (TextView)getView().findViewById(R.id.active_message_holder);
        final Button button = (Button)getView().findViewById(R.id.send_holder);
        msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so repeated taps don't fire several requests. The countdown
                // reaching 0 enables it again, or at once when no new code was sent.
                msg.setEnabled(false);
                SendNewCode();
            }
        });
        // The send button submits the same code as the keyboard action but leaves the keyboard as
        // it is.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendActiveCode(activeCode.getText().toString());
            }
        });

        // Removing the callback before posting keeps a single tick chain. onResume repeats the
        // same pair, so the two calls in a row still leave only one chain.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
    }

    ITask<NeedActiveResponse, HashRequest> newActiveCodeTask;

    /**
     * With no network the runnable is posted at once. The link was only tappable at a count of 0
     * or less, so the next decrement leaves it at or below 0 and the tick just enables the link
     * again.
     */
    public void SendNewCode() {
        if(getBaseActivity().checkNet()) {
            HashRequest request = new HashRequest();

            request.put("uid", uid);

            newActiveCodeTask = TasksManager.createITaskAndExec(getBaseActivity(),
                    TasksManager.NEW_ACTIVE_CODE_IDENTITY,
                    APIs.getInstance(getBaseActivity()).getNewActiveCodeHttp(),
                    request,
                    newCodeTaskCallback,
                    NeedActiveResponse.class);
        }
        else
            handler.post(runnable);
    }

    /**
     * Every outcome posts the runnable so the disabled link recovers. Only success resets count to
     * 60, which starts a new countdown whose first post shows 59 right away. An exception or
     * server error leaves count at or below 0, so the link is enabled again at once.
     */
    ITask.ITaskCallback<NeedActiveResponse, Exception> newCodeTaskCallback = new ITask.ITaskCallback<NeedActiveResponse, Exception>() {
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
            AlertMessage.showException(ActiveAccountFragment.this, error);
            handler.post(runnable);
        }

        @Override
        public void onSuccess(String identity, NeedActiveResponse success) {
            if(success.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()){
                count = 60;
                handler.post(runnable);
            }
            else{
                AlertMessage.showResponseAlert(ActiveAccountFragment.this, success.getError().getCode(), null);
                handler.post(runnable);
            }
        }
    };

    ITask<AccountResponse, HashRequest> activeAccountTask;
    /**
     * An empty or null code shows an alert and sends nothing. Otherwise, when checkNet passes, the
     * request carries uid, activetype 0 and the code.
     */
    public void SendActiveCode(String activeCode) {
        if(Utils.isNullOrEmppty(activeCode)){
            new AlertDialog.Builder(getBaseActivity())
                    .setMessage(R.string.input_active_code)
                    .setPositiveButton(R.string.close, null)
                    .show();
        }
        else{
        if(getBaseActivity().checkNet()) {
            HashRequest request = new HashRequest();
            request.put("uid", uid);
            request.put("activetype", 0);
            request.put("code", activeCode);

            activeAccountTask = TasksManager.createITaskAndExec(getBaseActivity(),
                    TasksManager.ACTIVE_ACCOUNT_IDENTITY,
                    APIs.getInstance(getBaseActivity()).getActiveAccountHttp(),
                    request,
                    activeCallBack,
                    AccountResponse.class);
        }}
    }

    ITask.ITaskCallback<AccountResponse, Exception> activeCallBack = new ITask.ITaskCallback<AccountResponse, Exception>() {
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
            AlertMessage.showException(ActiveAccountFragment.this, error);
        }

        @Override
        public void onSuccess(String identity, AccountResponse success) {
            // On the success code the session is marked logged in and given the new token and
            // account, and Commit persists them. The push session then records the uid as a
            // string, commits, and checks its registration.
            if (success.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()) {

                Session.getInstance(getBaseActivity()).setLogin(true);
                Session.getInstance(getBaseActivity()).setToken(success.getToken());
                Session.getInstance(getBaseActivity()).setAccount(success.getAccount());
                Session.getInstance(getBaseActivity()).Commit();

                //更新pushID
                BaiduPushSession.getInstance(getActivity()).setAccountId(Integer.toString(success.getAccount().getUid()));
                BaiduPushSession.getInstance(getActivity()).Commit();
                //检测baidu推送是否注册
                BaiduPushSession.getInstance(getActivity()).checkWhetherRegister();

                // The dialog cannot be cancelled, so the user must choose. Both buttons finish
                // this activity first. Yes opens BasicInforActivity with SHOULD_OPEN_MAIN_ACTIVETY
                // set to true, and No opens MainActivity.
                DialogFragment dialog = AlertMessage.of(new AlertMessage.Maker() {
                    @NonNull
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.active_success_title)
                        .setMessage(R.string.active_success_msg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getBaseActivity().finish();
                                getBaseActivity().startActivity(new Intent().setClass(getBaseActivity(), BasicInforActivity.class).putExtra(BasicInforActivity.SHOULD_OPEN_MAIN_ACTIVETY, true));
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getBaseActivity().finish();
                                getBaseActivity().startActivity(new Intent().setClass(getBaseActivity(), MainActivity.class));
                            }
                        })
                        .create();
                    }
                });
                dialog.setCancelable(false);
                dialog.show(getChildFragmentManager(), null);
            }
            else{
                // A server error code leaves the user on the screen to try another code.
                AlertMessage.showResponseAlert(ActiveAccountFragment.this, success.getError().getCode(), null);
            }
        }
    };

    @Override
    public void onPause() {

        // Both requests are cancelled and their fields cleared, and the tick is removed before
        // super.onPause. As a result, no countdown or request callback runs while the fragment is
        // paused.
        if(activeAccountTask != null){
            activeAccountTask.CancelTask();
            activeAccountTask = null;
        }

        if(newActiveCodeTask != null){
            newActiveCodeTask.CancelTask();
            newActiveCodeTask = null;
        }

        handler.removeCallbacks(runnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tick stopped by onPause goes on from the count it had.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
    }
}

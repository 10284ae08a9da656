/*
 * Shows one account's details in one of three modes chosen by the arguments: editing the session's
 * own account, viewing a non-friend with an add-friend button, or viewing a friend. The account
 * and two mode flags come from the arguments on first creation and from saved state after that,
 * and onResume finishes the activity when no account is held. FragmentHelper fills the view from
 * the account. updateAccountDetails copies the form back into the account, posts it, and on
 * success stores the server's account in the Session. AddFriend sends a friend request through one
 * tracked task, which is cancelled before a new one starts and when the fragment pauses.
 */
package com.synoria.smartbp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.request.AccountRequest;
import com.synoria.smartbp.request.FriendRequest;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

import org.json.JSONObject;

public class AccountDetailFragment extends BaseFragment {

    /**
     * Keys shared by the arguments bundle and the saved-state bundle. The title is only ever read
     * from the arguments and is not written to saved state.
     */
    private static final String ACCOUNT_KEY = "ACCOUNT_KEY";
    private static final String ACCOUNT_IS_FRIEND_KEY = "ACCOUNT_IS_FRIEND_KEY";
    private static final String ACCOUNT_TITLE = "ACCOUNT_TITLE";
    private static final String IS_EDIT_MY_ACCOUNT_ENABLE = "IS_EDIT_MY_ACCOUNT_ENABLE";

    /**
     * The account shown and edited. The form values are written into this object before an update
     * is sent.
     */
    private Account account;
    /**
     * True when the shown account is already a friend. With isEdit false, it chooses between the
     * add-friend button and the friend label.
     */
    private boolean isFriend ;
    /**
     * True only when the fragment comes from newInstance(Context). It turns on the submit button
     * and the back arrow.
     */
    private boolean isEdit;


    /**
     * Builds a new Account from the session account's JSON form, so form edits go into a separate
     * instance. If any step throws, the stored account is null and onResume closes the activity.
     * No friend flag or title is set, so onActivityCreated falls back to the basic-info title.
     */
    public static AccountDetailFragment newInstance(Context context){
        AccountDetailFragment newFragment = new AccountDetailFragment();
        Account myAccountOrderMsgs = new Account();
        try{
            JSONObject account_json = Session.getInstance(context).getAccount().toJsonObject();
            myAccountOrderMsgs.jsonFromJsonObject(account_json);
        }catch(Exception e){
            myAccountOrderMsgs = null;
        }
        Bundle args = new Bundle();
        args.putParcelable(ACCOUNT_KEY, myAccountOrderMsgs);
        args.putBoolean(IS_EDIT_MY_ACCOUNT_ENABLE, true);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Opens another account for viewing. The edit flag is left unset, so onCreate reads it as
     * false.
     */
    public static AccountDetailFragment newInstance(Account account, boolean isFriend, String title){
        AccountDetailFragment newFragment = new AccountDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ACCOUNT_KEY, account);
        args.putBoolean(ACCOUNT_IS_FRIEND_KEY, isFriend);
        args.putString(ACCOUNT_TITLE, title);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A null savedInstanceState means first creation, so the values come from the arguments.
        // On recreation the saved values are used instead, which keeps the fragment's own state.
        if(savedInstanceState == null){
            if(getArguments() != null){
                account = getArguments().getParcelable(ACCOUNT_KEY);
                isFriend = getArguments().getBoolean(ACCOUNT_IS_FRIEND_KEY, false);
                isEdit = getArguments().getBoolean(IS_EDIT_MY_ACCOUNT_ENABLE, false);
            }
        }
        else{
            account = savedInstanceState.getParcelable(ACCOUNT_KEY);
            isFriend = savedInstanceState.getBoolean(ACCOUNT_IS_FRIEND_KEY, false);
            isEdit = savedInstanceState.getBoolean(IS_EDIT_MY_ACCOUNT_ENABLE, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable(ACCOUNT_KEY, account);
        outState.putBoolean(ACCOUNT_IS_FRIEND_KEY, isFriend);
        outState.putBoolean(IS_EDIT_MY_ACCOUNT_ENABLE, isEdit);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null account comes from a failed copy in newInstance(Context) or from missing
        // arguments. In that case the host activity is closed rather than showing an empty screen.
        if(account == null){
            getBaseActivity().finish();
        }
    }

    /**
     * Maps 1 to 1 and 2 to 2, and any other value to 0. For example, sex 5 or 0 gives position 0.
     */
    private int getGenderPosition(int sex){
        int gender = 0;
        if(sex == 2){
            gender = 2;
        }
        else if(sex == 1){
            gender = 1;
        }
        return gender;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_detail, container, false);

        // The helper fills the views for the current mode. Its callback routes to
        // updateAccountDetails, the same path the submit button takes.
        FragmentHelper.bindAccount(getActivity(), view, account, isEdit, isFriend, new FragmentHelper.IUpdateAccount() {
            @Override
            public void UpdateAccount() {
                updateAccountDetails();
            }
        });

        LinearLayout cmd = (LinearLayout)view.findViewById(R.id.cmd_container_holder);

        // The command area gets a submit button in edit mode, or an add-friend button for a
        // non-friend. For a friend it shows a label, but only when the account is not the
        // session's own. Each replacement clears the container first, so one command view is shown
        // at a time.
        if(isEdit){
            View v = inflater.inflate(R.layout.layout_button, cmd, false);

            Button button = (Button) v.findViewById(R.id.btn_holder);
            button.setText(R.string.submit);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateAccountDetails();
                }
            });
            cmd.removeAllViews();
            cmd.addView(v);
        }
        else{
            if(isFriend == false){
                View v = inflater.inflate(R.layout.layout_button, cmd, false);

                Button button = (Button) v.findViewById(R.id.btn_holder);
                button.setText(R.string.add_to_friend);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddFriend();
                    }
                });
                cmd.removeAllViews();
                cmd.addView(v);
            }
            else{
                // Compares user ids. For example, if the session uid is 7 and the shown uid is 7,
                // no label is added and the container keeps its layout content.
                if(Session.getInstance(getActivity()).getAccount().getUid() != account.getUid()) {
                    TextView isFriendLabel = (TextView) inflater.inflate(R.layout.layout_text_view, cmd, false);
                    isFriendLabel.setText(R.string.is_friend);
                    cmd.removeAllViews();
                    cmd.addView(isFriendLabel);
                }
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In view mode with arguments, the back arrow and the caller's title are shown. Otherwise
        // edit mode shows back and a fragment with no arguments shows the logo. Both of those
        // cases use the basic-info title.
        if(getArguments() != null && !isEdit){

            getBaseActivity().showBack();
            getBaseActivity().setMiddleTitle(getArguments().getString(ACCOUNT_TITLE));
        }
        else{
            if(isEdit){
                getBaseActivity().showBack();
            }
            else{
                getBaseActivity().showLogo();
            }
            getBaseActivity().setMiddleTitle(R.string.basci_info);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // The toolbar home item acts as the back key. It returns true to consume the event, and
        // any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getBaseActivity().onBackPressed();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    //修改用户信息
    public void updateAccountDetails() {
        // Reads the form into account before building the request, so the update carries what the
        // user typed. When checkNet returns false, nothing is sent.
        FragmentHelper.bindAccountValue(getView(), account);

        if(getBaseActivity().checkNet()) {
            AccountRequest request = new AccountRequest();
            request.setToken(Session.getInstance(getActivity()).getToken());
            request.setAccount(account);

            // The task is not kept in a field and onPause does not cancel it. Each callback
            // therefore checks isResumed and !isRemoving before touching the UI.
            TasksManager.createITaskAndExec(getActivity(), TasksManager.UPDATE_ACCOUNT_IDENTITY, APIs.getInstance(getActivity()).getUpdateAccountHttp(), request,
                    new ITask.ITaskCallback<AccountResponse, Exception>() {
                        @Override
                        public void beforeTask(String identity) {
                            if(isResumed() && !isRemoving())
                                getBaseActivity().startProgress();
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
                        public void onException(String identity, Exception error) {
                            if(isResumed() && !isRemoving())
                                AlertMessage.showException(AccountDetailFragment.this, error);
                        }

                        @Override
                        public void onSuccess(String identity, AccountResponse success) {
                            if(isResumed() && !isRemoving()) {
                                // On the success code the returned account replaces the session's
                                // and Commit persists it, then a toast is shown and the screen
                                // goes back. On any other code the alert's close callback passes
                                // its requestCode to FragmentHelper.TokenExpired.
                                if (success.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()) {

                                    Session.getInstance(getActivity()).setAccount(success.getAccount());
                                    Session.getInstance(getActivity()).Commit();

                                    Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
                                    getBaseActivity().onBackPressed();
                                } else {
                                    AlertMessage.showResponseAlert(AccountDetailFragment.this, success.getError().getCode(), new AlertMessage.AlertCallBack() {
                                        @Override
                                        public void onClickClose(int requestCode) {
                                            FragmentHelper.TokenExpired(getActivity(), requestCode);
                                        }
                                    });
                                }
                            }
                        }
                    },
                    AccountResponse.class);
        }
    }

    /**
     * The single add-friend task. AddFriend replaces it after cancelling the previous one, and
     * onPause cancels it and clears it.
     */
    ITask<BaseResponse, FriendRequest> requestFriendTask;
    /**
     * These callbacks have no lifecycle check, unlike the update callbacks. Instead onPause
     * cancels the task.
     */
    ITask.ITaskCallback<BaseResponse, Exception> requestFriendTaskCallback = new ITask.ITaskCallback<BaseResponse, Exception>() {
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
            AlertMessage.showException(AccountDetailFragment.this, error);
        }

        @Override
        public void onSuccess(String identity, BaseResponse success) {
            if(success.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()){
                Toast toast = Toast.makeText(getActivity(), R.string.request_sent, Toast.LENGTH_SHORT);
                toast.show();
                // The screen is popped 1000 ms after the toast is shown, unless the user has left
                // it by then.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        if(isResumed() && !isRemoving())
                            getBaseActivity().Pop();
                    }
                }, 1000);
            }
            else{
                // A server error code is shown through the child fragment manager with no close
                // callback, and the screen stays open.
                AlertMessage.showResponseAlert(getChildFragmentManager(), success.getError().getCode(), null);
            }
        }
    };

    /**
     * The request carries the session token and the session's own uid as uid, with the shown
     * account's uid as acc_id. A still-running earlier request is cancelled first, so only the
     * latest one reports back.
     */
    public void AddFriend() {
        if (getBaseActivity().checkNet()) {

            FriendRequest request = new FriendRequest();
            request.setToken(Session.getInstance(getActivity()).getToken());
            request.setUid(Session.getInstance(getActivity()).getAccount().getUid());
            request.setAcc_id(account.getUid());

            if (requestFriendTask != null && !requestFriendTask.isTaskCancelled())
                requestFriendTask.CancelTask();

            requestFriendTask = TasksManager.createITaskAndExec(getActivity(), TasksManager.ADD_FRIEND_REQUEST_IDENTITY, APIs.getInstance(getActivity()).getFriendRequestHttp(), request, requestFriendTaskCallback, BaseResponse.class);
        }
    }

    @Override
    public void onPause() {
        // The task is cancelled and cleared before super.onPause, so no add-friend callback fires
        // while the fragment is paused.
        if (requestFriendTask != null && !requestFriendTask.isTaskCancelled()) {
            requestFriendTask.CancelTask();
            requestFriendTask = null;
        }

        super.onPause();
    }
}

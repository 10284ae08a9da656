/*
 * Lets the user look up an account by mobile number, either typed in or taken from a contact
 * picked on the device, and opens that account's details when the lookup succeeds. A picked
 * contact's numbers are read from the contacts provider and cleaned up. A single number goes
 * straight into the text field, and several are offered in a single-choice dialog. Search adds
 * "+86", validates the number, checks the network and starts a search task; taskCallback then
 * pushes AccountDetailFragment or shows an alert. The task field is shared by Search and onPause,
 * and both cancel any running task before dropping it.
 */
package com.synoria.smartbp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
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
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.request.FriendInformationRequest;
import com.synoria.smartbp.response.FriendResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

import java.util.ArrayList;

public class AddFriendsFragment extends BaseFragment {

    /**
     * Set in onCreateView and cleared in onDestroyView, so code that can run without a view checks
     * these for null.
     */
    EditText editText;
    Button choseBtn;
    Button searchBtn;
    /**
     * Ties the contact picker started by choseBtn to its result in onActivityResult.
     */
    private static final int REQUEST_ID = 17;

    /**
     * The running search, or null; Search cancels the old one before starting another, so at most
     * one is live.
     */
    ITask<FriendResponse, FriendInformationRequest> task;

    public static AddFriendsFragment newInstance() {
        return new AddFriendsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_friends, container, false);
        editText = (EditText) view.findViewById(R.id.phone_input_holder);
        choseBtn = (Button) view.findViewById(R.id.chose_phone_holder);
        searchBtn = (Button) view.findViewById(R.id.search_holder);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's search key runs the same search as the button; returning false
                // leaves the event unconsumed.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Search();
                }
                return false;
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Search();
            }
        });
        choseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the contacts URI returns the chosen contact's URI to
                // onActivityResult under REQUEST_ID.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_ID);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView's caller chain because getBaseActivity is only set
        // once onAttach has run.
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.search_friend);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result for another request code is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ID) {
            Uri contactData = data.getData();
            Cursor cursor = getActivity().getContentResolver().query(contactData, null, null, null, null);
            // An empty result closes the cursor and changes nothing.
            if(cursor.getCount()<=0){
                if(!cursor.isClosed())
                    cursor.close();
                return;
            }
            cursor.moveToFirst();
            // If the HAS_PHONE_NUMBER column is absent, hasPhone stays 0 and the contact is
            // treated as having no number.
            int hasPhone = 0;
            int idx = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            if(idx>=0) {
                hasPhone = cursor.getInt(idx);
            }
            if (hasPhone > 0) {
                final ArrayList<String> phoneNumList = new ArrayList<String>();
                //这是获取到了联系人ID
                idx = cursor.getColumnIndex("_id");
                String id = cursor.getString(idx);
                //调用系统方法获取到该联系人所有的号码，因为有的人是一个号码，有的是两个或俩个以上。所以在这用到了遍历。
                Cursor phones = this.getBaseActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id=?", new String[]{id}, null);
                String phoneNumber;
                // moveToFirst returns false when the contact has no phone rows, so the loop is
                // skipped and the list stays empty.
                if (phones.moveToFirst()) {
                    while (!phones.isAfterLast()) {
                        // For phone rows DATA1 holds the number as stored, for example "+86 139
                        // 1234 5678", which the cleanup turns into "13912345678".
                        int index = phones.getColumnIndex(ContactsContract.Contacts.Data.DATA1);
                        int typeindex = phones.getColumnIndex(ContactsContract.Contacts.Data.DATA2);
                        phones.getInt(typeindex);
                        // The field takes a national number, so spaces and a "+86" prefix go.
                        phoneNumber = phones.getString(index).replace(" ", "").replaceFirst("^\\+86", "");
                        phoneNumList.add(phoneNumber);
                        phones.moveToNext();
                    }
                }
                // Both cursors are closed before the list is used, so the dialog below holds only
                // plain strings.
                if(!phones.isClosed()){
                    phones.close();
                }
                if(!cursor.isClosed()){
                    cursor.close();
                }
                // No usable numbers means the field is left as it was.
                if(phoneNumList.size()==0)
                    return;
                // Exactly one number fills the field at once; two or more go through the chooser.
                if(phoneNumList.size()==1)
                {
                    if(editText!=null)
                        editText.setText(phoneNumList.get(0));
                }
                else
                {

                    // The array is built from phoneNumList in order, so the clicked index maps
                    // straight back to the list; -1 preselects no item.
                    final DialogFragment dialogFragment = AlertMessage.of(new AlertMessage.Maker() {
                        @Override
                        @NonNull
                        public Dialog onCreateDialog(Bundle savedInstanceState) {
                            String[] phoneItems = new String[phoneNumList.size()];
                            phoneItems = phoneNumList.toArray(phoneItems);
                            return new AlertDialog.Builder(getActivity())
                                    .setSingleChoiceItems(phoneItems, -1, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int index) {
                                            String phone = phoneNumList.get(index);
                                            if(editText!=null)
                                                editText.setText(phone);
                                            dialog.dismiss();
                                        }
                                    }).setCancelable(true).create();
                        }
                    });
                    dialogFragment.setCancelable(true);
                    // Results can arrive before onResume, and committing a fragment after state is
                    // saved throws IllegalStateException, so the dialog is delayed 600 ms. State may
                    // still be saved by then, so that commit allows state loss.
                    if(isResumed())
                        dialogFragment.show(getChildFragmentManager(), null);
                    else
                    {
                        // new Handler() takes the calling thread's looper, so the runnable runs on
                        // the main thread where onActivityResult is delivered.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getChildFragmentManager().beginTransaction().add(dialogFragment, null).commitAllowingStateLoss();
                            }
                        }, 600);
                    }
                }
            }
            else if(!cursor.isClosed()){
                cursor.close();
            }
        }
    }

    @Override
    public void onPause() {
        // Cancelling here stops a search from pushing a fragment or showing an alert after the
        // screen is paused; super then hides the keyboard and stops progress.
        if(task!=null)
        {
            task.CancelTask();
            task = null;
        }
        super.onPause();
    }

    /**
     * Shared by every search; beforeTask starts the progress indicator and both afterTask and
     * afterCancel stop it.
     */
    ITask.ITaskCallback<FriendResponse, Exception> taskCallback = new ITask.ITaskCallback<FriendResponse, Exception>() {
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
            // Errors thrown by the request are shown as an alert tied to this fragment.
            AlertMessage.showException(AddFriendsFragment.this, error);
        }

        @Override
        public void onSuccess(String identity, FriendResponse success) {
            // Only a success code opens the account details; any other code shows an alert, and
            // closing it passes the error code to TokenExpired.
            if(success.getError().getCode() == ServiceErrorEnum.SUCESS.getCode())
            {
                // The found friend becomes an Account copy, passed on with the isFriend flag and
                // display name.
                Friend frd = success.getInformation();
                Account acc = frd.cloneAccount();
                AccountDetailFragment fragment = AccountDetailFragment.newInstance(acc, success.isFriend(), FragmentHelper.getFriendName(frd));
                // The class name is used as the tag of the pushed fragment.
                getBaseActivity().Push(fragment, AccountDetailFragment.class.getName());
            }
            else
            {
                AlertMessage.showResponseAlert(getChildFragmentManager(), success.getError().getCode(), new AlertMessage.AlertCallBack() {
                    @Override
                    public void onClickClose(int code) {
                        FragmentHelper.TokenExpired(getActivity(), code);
                    }
                });
            }
        }
    };

    void Search()
    {
        if(editText!=null)
        {
            // The field holds a national number, so "13912345678" is validated and sent as
            // "+8613912345678".
            String phone = "+86" + editText.getText().toString();
            if(Utils.validMobilePhone(phone)) {
                // When checkNet returns false, nothing more is done here.
                if(getBaseActivity().checkNet())
                {
                    // Cancelling the earlier search means only the latest request can reach
                    // taskCallback.
                    if(task!=null)
                    {
                        task.CancelTask();
                        task = null;
                    }
                    FriendInformationRequest request = new FriendInformationRequest();
                    // Token and uid come from the stored session, so a logged-in account is
                    // assumed.
                    request.setToken(Session.getInstance(getActivity()).getToken());
                    request.setUid(Session.getInstance(getActivity()).getAccount().getUid());
                    request.setPhone(phone);
                    // createITaskAndExec builds and starts the task; SEARCH_ACCOUNT_IDENTITY is
                    // the identity passed to each callback.
                    task = TasksManager.createITaskAndExec(getActivity(), TasksManager.SEARCH_ACCOUNT_IDENTITY,
                            APIs.getInstance(getBaseActivity()).getSearchAccountHttp(),
                            request, taskCallback, FriendResponse.class);
                }
            }
            else
            {
                // Invalid numbers never reach the network.
                AlertMessage.InvalidPhone(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, so the view references are dropped; the null checks
        // above rely on this.
        editText = null;
        choseBtn = null;
        searchBtn = null;
        super.onDestroyView();
    }
}

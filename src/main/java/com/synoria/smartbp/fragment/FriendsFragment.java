/*
 * Lists the signed-in account's friends from a local content provider through a cursor loader, and
 * starts a server sync task to keep that data current. onCreateView builds a pull-to-refresh list
 * bound to a SimpleCursorAdapter and starts loader FRIENDS; onLoadFinished swaps in the cursor and
 * shows or hides an empty-state view. onResume calls sendRequest(false), which skips the sync if a
 * stored timestamp for the account is under ten minutes old, while pulling the list down calls
 * sendRequest(true) and ignores that timestamp. A receiver that is registered in onResume and
 * unregistered in onPause restarts the load when login status changes, and a long-press can send a
 * delete task for one friend.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synoria.smartbp.AccountActivity;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.content.Help;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.request.FriendListRequest;
import com.synoria.smartbp.request.HashRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.response.FriendsResponse;
import com.synoria.smartbp.threads.FriendSynTask;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.MyAsynHttpTask;
import com.synoria.smartbp.threads.TasksManager;
import com.synoria.smartbp.widget.MyListView;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;

/**
 * A simple {@link Fragment} subclass.
 */
public class FriendsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Maps column "gender" to header_holder and "markname" to name_holder, in the same order as
     * the two arrays; it is created with no cursor and gets one in onLoadFinished.
     */
    SimpleCursorAdapter simpleCursorAdapter;
    /**
     * Loader id used by both initLoader and restartLoader in startLoad.
     */
    public static final int FRIENDS = 512;
    /**
     * Item id given to the add-friend menu entry in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int ADD_FRIEND_ICON = 0x1111;
    /**
     * Set to null in onDestroyView, so code that can run after the view is gone must check it
     * first.
     */
    MyListView listView;
    View noFriendView;

    public static FriendsFragment newInstance() {

        FriendsFragment fragment = new FriendsFragment();
        // The instance is kept across configuration changes, so fields outlive the view, and
        // onCreateView rebuilds the views on the same object.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public FriendsFragment() {
        // Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        noFriendView = view.findViewById(R.id.no_friend_holder);
        TextView addFriendButton = (TextView) noFriendView.findViewById(R.id.add_friend_holder);

        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AddNewFriend();

            }
        });

        listView = (MyListView) view.findViewById(R.id.friend_list_holder);
        // Pattern for the "last updated" text that the list shows under the pull header.
        listView.setLastUpdatedDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        listView.setLockScrollWhileRefreshing(true);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes true so the ten-minute check in sendRequest is bypassed for a manual
                // pull.
                sendRequest(true);
            }
        });

        listView.setTextReleaseToRefresh(getString(R.string.release_to_refresh));
        listView.setTextRefreshing(getString(R.string.loading));
        listView.setTextPullToRefresh(getString(R.string.pull_to_refresh));
        listView.setShowLastUpdatedText(true);

        // A null cursor here is expected; FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch
        // the cursor it is later given.
        simpleCursorAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.layout_friend_item, null, new String[]{"gender",
                "markname"}, new int[]{R.id.header_holder, R.id.name_holder}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // Returning true tells the adapter this binder filled the view; false lets the
                // adapter bind any other column in its default way.
                boolean result = true;
                int idx_gender = cursor.getColumnIndex("gender");
                int idx_mark = cursor.getColumnIndex("markname");
                // Gender 1 gets the man icon and 2 the woman icon; any other value, for example 0,
                // gets the generic user icon.
                if (idx_gender == columnIndex) {
                    final ImageView iv = (ImageView) view;
                    int gender = cursor.getInt(idx_gender);
                    switch (gender) {
                        case 1:
                            iv.setImageResource(R.drawable.icon_man);
                            break;
                        case 2:
                            iv.setImageResource(R.drawable.icon_woman);
                            break;
                        default:
                            iv.setImageResource(R.drawable.icon_user);
                            break;
                    }
                } else if (idx_mark == columnIndex) {
                    final TextView tv = (TextView) view;
                    // The visible name comes from FragmentHelper.getFriendName over four columns,
                    // so Friend.Columns must include realname, nickname and phone as well as
                    // markname.
                    Friend friend = new Friend();
                    friend.setMarkname(cursor.getString(cursor.getColumnIndex("markname")));
                    friend.setRealname(cursor.getString(cursor.getColumnIndex("realname")));
                    friend.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                    friend.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    String name = FragmentHelper.getFriendName(friend);
                    tv.setText(name);
                } else {
                    result = false;
                }
                return result;
            }
        });

        listView.setAdapter(simpleCursorAdapter);

        // Runs after setAdapter so that onLoadFinished has an adapter to swap the cursor into;
        // with a retained instance the loader already exists and is restarted.
        startLoad();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                try {

                    // Reads the row at position + 1, the same offset the long-press handler uses,
                    // so the two handlers must stay in step.
                    Cursor c = (Cursor) adapterView.getItemAtPosition(position + 1);
                    Friend friend = Friend.getFriendFromCursor(c);
                    FriendInfoFragment fragment = FriendInfoFragment.newInstance(friend);
                    getBaseActivity().Push(fragment, null);
                } catch (Exception e) {
                    // Any failure here, such as a missing cursor at that index, is only logged and
                    // no screen is pushed.
                    Log.e(this.getClass().getName(), e.getMessage(), e);
                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, View view, final int position, long id) {

                // The row is read only when the user confirms, so it comes from the cursor the
                // adapter holds at that moment.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Cursor c = (Cursor) adapterView.getItemAtPosition(position + 1);
                            Friend friend = Friend.getFriendFromCursor(c);
                            deleteFriend(friend);
                        } catch (Exception e) {
                            Log.e(this.getClass().getName(), e.getMessage(), e);
                        }

                    }
                };

                // A null listener on the negative button just dismisses the dialog without
                // deleting.
                new AlertDialog.Builder(getActivity()).setCancelable(true).setMessage(R.string.delete_message).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, listener).show();

                // Returning true consumes the long-press so that the normal item click does not
                // also fire.
                return true;
            }
        });


        return view;
    }

    /**
     * If the loader already exists, restartLoader makes onCreateLoader run again with the current
     * session's uid, for example after a login change; initLoader on its own would keep the old
     * loader and its old query.
     */
    private void startLoad() {
        Loader loader = getLoaderManager().getLoader(FRIENDS);
        if (loader != null) {
            getLoaderManager().restartLoader(FRIENDS, null, this);
        } else {
            getLoaderManager().initLoader(FRIENDS, null, this);
        }
    }

    /**
     * Sends a delete request carrying token, uid and the friend's acc_id; with no network it does
     * nothing, and on success it takes no further action here.
     */
    public void deleteFriend(Friend friend) {

        if (getBaseActivity().checkNet()) {
            HashRequest request = new HashRequest();
            request.put("token", Session.getInstance(getActivity()).getToken());
            request.put("uid", Session.getInstance(getActivity()).getAccount().getUid());
            request.put("acc_id", friend.getAcc_id());

            MyAsynHttpTask<HashRequest, BaseResponse> task = new FriendSynTask.DeleteFriendTask(getActivity(), request,
                    new ITask.ITaskCallback<BaseResponse, Exception>() {
                        @Override
                        public void beforeTask(String identity) {
                            // Task callbacks can arrive after the fragment is paused or being
                            // removed, so progress and alerts are only touched while it is
                            // resumed.
                            if (!isResumed() || isRemoving())
                                return;
                            getBaseActivity().startProgress();
                        }

                        @Override
                        public void afterTask(String identity) {
                            if (!isResumed() || isRemoving())
                                return;

                            getBaseActivity().stopProgress();

                        }

                        @Override
                        public void afterCancel(String identity) {

                        }

                        @Override
                        public void onException(String identity, Exception error) {
                            if (!isResumed() || isRemoving())
                                return;
                            AlertMessage.showException(getChildFragmentManager(), error);
                        }

                        @Override
                        public void onSuccess(String identity, BaseResponse response) {
                            if (!isResumed() || isRemoving())
                                return;
                            // A non-success code shows an alert, and closing it opens
                            // AccountActivity only when the code is TOKEN_EXPIRED.
                            if (response.getError().getCode() != ServiceErrorEnum.SUCESS.getCode()) {

                                AlertMessage.showResponseAlert(getChildFragmentManager(), response.getError().getCode(), new AlertMessage.AlertCallBack() {
                                    @Override
                                    public void onClickClose(int errorCode) {
                                        if (errorCode == ServiceErrorEnum.TOKEN_EXPIRED.getCode()) {
                                            startActivity(new Intent().setClass(getBaseActivity(), AccountActivity.class));
                                        }
                                    }
                                });
                            }

                        }
                    });

            TasksManager.ExecTask(task);
        }
    }

    /**
     * foreRefresh false applies the ten-minute throttle and true skips it; both paths need the
     * network check to pass before a task runs.
     */
    public void sendRequest(boolean foreRefresh) {
        if (getBaseActivity().checkNet()) {

            if (!foreRefresh) {
                Cursor c = null;
                Help help = new Help();
                try {
                    // Looks up the account's stored sync record, the row with type 3 for this uid;
                    // only the first matching row is read.
                    c = getActivity().getContentResolver().query(Help.HELP, Help.Columns, "uid=? and type=?", new String[]{Integer.toString(Session.getInstance(getActivity()).getAccount().getUid()), Integer.toString(3)}, null);
                    if (c.getCount() > 0) {

                        c.moveToFirst();
                        help.setId(c.getLong(c.getColumnIndex("_id")));
                        help.setUid(c.getInt(c.getColumnIndex("uid")));
                        help.setType(c.getInt(c.getColumnIndex("type")));
                        help.setTimespan(c.getLong(c.getColumnIndex("timespan")));
                    }
                } finally {
                    // The cursor is closed even when reading a column throws.
                    if (c != null && !c.isClosed())
                        c.close();
                }

                // Skip the sync if the friend list was refreshed within the last 10 minutes
                if (System.currentTimeMillis() - help.getTimespan() <= 10 * 60 * 1000) {
                    // Example: a timespan 300000 ms old gives 300000 <= 600000, so nothing is
                    // sent; at 600001 ms old the sync goes ahead.
                    return;
                }
            }


            // The request carries the session token and uid, and its results come back through
            // friendTaskCallBack.
            FriendListRequest friendListRequest = new FriendListRequest();
            friendListRequest.setToken(Session.getInstance(getActivity()).getToken());
            friendListRequest.setUid(Session.getInstance(getBaseActivity()).getAccount().getUid());
            FriendSynTask friendTask = new FriendSynTask(getActivity(), friendListRequest, friendTaskCallBack);

            TasksManager.ExecTask(friendTask);
        } else {
            // No task runs, so the pull-to-refresh ends here.
            listView.onRefreshComplete();
        }
    }

    /**
     * Shared by every sync request. listView is null-checked, and the progress touched only while
     * resumed, because the view can be destroyed while a task is still running.
     */
    ITask.ITaskCallback<FriendsResponse, Exception> friendTaskCallBack = new ITask.ITaskCallback<FriendsResponse, Exception>() {
        @Override
        public void beforeTask(String identity) {
            if (isResumed() && !isRemoving())
                getBaseActivity().startProgress();
        }

        @Override
        public void afterTask(String identity) {
            if (isResumed() && !isRemoving())
                getBaseActivity().stopProgress();
            // The refresh header is closed even when the fragment is not resumed, so it is never
            // left spinning.
            if (listView != null) {
                listView.onRefreshComplete();
            }
        }

        @Override
        public void afterCancel(String identity) {
            // A cancelled task also closes the refresh header, since afterTask is a separate
            // callback.
            if (listView != null) {
                listView.onRefreshComplete();
            }
        }

        @Override
        public void onException(String identity, Exception error) {
            if (!isResumed() || isRemoving())
                return;
            // Alerts here are shown through this fragment, whereas deleteFriend passes its child
            // fragment manager.
            AlertMessage.showException(FriendsFragment.this, error);
        }

        @Override
        public void onSuccess(String identity, FriendsResponse response) {

            if (!isResumed() || isRemoving())
                return;

            if (response.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()) {
                // An empty server list shows the empty-state view in front of the list; any other
                // size hides it.
                if (response.getList().size() == 0) {
                    noFriendView.setVisibility(View.VISIBLE);
                    noFriendView.bringToFront();
                } else {
                    noFriendView.setVisibility(View.GONE);
                }
            } else {
                AlertMessage.showResponseAlert(FriendsFragment.this, response.getError().getCode(), new AlertMessage.AlertCallBack() {
                    @Override
                    public void onClickClose(int errorCode) {
                        // Closing the alert hands the error code to FragmentHelper.TokenExpired.
                        FragmentHelper.TokenExpired(getActivity(), errorCode);
                    }
                });

            }

        }
    };
    /**
     * Receives login status broadcasts only between onResume and onPause; it repeats the login
     * prompt check and reloads the list once a user is logged in.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentHelper.PleaseLoginOnResume(FriendsFragment.this);
            if (Session.getInstance(context).isLogin()) {
                startLoad();
            }

        }
    };

    @Override
    public void onPause() {

        // Pairs with registerReceiver in onResume, so every unregister follows a matching
        // register.
        getBaseActivity().unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        // Released because the retained fragment outlives its views; async callbacks check these
        // for null.
        noFriendView = null;
        listView = null;
        super.onDestroyView();
    }

    public void AddNewFriend() {

        getBaseActivity().Push(AddFriendsFragment.newInstance(), AddFriendsFragment.class.getName());

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity's title bar is set up once the activity exists, with a back control and the
        // friends title.
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.friends);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onResume() {

        super.onResume();

        FragmentHelper.PleaseLoginOnResume(this);
        // Makes the menu rebuild, so the add button matches the current login state.
        getBaseActivity().supportInvalidateOptionsMenu();

        // A sync is attempted only for a logged-in account, and it is still throttled by the
        // ten-minute check.
        if (Session.getInstance(getActivity()).isLogin()) {
            sendRequest(false);
        }

        IntentFilter filter = new IntentFilter();
        // Matches broadcasts with the login status action; the login category is accepted as well.
        filter.addCategory(Session.LOGIN_CATEGORY);
        filter.addAction(Session.LOGIN_STATUS_CHANGED);
        getBaseActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first so the add item is never added twice, and it appears only for
        // a logged-in user.
        menu.clear();

        if (Session.getInstance(getActivity()).isLogin()) {
            // Group 100, order 1, with the add-friend title and a plus icon that always shows in
            // the action bar.
            MenuItem addMenuItem = menu.add(100, ADD_FRIEND_ICON, 1, R.string.add_friend);
            addMenuItem.setIcon(R.drawable.plus_icon);
            MenuItemCompat.setShowAsAction(addMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case ADD_FRIEND_ICON:
                AddNewFriend();
                break;
            default:
                // Other ids go to the superclass, whose return value becomes the result.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // When no one is logged in, no loader is created and null is returned.
        CursorLoader cursorLoader = null;
        if (Session.getInstance(getActivity()).isLogin()) {
            // Selects only the rows whose uid equals the current account's uid.
            cursorLoader = new CursorLoader(getActivity(), Friend.FRIEND, Friend.Columns, "uid=?", new String[]{Integer.toString(Session.getInstance(getActivity()).getAccount().getUid())}, null);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // The adapter is null if the view has not been built, so the cursor is not swapped in that
        // case.
        if (simpleCursorAdapter != null) {
            simpleCursorAdapter.swapCursor(cursor);

            // A cursor with 0 rows shows the empty-state view; a null cursor or one with, say, 5
            // rows hides it.
            if (cursor != null && cursor.getCount() == 0) {
                if (noFriendView != null) {
                    noFriendView.setVisibility(View.VISIBLE);
                    noFriendView.bringToFront();
                }
            } else {
                if (noFriendView != null) {
                    noFriendView.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

        if (simpleCursorAdapter != null) {
            // Drops the adapter's cursor so it stops using the one the loader is releasing.
            simpleCursorAdapter.swapCursor(null);
        }
    }


}

/*
 * Shows the signed-in user's message log as a pull-to-refresh list, fed by a CursorLoader over the
 * Log.LOG provider rows for the current uid, and lets the user open or delete entries. Network
 * fetches go through sendRequest. It reads the per-user Help paging row to decide whether a fetch
 * is needed, then runs a LogsTask whose callback only ends the refresh spinner or reports an error
 * code. Tapping a row stamps its read time, then either toasts a system notice or looks up the
 * sender and pushes a profile or friend-request screen. A long press confirms, deletes on the
 * server, then deletes the local row. A login broadcast receiver is registered with the view and
 * removed with it, and it restarts or drops the loader when the login state changes.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.content.Help;
import com.synoria.smartbp.model.Log;
import com.synoria.smartbp.request.DeleteLogRequest;
import com.synoria.smartbp.request.FriendInformationRequest;
import com.synoria.smartbp.request.PageRequest;
import com.synoria.smartbp.response.DeleteLogResponse;
import com.synoria.smartbp.response.FriendResponse;
import com.synoria.smartbp.response.LogMsgResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.LogsTask;
import com.synoria.smartbp.threads.TasksManager;
import com.synoria.smartbp.widget.MyListView;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Loader id for the message cursor. onCreateLoader, onLoadFinished and onLoaderReset act only on
   * this id.
   */
  public static final int LOGS_IDENTITY = 100;
  public static final int HELP_IDENTITY = 101;
  public static final int LOG_IDENTITY = 102;
  /**
   * Set once sendRequest finds that the Help row's minimum equals LogsTask.NO_MIN while paging
   * backwards. From then on onScroll stops asking for older pages. It survives recreation through
   * onSaveInstanceState.
   */
  boolean noMin = false;
  private static final String NO_MIN = "NO_MIN";
  /**
   * Parser for the stored ltime text and the shorter format it is displayed in. Both are used only
   * by the view binder.
   */
  SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  SimpleDateFormat nDateTime = new SimpleDateFormat("MM-dd HH:mm");

  MyListView listView;
  /**
   * The instance is retained, so it and fields such as noMin outlive activity recreation instead
   * of being rebuilt.
   */
  public static MessageFragment newInstance() {
    MessageFragment msgFragment = new MessageFragment();
    msgFragment.setRetainInstance(true);
    return msgFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Restores the end-of-history flag when the fragment is rebuilt from saved state.
    if(savedInstanceState!=null) {
      noMin = savedInstanceState.getBoolean(NO_MIN);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(NO_MIN,noMin);
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_message, container, false);

    listView = (MyListView) view.findViewById(R.id.msg_listview_holder);
    listView.setLastUpdatedDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    listView.setLockScrollWhileRefreshing(true);
    listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A pull-down always fetches the newest page at once, bypassing the timespan check in
        // sendRequest.
        sendRequest(true,true);
      }
    });
    listView.setTextReleaseToRefresh(getString(R.string.release_to_refresh));
    listView.setTextRefreshing(getString(R.string.loading));
    listView.setTextPullToRefresh(getString(R.string.pull_to_refresh));
    listView.setShowLastUpdatedText(true);

    listView.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This acts only when the list is longer than the screen and older history may remain. The
        // distance is the number of rows below the visible ones. With 20 rows, 8 visible and the
        // first visible at index 11, the distance is 1, so an older page is requested immediately.
        if(visibleItemCount!=totalItemCount && !noMin) {
          int distance = totalItemCount-visibleItemCount-firstVisibleItem;
          if(distance>0 && distance<=1)
            sendRequest(false,true);
        }
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        new AlertDialog.Builder(getActivity())
            .setCancelable(true)
            .setMessage(R.string.confirm_delete)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                try {
                  Cursor cursor = (Cursor) listView.getItemAtPosition(position+1);
                  // lid is captured as final so the asynchronous callback later deletes exactly
                  // the row that was confirmed.
                  final long lid = cursor.getLong(cursor.getColumnIndex("lid"));
                  // When checkNet reports no network, no request is sent and the dialog simply
                  // closes.
                  if(getBaseActivity().checkNet()) {
                    final DeleteLogRequest request = new DeleteLogRequest();
                    request.setUid(Session.getInstance(getActivity()).getUid());
                    request.setToken(Session.getInstance(getActivity()).getToken());
                    request.setLid((int) lid);
                    TasksManager.createITaskAndExec(getBaseActivity(),
                        TasksManager.DELETE_MSG_IDENTITY,
                        APIs.getInstance(getBaseActivity()).getDeleteMsgHttp(),
                        request, new ITask.ITaskCallback<DeleteLogResponse, Exception>() {
                          @Override
                          public void beforeTask(String identity) {
                            // The progress and alert callbacks are skipped once the fragment is
                            // paused or being removed, because the task can finish after the user
                            // has left the screen.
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

                          }

                          @Override
                          public void onException(String identity, Exception e) {
                            if(isResumed() && !isRemoving())
                            AlertMessage.showException(getChildFragmentManager(),e);
                          }

                          @Override
                          public void onSuccess(String identity, DeleteLogResponse deleteLogResponse) {
                            // Only a success code removes the local row, through the content URI
                            // built from lid, so a server rejection leaves the list unchanged. Any
                            // other code shows an alert whose close handler passes the code to
                            // FragmentHelper.TokenExpired.
                            if(isResumed() && !isRemoving()) {
                              if (deleteLogResponse.getError().getCode() ==
                                  ServiceErrorEnum.SUCESS.getCode()) {
                                Uri uri = ContentUris.withAppendedId(Log.LOG,lid);
                                getActivity().getContentResolver().delete(uri,null,null);
                              } else {
                                AlertMessage.showResponseAlert(getChildFragmentManager(),
                                    deleteLogResponse.getError().getCode(),
                                    new AlertMessage.AlertCallBack() {
                                      @Override
                                      public void onClickClose(int code) {
                                        FragmentHelper.TokenExpired(getActivity(), code);
                                      }
                                    });
                              }
                            }
                          }
                        }, DeleteLogResponse.class);
                  }

                }catch (Exception ex) {
                  // Failures while reading the cursor or building the request are shown as a short
                  // toast instead of propagating.
                  Toast.makeText(getActivity(),ex.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                }

              }
            })
            .setNegativeButton(R.string.no, null)
            .show();
        // Returning true consumes the long press so it is not also handled as a click.
        return true;
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          Cursor cursor = (Cursor) parent.getItemAtPosition(position + 1);
          long lid = cursor.getLong(cursor.getColumnIndex("lid"));
          // The entry is marked read before anything else by writing the current time into
          // lreadtime. Once lreadtime is set, the binder stops drawing the row in bold.
          Uri uri = ContentUris.withAppendedId(Log.LOG,lid);
          ContentValues contentValues = new ContentValues();
          SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          contentValues.put("lreadtime",simpleDateFormat.format(new Date()));
          getActivity().getContentResolver().update(uri, contentValues, null, null);

          final int type = cursor.getInt(cursor.getColumnIndex("ltype"));

          // System notices have no sender to look up, so their content is simply toasted. Every
          // other type fetches the sender's account by fid.
          if (type == Log.SYSTEM_NOTICE) {
            Toast.makeText(getActivity(), cursor.getString(cursor.getColumnIndex("content")), Toast.LENGTH_SHORT).show();
          } else {
            if (getBaseActivity().checkNet()) {
              final int fid = cursor.getInt(cursor.getColumnIndex("fid"));
              // The fid and the request-type flag are read now because the cursor may have moved
              // or been swapped by the time the response arrives.
              final boolean isNeedAccept = type == Log.FRIEND_REQUEST_SLAVER;
              FriendInformationRequest request = new FriendInformationRequest();
              request.setUid(Session.getInstance(getActivity()).getAccount().getUid());
              request.setToken(Session.getInstance(getActivity()).getToken());
              request.setFid(cursor.getInt(cursor.getColumnIndex("fid")));

              TasksManager.createITaskAndExec(getActivity(),
                  TasksManager.SEARCH_ACCOUNT_IDENTITY,
                  APIs.getInstance(getActivity()).getSearchAccountHttp(),
                  request, new ITask.ITaskCallback<FriendResponse, Exception>() {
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

                    }

                    @Override
                    public void onException(String identity, Exception e) {
                      if(isResumed() && !isRemoving())
                      AlertMessage.showException(getChildFragmentManager(), e);
                    }

                    @Override
                    public void onSuccess(String identity, FriendResponse friendResponse) {
                      if(!isResumed() || isRemoving())
                        return;
                      if (friendResponse.getError().getCode() ==
                          ServiceErrorEnum.SUCESS.getCode()) {
                        // A friend request from someone who is not yet a friend opens the accept
                        // screen, which receives the log id and fid. Any other case, including an
                        // already accepted request, opens the basic profile with the friendship
                        // flag.
                        if (isNeedAccept && !friendResponse.isFriend()) {
                          FriendRequestFragment friendRequestFragment = FriendRequestFragment.newInstance(lid, fid, friendResponse.getInformation());
                          getBaseActivity().Push(friendRequestFragment, null);
                        } else {
                          BasicInfoFragment fragment = BasicInfoFragment.newInstance(friendResponse.getInformation(), friendResponse.isFriend());
                          getBaseActivity().Push(fragment, null);
                        }
                      } else {
                        AlertMessage.showResponseAlert(getChildFragmentManager(),
                            friendResponse.getError().getCode(),
                            new AlertMessage.AlertCallBack() {
                              @Override
                              public void onClickClose(int code) {
                                FragmentHelper.TokenExpired(getActivity(), code);
                              }
                            });
                      }
                    }
                  }, FriendResponse.class);
            }
          }
        } catch (Exception e) {
          // Any failure here is only logged, so the tap has no visible effect.
          android.util.Log.e(getClass().getName(), e.getMessage(), e);
        }
      }
    });
    // The adapter starts with no cursor, and onLoadFinished supplies one. The _id, content and
    // ltime columns map to the id, message and time views. Registering a content observer lets it
    // react to changes in the current cursor.
    simpleCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.layout_msg_item,
        null, new String[]{"_id", "content", "ltime"},
        new int[]{R.id.id_holder, R.id.msg_holder, R.id.datetime_holder},
        CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
       try {
         int pos = cursor.getColumnIndex("ltime");
         int msgIndex = cursor.getColumnIndex("content");
         int rIndex=cursor.getColumnIndex("lreadtime");
         // The binder handles ltime itself, shortening the full timestamp to month-day and
         // hour:minute. Text that does not parse is shown unchanged. Returning true stops the
         // adapter's default text binding for this column.
         if (columnIndex == pos) {
           String time = cursor.getString(pos);
           try {
             Date date = dateTime.parse(time);
             ((TextView) view).setText(nDateTime.format(date));
           } catch (Exception e) {
             ((TextView) view).setText(time);
           }
           return true;
         } else if (columnIndex == msgIndex) {
           // unread messages are shown in bold
           String rReadTime = cursor.getString(rIndex);
           if(Utils.isNullOrEmppty(rReadTime)) {
             ((TextView) view).getPaint().setFakeBoldText(true);
           } else {
             ((TextView) view).getPaint().setFakeBoldText(false);
           }
           // Returning false lets the adapter still set the message text, so only the bold style
           // is decided here.
           return false;
         }
       } catch (Exception ex) {}
        // Any other column, or an exception while binding, falls back to the default binding.
        return false;
      }
    });
    listView.setAdapter(simpleCursorAdapter);
    // The loader and the broadcast receiver are set up with each new view. onDestroyView
    // unregisters the receiver, so every view holds a single registration.
    startLoad();

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addCategory(Session.LOGIN_CATEGORY);
    intentFilter.addAction(Session.LOGIN_STATUS_CHANGED);
    getBaseActivity().registerReceiver(broadcastReceiver,intentFilter);
    return view;
  }

  private void startLoad(){
    // An existing loader is restarted rather than reused, so its query picks up the uid of whoever
    // is logged in now.
    Loader loader = getLoaderManager().getLoader(LOGS_IDENTITY);
    if(loader != null)
      getLoaderManager().restartLoader(LOGS_IDENTITY,null,this);
    else
      getLoaderManager().initLoader(LOGS_IDENTITY,null,this);
  }

  @Override
  public void onDestroyView() {
    getBaseActivity().unregisterReceiver(broadcastReceiver);
    // The list is cleared so the task callback, which may run after the view is gone, can tell
    // there is no list to update.
    listView = null;
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    FragmentHelper.PleaseLoginOnResume(this);
    if(Session.getInstance(getActivity()).isLogin()) {
      // A forced fetch happens only while the adapter has no cursor yet. Otherwise sendRequest
      // skips the fetch when the last one is recent enough.
      sendRequest(true,simpleCursorAdapter.getCursor()==null ? true:false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // On a login change the loader is restarted for the new user. On logout it is destroyed,
      // which resets the adapter to no cursor.
      FragmentHelper.PleaseLoginOnResume(MessageFragment.this);
      if(Session.getInstance(context).isLogin()) {
        startLoad();
      } else {
        getLoaderManager().destroyLoader(LOGS_IDENTITY);
      }
    }
  };

  /**
   * dir true asks for the newest entries and false for older ones, while isNow bypasses the time
   * check. The Help row with this uid and type 1 holds the user's paging state: the min and max
   * rows and the time of the last fetch. If no such row exists, a fresh Help with this uid and
   * type is passed to the task instead.
   */
  private void sendRequest(boolean dir,boolean isNow) {
    Cursor cursor = null;
    Help help = new Help();
    try {
      cursor = getActivity().getContentResolver().query(Help.HELP, null,
          "uid=? and type=?", new String[]{Integer.toString(Session.getInstance(getActivity()).getAccount().getUid()), Integer.toString(1)}, null);
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        help.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        help.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
        help.setType(cursor.getInt(cursor.getColumnIndex("type")));
        help.setMin(cursor.getInt(cursor.getColumnIndex("min_row")));
        help.setMax(cursor.getInt(cursor.getColumnIndex("max_row")));
        help.setTimespan(cursor.getLong(cursor.getColumnIndex("timespan")));
        // When paging backwards and the minimum already equals LogsTask.NO_MIN, there is nothing
        // older to fetch. The flag is set and the method returns, and the finally block still
        // closes the cursor.
        if(!dir && help.getMin()==LogsTask.NO_MIN) {
          noMin= true;
          return;
        }
      } else {
        help.setUid(Session.getInstance(getActivity()).getAccount().getUid());
        help.setType(1);
      }
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
    // Otherwise a fetch runs only when the stored timespan plus LogsTask.TIME is earlier than the
    // current time in milliseconds. When the fetch is skipped, the refresh spinner is ended here,
    // since no task will end it.
    if(isNow || help.getTimespan()+LogsTask.TIME<System.currentTimeMillis()) {
      PageRequest pageRequest = new PageRequest();
      pageRequest.setToken(Session.getInstance(getActivity()).getToken());
      pageRequest.setDirector(dir);
      pageRequest.setUid(Session.getInstance(getBaseActivity()).getAccount().getUid());
      // The Help state travels with the request into the task. The shared callback below only ends
      // the refresh and reports error codes.
      LogsTask logsTask = new LogsTask(getActivity(), pageRequest, callback, help);
      TasksManager.ExecTask(logsTask);
    } else {
      listView.onRefreshComplete();
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getBaseActivity().showBack();
    getBaseActivity().setMiddleTitle(R.string.message);
  }

  /**
   * This callback is shared by every LogsTask the fragment starts. A success code needs no action
   * here, and exceptions are dropped without any message.
   */
  ITask.ITaskCallback<LogMsgResponse,Exception> callback = new ITask.ITaskCallback<LogMsgResponse, Exception>() {
    @Override
    public void beforeTask(String identity) {
    }

    @Override
    public void afterTask(String identity) {
      // The view may already be destroyed when the task ends, hence the null check.
      if(listView!=null) {
        listView.onRefreshComplete();
      }
    }

    @Override
    public void afterCancel(String identity) {

    }

    @Override
    public void onException(String identity, Exception e) {
    }

    @Override
    public void onSuccess(String identity, LogMsgResponse logMsgResponse) {
      if(!isResumed() || isRemoving())
        return;
      if (logMsgResponse.getError().getCode() !=
          ServiceErrorEnum.SUCESS.getCode()) {
        AlertMessage.showResponseAlert(getChildFragmentManager(),
            logMsgResponse.getError().getCode(),
            new AlertMessage.AlertCallBack() {
              @Override
              public void onClickClose(int code) {
                FragmentHelper.TokenExpired(getActivity(), code);
              }
            });
      }
    }
  };
  SimpleCursorAdapter simpleCursorAdapter;
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // No loader is built while nobody is logged in.
    if (!Session.getInstance(getActivity()).isLogin())
      return null;
    switch (id) {
      case LOGS_IDENTITY: {
        // The query selects every log row for the current uid with no sort order given.
        return new CursorLoader(getActivity(), Log.LOG, null, "uid=?", new String[]{String.valueOf(Session.getInstance(getActivity()).getAccount().getUid())}, null);
      }
      default:
        return null;
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    switch (loader.getId()) {
      case LOGS_IDENTITY: {
        // swapCursor does not close the previous cursor; the loader owns the cursors it delivers
        // and closes them itself.
        simpleCursorAdapter.swapCursor(cursor);
        break;
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    switch (loader.getId()) {
      case LOGS_IDENTITY: {
        // Dropping the cursor before the loader closes it keeps the adapter from reading a closed
        // cursor.
        simpleCursorAdapter.swapCursor(null);
        break;
      }
    }
  }
}

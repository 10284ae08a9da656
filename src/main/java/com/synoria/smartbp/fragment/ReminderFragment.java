/*
 * Lists the current account's reminders through a CursorLoader bound to a SimpleCursorAdapter, and
 * keeps MyReminderReceiver alarms in step with each row. Tapping a row opens EditFragment with its
 * id, and the add menu item opens it with INVALID_ID. A long press asks for confirmation, then
 * cancels the alarm and deletes the row. The per-row switch writes ENABLE and sets or cancels the
 * alarm. The adapter lives with the view: it is made in onCreateView and nulled in onDestroyView,
 * and loader results are ignored while it is null.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.content.Reminder;
import com.synoria.smartbp.receiver.MyReminderReceiver;

import java.text.DateFormat;
import java.util.Date;

/**
 * The logged-in account's reminders: add, edit, enable and delete.
 */
public class ReminderFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * REMINDERS is the loader id shared by restartLoader and onCreateLoader. ADD_REMINDER is the
     * menu item id checked in onOptionsItemSelected.
     */
    private static final int REMINDERS = 768;
    private static final int ADD_REMINDER = 0x1112;
    SimpleCursorAdapter adapter;

    public static ReminderFragment newInstance() {
        return new ReminderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminder, container, false);
        ListView listView = (ListView) view.findViewById(R.id.reminders_list_holder);
        // The adapter starts with no cursor, and rows appear once onLoadFinished swaps one in. The
        // four columns bind to the four row views in the same order.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.layout_reminder_item, null,
                new String[]{Reminder.TIME, Reminder.TAG, Reminder.REPEATED, Reminder.ENABLE},
                new int[]{R.id.reminder_item_time_holder, R.id.reminder_item_tag_holder, R.id.reminder_item_repeat_holder, R.id.reminder_item_enable_holder}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // REPEATED is turned into readable text and ENABLE into the switch state. TIME and
                // TAG reach the final return false, so the adapter binds them as plain text.
                if (columnIndex == cursor.getColumnIndex(Reminder.REPEATED)) {
                    ((TextView) view).setText(Reminder.getRepeatedString(getActivity(), cursor.getString(columnIndex)));
                    return true;
                } else if (columnIndex == cursor.getColumnIndex(Reminder.ENABLE)) {
                    // These values are copied into finals now because the cursor will have moved
                    // on by the time the listener fires.
                    final long id = cursor.getLong(cursor.getColumnIndex(Reminder._ID));
                    final String time = cursor.getString(cursor.getColumnIndex(Reminder.TIME));
                    final String repeated = cursor.getString(cursor.getColumnIndex(Reminder.REPEATED));
                    CompoundButton enable = (CompoundButton) view;
                    // The listener is removed first so that binding a recycled row does not fire it.
                    enable.setOnCheckedChangeListener(null);
                    // Any stored value above 0 counts as enabled.
                    enable.setChecked(cursor.getInt(columnIndex) > 0);
                    enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setEnable(id, isChecked, time, repeated);
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // id is the row's _id as supplied by the cursor adapter.
                getBaseActivity().Push(EditFragment.newInstance(id), null);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, final long id) {
                new AlertDialog.Builder(getActivity()).setCancelable(true).setMessage(R.string.confirm_delete).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The alarm is cancelled before the row is deleted, using the same id that
                        // setEnable passes when scheduling.
                        MyReminderReceiver.CancelReminder(getActivity(), id);
                        getActivity().getContentResolver().delete(ContentUris.withAppendedId(Reminder.REMINDER, id), null, null);
                    }
                }).show();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.notice_setting);
        // restartLoader also reloads a loader kept from an earlier view of this fragment.
        getLoaderManager().restartLoader(REMINDERS, null, this);
    }

    @Override
    public void onDestroyView() {
        // Dropping the adapter with the view makes onLoadFinished and onLoaderReset skip late
        // results instead of touching a list that is gone.
        adapter = null;
        super.onDestroyView();
    }

    /**
     * The stored flag is written first, and the alarm follows it. time is parsed with the device's
     * short time format. If parsing fails, the error is only logged and no alarm is set, while the
     * row keeps its new enabled value.
     */
    private void setEnable(long id, boolean enable, String time, String repeated) {
        ContentValues values = new ContentValues();
        values.put(Reminder.ENABLE, enable);
        getActivity().getContentResolver().update(ContentUris.withAppendedId(Reminder.REMINDER, id), values, null, null);
        if (enable) {
            try {
                Date date = DateFormat.getTimeInstance(DateFormat.SHORT).parse(time);
                // The current moment is passed along with the parsed time of day and the repeat
                // string.
                MyReminderReceiver.setReminder(getActivity(), id, new Date(), date, repeated);
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        } else {
            MyReminderReceiver.CancelReminder(getActivity(), id);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first removes items added elsewhere or by earlier calls, so only the add item
        // shows.
        menu.clear();
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, ADD_REMINDER, 1, R.string.add), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ADD_REMINDER) {
            getBaseActivity().Push(EditFragment.newInstance(EditFragment.INVALID_ID), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows whose UID matches the session's uid are loaded, with the uid passed as a bound
        // selection argument.
        return new CursorLoader(getActivity(), Reminder.REMINDER, Reminder.columns, Reminder.UID + "=?",
                new String[]{Integer.toString(Session.getInstance(getActivity()).getUid())}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null) {
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }
}

/*
 * Shows blood-pressure readings for either the signed-in user's own account or, when built by
 * newInstance, another account, in three tabbed views: a pull-to-refresh table, a line chart of
 * systolic, diastolic and pulse, and a statistics page with a category pie chart. The rows come
 * from a CursorLoader over the local record provider. Each finished load stores the cursor in a
 * field, hands it to the list adapter, and rebuilds both charts and the summary text in
 * updateLineDate. Separately, sendGetRecordList starts a background RecordTask that pages records
 * from the server, using cached paging bounds and a sync time read from the Help provider. A
 * login-status broadcast, registered in onResume and removed in onPause, restarts the loader,
 * triggers a fresh fetch and rebuilds the menu.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Legend;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.content.Help;
import com.synoria.smartbp.model.BPRecord;
import com.synoria.smartbp.request.DeleteRecordRequest;
import com.synoria.smartbp.request.RecordsRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.response.RecordsResponse;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.RecordTask;
import com.synoria.smartbp.threads.TasksManager;
import com.synoria.smartbp.widget.MyListView;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own loader callback for the record cursor, and as the friend-picker callback that
 * opens a second instance of this fragment for the chosen account.
 */
public class GraphFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, FriendsDialogFragment.IFriend {
    /**
     * Text views on the statistics tab; updateLineDate fills each one from a formatted string
     * resource, and clears all of them when there are no rows.
     */
    TextView high_avrage_holder, high_highest_holder, high_lowest_holder,
            low_avrage_holder, low_highest_holder, low_lowest_holder,
            pulse_avrage_holder, pulse_highest_holder, pulse_lowest_holder,
            array_holder;
    TextView stateText;
    LineChart lineChart;
    MyListView listView;
    PieChart pieChart;
    private View content1, content2, content3;
    private Button tab1, tab2, tab3;
    /**
     * Selected tab, 0 to 2. It is saved in onSaveInstanceState, restored in onCreate, and replayed
     * in onCreateView so that a recreated view reopens the same tab.
     */
    private int index = 0;


    /**
     * dateTime and fromDateFormat both parse the stored rdatetime text. nDateTime formats the
     * table cells, toDateFormat the chart x labels, and stateFormat the date range in the summary.
     */
    SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat nDateTime = new SimpleDateFormat("MM-dd HH:mm");
    SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat toDateFormat = new SimpleDateFormat("MM-dd");
    SimpleDateFormat stateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Running totals and extremes for the statistics tab. Every call to updateLineDate resets them
     * before it scans the cursor, so values from a previous load never carry over.
     */
    int totalCount = 0;
    String endDate = "";
    String startDate = "";
    long totalSys = 0;
    long totaldia = 0;
    long totalPulse = 0;
    long totalArra = 0;
    int maxSys = 0;
    int minSys = 0;
    int maxDia = 0;
    int minDia = 0;
    int maxPulse = 0;
    int minPuls = 0;

    /**
     * Binds the loader's cursor to the table rows. onLoadFinished and onLoaderReset swap its
     * cursor, and bindView fills each row.
     */
    private SimpleCursorAdapter simpleCusorAdapter;
    /** The zoom the line chart holds from the last load; a new chart starts at 1. */
    private float zoomed = 1f;
    /**
     * Loader id shared by startLoad's getLoader, initLoader and restartLoader calls.
     */
    private static final int RECORD_IDENTITY = 0x0300;

    /**
     * Menu group and item ids added in onPrepareOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int GROUP = 0x0100;
    private static final int FRIEND = 0x0200;
    private static final int MEASURE = 0x0201;
    private static final int INPUT = 0x0202;

    /**
     * A single click handler for all three tab buttons. It marks the chosen tab's background,
     * shows only its matching content view, and records its position in index. Any view other than
     * tab1 or tab2 counts as the third tab.
     */
    private View.OnClickListener Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == tab1) {
                index = 0;
                tab1.setBackgroundResource(R.drawable.tab_chose);
                tab2.setBackgroundResource(R.drawable.tab_normal);
                tab3.setBackgroundResource(R.drawable.tab_normal);

                content1.setVisibility(View.VISIBLE);
                content2.setVisibility(View.GONE);
                content3.setVisibility(View.GONE);

            } else if (v == tab2) {
                index = 1;
                tab1.setBackgroundResource(R.drawable.tab_normal);
                tab2.setBackgroundResource(R.drawable.tab_chose);
                tab3.setBackgroundResource(R.drawable.tab_normal);

                content1.setVisibility(View.GONE);
                content2.setVisibility(View.VISIBLE);
                content3.setVisibility(View.GONE);
            } else {
                index = 2;
                tab1.setBackgroundResource(R.drawable.tab_normal);
                tab2.setBackgroundResource(R.drawable.tab_normal);
                tab3.setBackgroundResource(R.drawable.tab_chose);
                content1.setVisibility(View.GONE);
                content2.setVisibility(View.GONE);
                content3.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the tabs, the table, and both charts, then starts the loader last, so the adapter
        // and chart fields already exist when onLoadFinished calls updateLineDate.
        View root = inflater.inflate(R.layout.fragment_graph, container, false);


        high_avrage_holder = (TextView) root.findViewById(R.id.high_average_holder);
        high_highest_holder = (TextView) root.findViewById(R.id.high_highest_holder);
        high_lowest_holder = (TextView) root.findViewById(R.id.high_lowest_holder);
        low_avrage_holder = (TextView) root.findViewById(R.id.low_average_holder);
        low_highest_holder = (TextView) root.findViewById(R.id.low_highest_holder);
        low_lowest_holder = (TextView) root.findViewById(R.id.low_lowest_holder);
        pulse_avrage_holder = (TextView) root.findViewById(R.id.pulse_average_holder);
        pulse_highest_holder = (TextView) root.findViewById(R.id.pulse_highest_holder);
        pulse_lowest_holder = (TextView) root.findViewById(R.id.pulse_lowest_holder);
        array_holder = (TextView) root.findViewById(R.id.array_holder);
        content1 = root.findViewById(R.id.content1);
        content2 = root.findViewById(R.id.content2);
        content3 = root.findViewById(R.id.content3);

        // The three tab buttons are inflated and added to the TabWidget here in code. The strip is
        // disabled because the selected state is drawn through each button's background.
        TabWidget tab = (TabWidget) root.findViewById(R.id.tab_wight_holder);
        tab.setStripEnabled(false);
        tab1 = (Button) inflater.inflate(R.layout.layout_tab_button, null);
        tab2 = (Button) inflater.inflate(R.layout.layout_tab_button, null);
        tab3 = (Button) inflater.inflate(R.layout.layout_tab_button, null);
        tab.addView(tab1);
        tab.addView(tab2);
        tab.addView(tab3);

        tab1.setText(R.string.table);
        tab2.setText(R.string.graph);
        tab3.setText(R.string.stat);

        tab1.setOnClickListener(Listener);
        tab2.setOnClickListener(Listener);
        tab3.setOnClickListener(Listener);

        // Replays a click on the saved tab so the buttons and content visibility match index after
        // the view is recreated.
        Button selectedTab = tab1;
        if (index == 1)
            selectedTab = tab2;
        else if (index == 2)
            selectedTab = tab3;
        Listener.onClick(selectedTab);
        listView = (MyListView) root.findViewById(R.id.table_holder);
        View header = inflater.inflate(R.layout.layout_record_header, null);
        listView.addHeaderView(header);

        // The pull-to-refresh header shows the last update time in this format.
        listView.setLastUpdatedDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        listView.setLockScrollWhileRefreshing(true);
        // A pull asks for newer records (director true) and forces the request (remain true), so
        // it is sent even if the last sync is recent.
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sendGetRecordList(true, true);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When every item fits on screen there is nothing below to page in.
                if (visibleItemCount == totalItemCount)
                    return;
                // noMin is set in sendGetRecordList when the cached min_row is negative, and
                // cleared there when it is not.
                if (noMin)
                    return;
                // Counts the items below the visible range. Example: 52 items, 10 visible, first
                // visible at 41 gives surplus 1, so the next older page is requested. At 40 the
                // surplus is 2 and nothing is sent. Header rows count toward totalItemCount.
                int surplus = totalItemCount - visibleItemCount - firstVisibleItem;
                if (surplus > 0 && surplus <= 1) {
                    // Asks for older records (director false). sendGetRecordList still declines
                    // when the cached min_row is negative, and checks again itself.
                    sendGetRecordList(true, false);
                }
            }
        });
        listView.setTextReleaseToRefresh(getString(R.string.release_to_refresh));
        listView.setTextRefreshing(getString(R.string.loading));
        listView.setTextPullToRefresh(getString(R.string.pull_to_refresh));
        listView.setShowLastUpdatedText(true);

        // FLAG_REGISTER_CONTENT_OBSERVER lets the adapter react to changes reported on its cursor.
        // The from/to column mapping is kept, but the bindView override below sets every view
        // itself and does not call super.
        simpleCusorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.layout_record_item, null,
                new String[]{"systolic", "diastolic",
                        "pulse", "arrhythmia", "rdatetime"},
                new int[]{R.id.systolic, R.id.diastolic, R.id.pulse, R.id.heart, R.id.datetime_holder}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ImageView heart = (ImageView) view.findViewById(R.id.heart);
                // A positive arrhythmia count shows the heart icon. Zero or a negative value hides
                // it.
                if (cursor.getInt(cursor.getColumnIndex("arrhythmia")) > 0) {
                    heart.setVisibility(View.VISIBLE);
                } else {
                    heart.setVisibility(View.GONE);
                }
                int sbp = cursor.getInt(cursor.getColumnIndex("systolic"));
                int dbp = cursor.getInt(cursor.getColumnIndex("diastolic"));
                TextView textView = (TextView) view.findViewById(R.id.systolic);
                textView.setText(Integer.toString(sbp));
                textView = (TextView) view.findViewById(R.id.diastolic);
                textView.setText(Integer.toString(dbp));
                textView = (TextView) view.findViewById(R.id.pulse);
                textView.setText(Integer.toString(cursor.getInt(cursor.getColumnIndex("pulse"))));
                textView = (TextView) view.findViewById(R.id.datetime_holder);
                String rdatetime = cursor.getString(cursor.getColumnIndex("rdatetime"));

                // rdatetime is shortened to month-day hour:minute. Text that does not parse is
                // shown exactly as stored.
                try {
                    textView.setText(nDateTime.format(dateTime.parse(rdatetime)));
                } catch (Exception ex) {
                    textView.setText(rdatetime);
                }

                // The row background comes from the blood-pressure category of systolic and
                // diastolic, the same category used for the pie slices.
                BPRecord.MeasureCheckerResult result = BPRecord.checkResult(sbp, dbp);
                view.setBackgroundColor(BPRecord.getRecordDataColor(result));

            }
        };
        simpleCusorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                return false;
            }
        });
        listView.setAdapter(simpleCusorAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position + 2);
                ShowDetail(cursor);
            }
        });

        // Delete-on-long-press is attached only when the fragment has no arguments, that is, only
        // when viewing the user's own records. A friend's list built by newInstance cannot delete.
        if (getArguments() == null)
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
                    new AlertDialog.Builder(getActivity()).setCancelable(true).setMessage(R.string.confirm_delete).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // With no network the delete stops here, even for a signed-out
                                // user whose delete would only be local.
                                if (!getBaseActivity().checkNet())
                                    return;
                                Cursor cursor = (Cursor) parent.getItemAtPosition(position + 2);
                                DeleteRecordRequest deleteRecordRequest = new DeleteRecordRequest();
                                deleteRecordRequest.setToken(Session.getInstance(getActivity()).getToken());
                                deleteRecordRequest.setUid(Session.getInstance(getActivity()).getUid());
                                deleteRecordRequest.setRid(cursor.getInt(cursor.getColumnIndex("rid")));
                                // Signed out, the record lives only in the local provider, so its
                                // row is deleted directly through the record URI with rid
                                // appended. Signed in, a DeleteRecordTask sends the request to the
                                // server.
                                if (!Session.getInstance(getActivity()).isLogin()) {
                                    long rid = deleteRecordRequest.getRid();
                                    Uri url = ContentUris.withAppendedId(BPRecord.BPRECORD, rid);
                                    getBaseActivity().getContentResolver().delete(url, null, null);
                                } else {
                                    RecordTask.DeleteRecordTask task = new RecordTask.DeleteRecordTask(getActivity(), deleteRecordRequest, new ITask.ITaskCallback<BaseResponse, Exception>() {
                                        @Override
                                        public void beforeTask(String id) {
                                            // Progress and error UI are shown only while the
                                            // fragment is resumed and not being removed, because
                                            // the task may finish after the user has left.
                                            if (isResumed() && !isRemoving())
                                                getBaseActivity().startProgress();
                                        }

                                        @Override
                                        public void afterTask(String id) {
                                            if (isResumed() && !isRemoving())
                                                getBaseActivity().stopProgress();
                                        }

                                        @Override
                                        public void afterCancel(String id) {

                                        }

                                        @Override
                                        public void onException(String id, Exception e) {
                                            if (isResumed() && !isRemoving())
                                                AlertMessage.showException(getChildFragmentManager(), e);
                                        }

                                        @Override
                                        public void onSuccess(String id, BaseResponse result) {
                                            // The response code goes to the alert with a CallBack,
                                            // whose close handler passes the code to
                                            // FragmentHelper.TokenExpired. Unlike the other
                                            // callbacks, this one has no resumed check.
                                            AlertMessage.showResponseAlert(getChildFragmentManager(), result.getError().getCode(), new CallBack());
                                        }
                                    });
                                    TasksManager.ExecTask(task);
                                }
                            } catch (Exception ex) {
                                // Any failure while building or sending the delete is logged, and
                                // the dialog closes without further notice.
                                Log.e(getClass().getName(), ex.getMessage(), ex);
                            }
                        }
                    }).show();
                    return true;
                }
            });
        stateText = (TextView) root.findViewById(R.id.info_holder);
        lineChart = (LineChart) root.findViewById(R.id.linechar_holder);
        // A freshly inflated chart starts unzoomed, so the stored factor is reset to match.
        // updateLineDate can then divide it out correctly.
        zoomed = 1f;
        lineChart.setStartAtZero(false);
        lineChart.setDescription("");
        lineChart.setDrawBorder(true);
        lineChart.setBorderPositions(new BarLineChartBase.BorderPosition[]{BarLineChartBase.BorderPosition.TOP});
        lineChart.setHighlightEnabled(true);
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex) {
                // Each chart entry's x index is its row position in the loaded cursor, because
                // updateLineDate numbers entries in cursor order. Moving to that position and
                // opening the detail dialog shows the tapped reading. The shared cursor's position
                // moves as a result.
                if (cursor != null) {
                    try {
                        cursor.moveToPosition(e.getXIndex());
                        ShowDetail(cursor);
                    } catch (Exception ex) {

                    }

                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // Slices show percentages of the reading count, with their category labels.
        pieChart = (PieChart) root.findViewById(R.id.pie_chart);
        pieChart.setDescription("");
        pieChart.setDrawCenterText(true);
        pieChart.setCenterText(getString(R.string.blood));
        pieChart.setUsePercentValues(true);
        pieChart.setRotationAngle(0);
        pieChart.setDrawXValues(true);
        pieChart.setDrawYValues(true);
        pieChart.setHighlightEnabled(true);
        pieChart.setDrawHoleEnabled(false);
        pieChart.setValueTextColor(Color.BLACK);
        pieChart.setHoleColor(Color.rgb(235, 235, 235));
        // Loading starts after all views are ready, because onLoadFinished can run immediately
        // when the loader already holds data.
        startLoad();

        return root;
    }

    /**
     * The dialog keeps a reference to the same cursor rather than copying its values. It reads the
     * row at the cursor's position at the time its view is built.
     */
    private void ShowDetail(final Cursor cursor) {
        if (cursor == null)
            return;
        DetailDialog dialogFragment = new DetailDialog();
        dialogFragment.cursor = cursor;
        dialogFragment.setCancelable(true);
        dialogFragment.show(getChildFragmentManager(), null);
    }

    /** A public static class: the support library refuses to show an anonymous fragment. */
    public static class DetailDialog extends DialogFragment {
        /**
         * Set directly by ShowDetail before show(). It is not saved in the fragment arguments.
         */
        Cursor cursor;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Restored by the framework, it has lost its cursor: it closes instead, with no view.
                if (cursor == null) {
                    setShowsDialog(false);
                    dismiss();
                }
            }

            @Override
            public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
                // Returning no view is allowed because onCreate has already dismissed a dialog
                // that has no cursor.
                if (cursor == null)
                    return null;
                View view = inflater.inflate(R.layout.layout_record_result, container, false);
                TextView tvDate, tvSys, tvDia, tvPulse, tvArr, tvState;
                tvDate = (TextView) view.findViewById(R.id.date_holder);
                tvSys = (TextView) view.findViewById(R.id.sys_holder);
                tvDia = (TextView) view.findViewById(R.id.dia_holder);
                tvPulse = (TextView) view.findViewById(R.id.pulse_holder);
                tvArr = (TextView) view.findViewById(R.id.arr_holder);
                tvState = (TextView) view.findViewById(R.id.result_holder);
                String date = cursor.getString(cursor.getColumnIndex("rdatetime"));

                // A missing date becomes empty text, so the date line still renders.
                if (Utils.isNullOrEmppty(date)) {
                    date = "";
                }

                int sys = cursor.getInt(cursor.getColumnIndex("systolic"));
                int dia = cursor.getInt(cursor.getColumnIndex("diastolic"));
                int pulse = cursor.getInt(cursor.getColumnIndex("pulse"));
                int arrhythmia = cursor.getInt(cursor.getColumnIndex("arrhythmia"));

                tvDate.setText(Html.fromHtml(getString(R.string.rdate, date)));
                tvSys.setText(Html.fromHtml(getString(R.string.sys_result, Integer.toString(sys))));
                tvDia.setText(Html.fromHtml(getString(R.string.dia_result, Integer.toString(dia))));
                tvPulse.setText(Html.fromHtml(getString(R.string.pulse_result, Integer.toString(pulse))));
                // The arrhythmia line is only made visible here. Without arrhythmia it keeps
                // whatever visibility the layout gives it.
                if (arrhythmia > 0) {
                    tvArr.setText(R.string.arr_result);
                    tvArr.setVisibility(View.VISIBLE);
                }
                String result = BPRecord.getResultString(getActivity(), BPRecord.checkResult(sys, dia));
                tvState.setText(Html.fromHtml(getString(R.string.bp_result, result)));
                return view;
            }

            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                Dialog dialog = super.onCreateDialog(savedInstanceState);
                if (dialog != null) {
                    dialog.setTitle(R.string.detail);
                    dialog.setCanceledOnTouchOutside(true);
                }
                return dialog;
            }
    }

    /**
     * Scans the whole cursor once, from newest to oldest, since the loader sorts by rdatetime
     * DESC. The scan builds the three line series, x labels, per-category counts, totals and
     * extremes, then replaces the data of both charts. It also runs with a null or empty cursor,
     * and then yields empty charts and the no-data summary.
     */
    public void updateLineDate() {
        totalCount = 0;
        endDate = "";
        startDate = "";
        totalSys = 0;
        totaldia = 0;
        totalPulse = 0;
        totalArra = 0;
        maxSys = 0;
        minSys = 0;
        maxDia = 0;
        minDia = 0;
        maxPulse = 0;
        minPuls = 0;
        ArrayList<Entry> sys = new ArrayList<>();
        ArrayList<Entry> dia = new ArrayList<>();
        ArrayList<Entry> pulse = new ArrayList<>();
        ArrayList<String> xAxisValue = new ArrayList<>();
        ArrayList<Entry> pieEntry = new ArrayList<>(6);
        ArrayList<String> pieAxisValue = new ArrayList<>(6);

        // One counter per category code. result.getCode() indexes the array directly, and the pie
        // loop maps each index back through valueOfCode.
        long[] categoryCounts = new long[6];

        categoryCounts[0] = 0;
        categoryCounts[1] = 0;
        categoryCounts[2] = 0;
        categoryCounts[3] = 0;
        categoryCounts[4] = 0;
        categoryCounts[5] = 0;
        // Without rows, the text views are cleared here, but the code still falls through to build
        // empty chart data below. The charts therefore also lose any previous series.
        if (cursor == null || cursor.getCount() <= 0) {
            stateText.setText(R.string.no_data);
            high_avrage_holder.setText(null);
            high_highest_holder.setText(null);
            high_lowest_holder.setText(null);
            low_avrage_holder.setText(null);
            low_highest_holder.setText(null);
            low_lowest_holder.setText(null);
            pulse_avrage_holder.setText(null);
            pulse_highest_holder.setText(null);
            pulse_lowest_holder.setText(null);
            array_holder.setText(null);
        } else {
            totalCount = cursor.getCount();
            cursor.moveToFirst();
            int i = 0;
            Date date = null;
            // Entries use the loop counter i as the x index, which matches the cursor row
            // position. The line chart's select handler relies on this.
            do {
                int systolic = cursor.getInt(cursor.getColumnIndex("systolic"));
                int diastolic = cursor.getInt(cursor.getColumnIndex("diastolic"));
                int pulseValue = cursor.getInt(cursor.getColumnIndex("pulse"));
                sys.add(new Entry(systolic, i));
                dia.add(new Entry(diastolic, i));
                pulse.add(new Entry(pulseValue, i));
                String dateLabel = cursor.getString(cursor.getColumnIndex("rdatetime"));
                date = null;
                try {
                    date = fromDateFormat.parse(dateLabel);
                    dateLabel = toDateFormat.format(date);
                    xAxisValue.add(dateLabel);
                    // Row 0 is the newest reading, so it gives the end of the date range.
                    if (i == 0) {
                        endDate = stateFormat.format(date);
                    }
                } catch (Exception ex) {
                    // An unparseable date still adds an empty label, so the labels stay aligned
                    // one-to-one with the entries.
                    xAxisValue.add("");
                }
                BPRecord.MeasureCheckerResult result = BPRecord.checkResult(systolic, diastolic);
                categoryCounts[result.getCode()] = categoryCounts[result.getCode()] + 1;
                totalSys = totalSys + systolic;
                totaldia = totaldia + diastolic;
                totalPulse = totalPulse + pulseValue;
                // The first row seeds the minimum and maximum values. Seeding with 0 would make
                // every minimum stay 0.
                if (i == 0) {
                    maxSys = systolic;
                    minSys = systolic;
                    maxDia = diastolic;
                    minDia = diastolic;
                    maxPulse = pulseValue;
                    minPuls = pulseValue;
                } else {
                    minSys = Math.min(minSys, systolic);
                    maxSys = Math.max(maxSys, systolic);
                    minDia = Math.min(minDia, diastolic);
                    maxDia = Math.max(maxDia, diastolic);
                    minPuls = Math.min(minPuls, pulseValue);
                    maxPulse = Math.max(maxPulse, pulseValue);
                }
                if (cursor.getInt(cursor.getColumnIndex("arrhythmia")) > 0) {
                    totalArra++;
                }
                i++;
            } while (cursor.moveToNext());
            // After the loop, date holds the last row, which is the oldest reading. If that row
            // failed to parse, date is null, format throws, and startDate keeps its empty reset
            // value.
            try {
                startDate = stateFormat.format(date);
            } catch (Exception ex) {

            }
            stateText.setText(getString(R.string.stat_info, startDate, endDate, String.valueOf(totalCount)));
            // Averages use integer division, which truncates. Example: systolic totals 362 over 3
            // rows give 120. totalCount is at least 1 in this branch, so it never divides by zero.
            high_avrage_holder.setText(getString(R.string.press_data, String.valueOf(totaldia / totalCount)));
            high_highest_holder.setText(getString(R.string.press_data, String.valueOf(maxDia)));
            high_lowest_holder.setText(getString(R.string.press_data, String.valueOf(minDia)));
            low_avrage_holder.setText(getString(R.string.press_data, String.valueOf(totalSys / totalCount)));
            low_highest_holder.setText(getString(R.string.press_data, String.valueOf(maxSys)));
            low_lowest_holder.setText(getString(R.string.press_data, String.valueOf(minSys)));
            pulse_avrage_holder.setText(getString(R.string.pulse_data, String.valueOf(totalPulse / totalCount)));
            pulse_highest_holder.setText(getString(R.string.pulse_data, String.valueOf(maxPulse)));
            pulse_lowest_holder.setText(getString(R.string.pulse_data, String.valueOf(minPuls)));
            if (totalArra == 0) {
                array_holder.setText(null);
            } else {
                array_holder.setText(getString(R.string.arra_result, String.valueOf(totalArra)));
            }

        }
        // The three series share one styling pattern and differ only in color and label. Their
        // order in dataSets is systolic, diastolic, pulse.
        LineDataSet sys_data = new LineDataSet(sys, getString(R.string.sys_info) + " " + getString(R.string.mmHg));
        sys_data.enableDashedLine(10, 5, 0);
        sys_data.setColor(getResources().getColor(R.color.color_5a6471));
        sys_data.setCircleColor(getResources().getColor(R.color.color_5a6471));
        sys_data.setLineWidth(1f);
        sys_data.setCircleSize(4f);
        sys_data.setFillAlpha(65);
        sys_data.setFillColor(getResources().getColor(R.color.color_5a6471));
        LineDataSet dia_data = new LineDataSet(dia, getString(R.string.dia_info) + " " + getString(R.string.mmHg));
        dia_data.enableDashedLine(10, 5, 0);
        dia_data.setColor(getResources().getColor(R.color.color_5aca71));
        dia_data.setCircleColor(getResources().getColor(R.color.color_5aca71));
        dia_data.setLineWidth(1f);
        dia_data.setCircleSize(4f);
        dia_data.setFillAlpha(65);
        dia_data.setFillColor(getResources().getColor(R.color.color_5aca71));
        LineDataSet pulse_data = new LineDataSet(pulse, getString(R.string.beat) + " " + getString(R.string.pulse));
        pulse_data.enableDashedLine(10, 5, 0);
        pulse_data.setColor(getResources().getColor(R.color.color_08bcef));
        pulse_data.setCircleColor(getResources().getColor(R.color.color_08bcef));
        pulse_data.setLineWidth(1f);
        pulse_data.setCircleSize(4f);
        pulse_data.setFillAlpha(65);
        pulse_data.setFillColor(getResources().getColor(R.color.color_08bcef));
        ArrayList<LineDataSet> dataSets = new ArrayList<>(3);
        dataSets.add(sys_data);
        dataSets.add(dia_data);
        dataSets.add(pulse_data);
        LineData lineData = new LineData(xAxisValue, dataSets);
        // The zoom factor grows with the number of points. 50 points give 5.0, and fewer than 10
        // points give a factor below 1. zoom scales the chart's current zoom, which never falls
        // below 1, so the factor applied by the last load is divided out.
        float zoomFactor = xAxisValue.size() / 10.0f;
        lineChart.setData(lineData);
        lineChart.zoom(zoomFactor / zoomed, 1, 0, 0);
        // Example: 50 points give factor 5. With zoomed at 1 the chart zooms by 5, and zoomed
        // becomes 5. A later load of 5 points gives 0.5, so zoom is called with 0.1 and zoomed
        // returns to 1.
        zoomed = Math.max(zoomFactor, 1f);


        ArrayList<Integer> color = new ArrayList<>();
        int sliceIndex = 0;
        // Only non-empty categories get a slice. sliceIndex counts only those categories, so entry x
        // indices stay contiguous and aligned with pieAxisValue and color.
        for (int i = 0; i < categoryCounts.length; i++) {
            BPRecord.MeasureCheckerResult result = BPRecord.MeasureCheckerResult.valueOfCode(i);
            if (categoryCounts[i] > 0) {
                pieAxisValue.add(BPRecord.getResultString(getActivity(), result));
                // The category is attached as entry data, so the pie's select handler can cast it
                // back and name the slice.
                pieEntry.add(new Entry(categoryCounts[i], sliceIndex, result));
                color.add(BPRecord.getRecordDataColor(result));
                sliceIndex++;
            }
        }

        PieDataSet pieDataSet = new PieDataSet(pieEntry, getString(R.string.blood));
        pieDataSet.setColors(color);
        pieDataSet.setSliceSpace(3f);
        PieData pieData = new PieData(pieAxisValue, pieDataSet);
        pieChart.setData(pieData);
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex) {
                if (e != null) {
                    // The cast holds because every pie entry is built with a MeasureCheckerResult
                    // as its data. The toast shows the category name and its reading count.
                    BPRecord.MeasureCheckerResult result = (BPRecord.MeasureCheckerResult) e.getData();
                    Toast.makeText(getActivity(), BPRecord.getResultString(getActivity(), result) + " 共" + (int) e.getVal() + "次", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // Clears any highlighted slice left from the previous data before the chart redraws.
        pieChart.highlightValues(null);
        Legend legend = pieChart.getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(5f);
        pieChart.invalidate();
    }

    @Override
    public void onDestroyView() {
        // Drops references to the tab buttons and content views once the view is gone. The other
        // view fields are reassigned in the next onCreateView.
        content1 = null;
        content2 = null;
        content3 = null;
        tab1 = null;
        tab2 = null;
        tab3 = null;
        super.onDestroyView();
    }

    private static final String ACC_ID_KEY = "ACC_ID_KEY";
    private static final String NAME_KEY = "NAME_KEY";

    /**
     * Arguments mark a view of another account's records. Their presence turns off deletion and
     * the friends and measure menu items, and switches the title and loader query to that account.
     */
    public static GraphFragment newInstance(int accid, String name) {

        Bundle args = new Bundle();
        args.putInt(ACC_ID_KEY, accid);
        args.putString(NAME_KEY, name);

        GraphFragment fragment = new GraphFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restored here, before onCreateView runs, so the saved tab is in place when the click is
        // replayed.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("TAB_INDEX", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("TAB_INDEX", index);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks for newer records when signed in. Without remain, the request is sent
        // only if the sync state in Help is missing or older than ten minutes.
        if (Session.getInstance(getActivity()).isLogin())
            sendGetRecordList(false, true);
        // The receiver is registered on every resume and unregistered in onPause, so login changes
        // are only handled while the fragment is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(Session.LOGIN_CATEGORY);
        intentFilter.addAction(Session.LOGIN_STATUS_CHANGED);
        getBaseActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    private void startLoad() {
        // restartLoader makes onCreateLoader run again, which picks up a new query after a login
        // change. initLoader would reuse the existing loader and its old query.
        if (getLoaderManager().getLoader(RECORD_IDENTITY) != null) {
            getLoaderManager().restartLoader(RECORD_IDENTITY, null, this);
        } else {
            getLoaderManager().initLoader(RECORD_IDENTITY, null, this);
        }
    }

    @Override
    public void onPause() {
        getBaseActivity().unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    /**
     * True while the cached min_row for the account is negative. Both onScroll and
     * sendGetRecordList use it to skip requests for older records.
     */
    private boolean noMin = false;

    /**
     * remain forces a request even when the last sync is recent. director chooses direction: true
     * asks from max_row (newer records), false asks from min_row (older records). When offline or
     * signed out, the request is skipped and only the refresh indicator is stopped.
     */
    public void sendGetRecordList(boolean remain, boolean director) {
        if (!getBaseActivity().checkNet()) {
            listView.onRefreshComplete();
            return;
        }

        if (Session.getInstance(getActivity()).isLogin()) {
            int min = 0;
            int max = 0;
            // Reset on every call, so it reflects only the Help row read below.
            noMin = false;
            long dur = 10 * 60 * 1000;
            int acc_id = 0;
            if (getArguments() == null)
                acc_id = Session.getInstance(getActivity()).getAccount().getUid();
            else
                acc_id = getArguments().getInt(ACC_ID_KEY);
            Cursor cursor = null;
            try {
                // Reads the paging bounds and last sync time that Help stores for this account.
                // The cursor is closed in the finally block on every path.
                cursor = getActivity().getContentResolver().query(Help.HELP, Help.Columns, "uid=? and type=?", new String[]{Integer.toString(acc_id), Integer.toString(2)}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    min = cursor.getInt(cursor.getColumnIndex("min_row"));
                    max = cursor.getInt(cursor.getColumnIndex("max_row"));
                    if (min < 0) {
                        noMin = true;
                    }
                    long lastSync = cursor.getLong(cursor.getColumnIndex("timespan"));
                    // Syncs older than ten minutes (600000 ms) force a request. A missing Help row
                    // does the same, so the first visit always fetches.
                    if ((lastSync + dur) < System.currentTimeMillis()) {
                        remain = true;
                    }
                } else {
                    remain = true;
                }
            } finally {
                if (cursor != null && cursor.isClosed() == false) {
                    cursor.close();
                }
            }

            // Stops when nothing forces a request, or when older records are asked for but the
            // cached min_row is negative. Requests for newer records ignore noMin.
            if (!remain || (!director && noMin))
                return;

            RecordsRequest request = new RecordsRequest();
            request.setUid(Session.getInstance(getActivity()).getAccount().getUid());
            request.setAcc_id(acc_id);
            request.setToken(Session.getInstance(getActivity()).getToken());
            request.setDirector(director);
            // Each request asks for 50 records, starting at the cached bound for the chosen
            // direction.
            request.setIndex(director ? max : min);
            request.setCount(50);
            RecordTask task = new RecordTask(getActivity(), request, new ITask.ITaskCallback<RecordsResponse, Exception>() {
                @Override
                public void beforeTask(String id) {

                }

                @Override
                public void afterTask(String id) {
                    // listView is checked as well, because the task can finish after the view has
                    // been torn down.
                    if (isResumed() && !isRemoving() && listView != null) {
                        listView.onRefreshComplete();
                    }
                }

                @Override
                public void afterCancel(String id) {

                }

                @Override
                public void onException(String id, Exception e) {
                    if (isResumed() && !isRemoving()) {
                        AlertMessage.showException(GraphFragment.this, e);
                    }
                }

                @Override
                public void onSuccess(String id, RecordsResponse result) {
                    if (isResumed() && !isRemoving()) {
                        // The callback shows only the response alert. The table and charts change
                        // only through the loader's cursor.
                        AlertMessage.showResponseAlert(getChildFragmentManager(), result.getError().getCode(), new CallBack());
                    }
                }
            });
            TasksManager.ExecTask(task);

        } else {
            listView.onRefreshComplete();
            return;
        }
    }

    /**
     * The alert close handler shared by the delete and fetch tasks. It passes the response code to
     * FragmentHelper.TokenExpired.
     */
    class CallBack implements AlertMessage.AlertCallBack {

        @Override
        public void onClickClose(int code) {
            FragmentHelper.TokenExpired(GraphFragment.this.getActivity(), code);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time, so items from the previous login state do
        // not remain. The broadcast receiver invalidates the menu to trigger this.
        menu.clear();
        if (Session.getInstance(getActivity()).isLogin()) {
            if (getArguments() == null) {
                MenuItem item = menu.add(GROUP, FRIEND, 1, R.string.friends);
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                item = menu.add(GROUP, MEASURE, 2, R.string.measure);
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            MenuItem item = menu.add(GROUP, INPUT, 1, R.string.input);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Friends and Measure consume the click. Input opens its fragment and then also passes the
        // item to super, whose result is returned.
        if (item.getItemId() == FRIEND) {
            FriendsDialogFragment.showFriendsDialog(this);
        } else if (item.getItemId() == MEASURE) {
            getBaseActivity().Push(MeasureFragment.newInstance(), null);
        } else {
            if (item.getItemId() == INPUT) {
                getBaseActivity().Push(inputRecordFragment.newInstance(), null);
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Own records get the plain title and no back icon. A friend's view shows back and a title
        // built from the name argument.
        if (getArguments() == null) {
            getBaseActivity().hideLeftIcon();
            getBaseActivity().setMiddleTitle(R.string.data);
        } else {
            getBaseActivity().showBack();
            getBaseActivity().setMiddleTitle(getString(R.string.whos_reocrd, getArguments().getString(NAME_KEY)));
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // Signed out, the query covers rows stored under uid 0. Signed in, it covers the own
        // account or the argument account. Newest-first order in both cases is what updateLineDate
        // relies on for its date range.
        if (!Session.getInstance(getActivity()).isLogin()) {
            cursorLoader = new CursorLoader(getActivity(), BPRecord.BPRECORD, BPRecord.Columns, "uid=?", new String[]{Integer.toString(0)}, "rdatetime DESC");
        } else {
            int acc_id = 0;
            if (getArguments() == null)
                acc_id = Session.getInstance(getActivity()).getAccount().getUid();
            else
                acc_id = getArguments().getInt(ACC_ID_KEY);
            cursorLoader = new CursorLoader(getActivity(), BPRecord.BPRECORD, BPRecord.Columns, "uid=?", new String[]{Integer.toString(acc_id)}, "rdatetime DESC");
        }

        return cursorLoader;
    }

    private Cursor cursor;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter and the charts share this one cursor, so a table refresh and a chart refresh
        // always come from the same rows.
        simpleCusorAdapter.swapCursor(data);
        cursor = data;
        updateLineDate();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the loader's cursor from the adapter and the field. updateLineDate then shows
        // the no-data state.
        simpleCusorAdapter.swapCursor(null);
        cursor = null;
        updateLineDate();
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on any login status change. It re-runs the loader so its query matches the new
            // uid, fetches newer records if now signed in, and rebuilds the menu for the new
            // state.
            FragmentHelper.PleaseLoginOnResume(GraphFragment.this);
            startLoad();
            if (Session.getInstance(getActivity()).isLogin()) {
                sendGetRecordList(false, true);
            }
            getBaseActivity().supportInvalidateOptionsMenu();
        }
    };

    @Override
    public void FriendChoseCallBack(int accid, String name) {
        // Opens a separate GraphFragment with the friend's id and name as arguments. That instance
        // shows the friend's records without delete or menu items.
        getBaseActivity().Push(GraphFragment.newInstance(accid, name), null);
    }
}

/*
 * Implements a screen for entering one blood pressure reading: systolic, diastolic and pulse as
 * whole numbers, plus a date-time text that starts at the current time. Tapping the date text, or
 * pressing the keyboard's next action in the pulse field, opens a date-time picker seeded from
 * that text; the picker reports back through DateTimeSelected, which rewrites the text. Save
 * parses all four inputs first and stops with an alert if any fails. With no login in the Session,
 * the reading is inserted locally through the content resolver. Otherwise, once the network check
 * passes, it is uploaded by a background task whose callbacks drive the progress indicator, the
 * alerts and leaving the screen.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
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
import com.synoria.smartbp.model.BPRecord;
import com.synoria.smartbp.request.RecordRequest;
import com.synoria.smartbp.response.RecordResponse;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.RecordTask;
import com.synoria.smartbp.threads.TasksManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class inputRecordFragment extends BaseFragment implements DateTimeDialogFragment.onDateTimeSelectedListender {
    /**
     * Display pattern at minute precision; the picker's start date and the save step both parse
     * the text with it, so any text shown in the date holder must keep this shape or saving fails.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Pattern used for the stored and uploaded time; parsing the minute-only display leaves
     * seconds at zero, so a shown time of 08:05 is sent as 08:05:00.
     */
    private SimpleDateFormat toDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * must stay empty and public.
     */
    public inputRecordFragment() {
    }

    public static inputRecordFragment newInstance() {
        return new inputRecordFragment();
    }

    /**
     * Shows the time picked, both for a picker opened here and for one that the framework
     * recreated, which has lost the listener set when it was shown.
     */
    @Override
    public void DateTimeSelected(int year, int month, int day, int hourOfDay, int minute) {
        // Calendar starts at the current instant, so seconds keep their current value; the display
        // pattern drops them anyway. Calendar.MONTH is zero-based, so 0 here means January.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hourOfDay, minute);
        ((TextView) getView().findViewById(R.id.birthday_edit_holder)).setText(dateFormat.format(calendar.getTime()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_input_record, container, false);


        final EditText sysView = (EditText) view.findViewById(R.id.sys_edit_holder);
        final EditText diaView = (EditText) view.findViewById(R.id.dia_edit_holder);
        final EditText pulseView = (EditText) view.findViewById(R.id.pulse_edit_holder);
        final TextView dateHolder = (TextView) view.findViewById(R.id.birthday_edit_holder);


        // Seeding with the current time means the date text parses even if the user never opens
        // the picker.
        dateHolder.setText(dateFormat.format(new Date()));


        // Pulse is the last number entered, so the next action opens the picker instead of moving
        // focus; returning true consumes that action, while any other action returns false and
        // gets default handling.
        pulseView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    getBaseActivity().hideKeyboard();
                    Date date;
                    try {
                        // Text that does not parse falls back to the current time, so the picker
                        // always opens with a valid start date.
                        date = dateFormat.parse(dateHolder.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        date = new Date();
                    }
                    DateTimeDialogFragment dateTimeDialogFragment = DateTimeDialogFragment.showDialog(inputRecordFragment.this, date);
                    // The picker reports back to DateTimeSelected on this same fragment.
                    dateTimeDialogFragment.setOnDateTimeSelectedListener(inputRecordFragment.this);
                    handled = true;
                }
                return handled;
            }
        });
        // Works the same way as the keyboard path, but a tap always opens the picker.
        dateHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date;
                try {
                    date = dateFormat.parse(dateHolder.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                    date = new Date();
                }
                DateTimeDialogFragment dateTimeDialogFragment = DateTimeDialogFragment.showDialog(inputRecordFragment.this, date);
                dateTimeDialogFragment.setOnDateTimeSelectedListener(inputRecordFragment.this);
            }
        });


        Button button = (Button) view.findViewById(R.id.save_btn);


        button.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                String sys = sysView.getText().toString();
                String dia = diaView.getText().toString();
                String pulse = pulseView.getText().toString();
                String dateTime = dateHolder.getText().toString();


                int sysData;
                int diaData;
                int pulseData;
                String dateData;
                // One catch covers both failure kinds: an empty or non-numeric field throws
                // NumberFormatException, and a malformed date throws ParseException. Either one
                // shows a single alert and returns before anything is saved. Negative numbers and
                // any other int value pass this check.
                try {
                    sysData = Integer.parseInt(sys);
                    diaData = Integer.parseInt(dia);
                    pulseData = Integer.parseInt(pulse);
                    Date date = dateFormat.parse(dateTime);
                    // Converts the minute-only display text to the seconds form used by both save
                    // paths.
                    dateData=toDateFormat.format(date);
                } catch (Exception e) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.please_input_correct_data)
                            .setCancelable(true)
                            .setNegativeButton(R.string.close, null)
                            .show();
                    return;
                }


                // Logged-out path: stores the reading locally with uid 0 and arrhythmia 0, then
                // leaves the screen without any network use.
                if (!Session.getInstance(getActivity()).isLogin()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("uid", 0);
                    contentValues.put("identity", "BP");
                    contentValues.put("systolic", sysData);
                    contentValues.put("diastolic", diaData);
                    contentValues.put("pulse", pulseData);
                    contentValues.put("arrhythmia", 0);
                    contentValues.put("rdatetime", dateData);

                    // Inserts through the content resolver at the BPRecord.BPRECORD URI, using the
                    // column keys put above.
                    getActivity().getContentResolver().insert(BPRecord.BPRECORD, contentValues);
                    Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
                    getBaseActivity().Pop();
                    return;
                }
                // When checkNet returns false, nothing is sent and the screen stays open, so the
                // entered values are kept.
                if (!getBaseActivity().checkNet()) {
                    return;
                }
                // The request carries the session's uid and token, and the record takes its uid
                // from the request, so the two always match.
                RecordRequest recordRequest = new RecordRequest();
                recordRequest.setUid(Session.getInstance(getActivity()).getAccount().getUid());
                recordRequest.setToken(Session.getInstance(getActivity()).getToken());
                BPRecord record = new BPRecord();
                record.setIdentity("BP");
                record.setUid(recordRequest.getUid());
                record.setSystolic(sysData);
                record.setDiastolic(diaData);
                record.setPulse(pulseData);
                record.setRdatetime(dateData);

                recordRequest.setRecord(record);
                // Callbacks can arrive after the user has left this screen, so each UI step runs
                // only while the fragment is resumed and not being removed. Outside that state
                // results are dropped, including a success, so the screen is not popped.
                TasksManager.ExecTask(new RecordTask.UploadRecordTask(getActivity(), recordRequest, new ITask.ITaskCallback<RecordResponse, Exception>() {
                    @Override
                    public void beforeTask(String identity) {
                        if (isResumed() && !isRemoving()) {
                            getBaseActivity().startProgress();
                        }
                    }

                    @Override
                    public void afterTask(String identity) {
                        if (isResumed() && !isRemoving()) {
                            getBaseActivity().stopProgress();
                        }
                    }

                    @Override
                    public void afterCancel(String identity) {

                    }

                    @Override
                    public void onException(String identity, Exception error) {
                        if (isResumed() && !isRemoving()) {
                            AlertMessage.showException(getChildFragmentManager(), error);
                        }
                    }

                    @Override
                    public void onSuccess(String identity, RecordResponse success) {
                        if (isResumed() && !isRemoving()) {
                            // Only the success code shows the toast and pops the screen; any other
                            // code shows an alert whose close button passes that code to
                            // FragmentHelper.TokenExpired.
                            if (success.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()) {
                                Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
                                getBaseActivity().Pop();
                            } else {
                                AlertMessage.showResponseAlert(getChildFragmentManager(), success.getError().getCode(), new AlertMessage.AlertCallBack() {
                                    @Override
                                    public void onClickClose(int errorCode) {
                                        FragmentHelper.TokenExpired(getActivity(), errorCode);
                                    }
                                });
                            }
                        }

                    }
                }));
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the host activity exists, so its toolbar can be given a back button and this
        // screen's title.
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.input);
    }
}

/*
 * Shows a dialog with a date picker and a time picker, seeded from a Date, and reports the chosen
 * fields to a listener. showDialog splits the Date into five ints in the arguments Bundle.
 * onCreate loads them from the arguments the first time and from saved state after recreation, so
 * edits survive a configuration change. The picker listeners write each change back into the
 * fields. The choose button hands them over and dismisses, while cancel only dismisses.
 */
package com.synoria.smartbp.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.synoria.smartbp.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialogFragment extends DialogFragment {
    private static final String YEAR = "YEAR";
    private static final String MONTH_OF_YEAR = "MONTH_OF_YEAR";
    private static final String DAYS_OF_MONTH = "DAYS_OF_MONTH";
    private static final String HOURS_OF_DAY = "HOURS_OF_DAY";
    private static final String MINUTES_OF_HOUR = "MINUTES_OF_HOUR";
    /**
     * Gets month as 0 to 11 and hour as 0 to 23, in the same form as Calendar and the pickers use.
     */
    public interface onDateTimeSelectedListender {
        void DateTimeSelected(int year,int monthOfYear,int daysOfMonth,int hourOfDay,int minutesOfHour);
    }
    /**
     * Set only through the setter, so it is not restored when the framework recreates the dialog.
     */
    onDateTimeSelectedListender listender;
    public void setOnDateTimeSelectedListener(onDateTimeSelectedListender listender){
        this.listender = listender;
    }

    /**
     * Holds the current selection. Seeded from the Bundle and updated by the picker callbacks.
     */
    int year;
    int monthOfYear;
    int daysOfMonth;
    int hoursOfDay;
    int minutesOfHour;
    public static DateTimeDialogFragment showDialog(Fragment parent,Date date){
        // Uses the default time zone and locale, so the fields are the local wall-clock time of
        // date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Bundle bundle = new Bundle();
        bundle.putInt(YEAR,calendar.get(Calendar.YEAR));
        // Calendar.MONTH starts at 0, which matches DatePicker.init, so March is stored as 2 with
        // no conversion.
        bundle.putInt(MONTH_OF_YEAR,calendar.get(Calendar.MONTH));
        bundle.putInt(DAYS_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH));
        bundle.putInt(HOURS_OF_DAY,calendar.get(Calendar.HOUR_OF_DAY));
        bundle.putInt(MINUTES_OF_HOUR,calendar.get(Calendar.MINUTE));
        DateTimeDialogFragment dateTimeDialogFragment = new DateTimeDialogFragment();
        dateTimeDialogFragment.setArguments(bundle);
        // Shown on the parent's child manager, so getParentFragment later returns the parent.
        dateTimeDialogFragment.show(parent.getChildFragmentManager(),null);
        return dateTimeDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments apply only on first creation. After recreation the saved fields win, so a
        // user's edits are not reset to the original date.
        if(savedInstanceState == null ) {
            if(getArguments() != null ) {
                Bundle bundle = getArguments();
                year = bundle.getInt(YEAR);
                monthOfYear = bundle.getInt(MONTH_OF_YEAR);
                daysOfMonth = bundle.getInt(DAYS_OF_MONTH);
                hoursOfDay = bundle.getInt(HOURS_OF_DAY);
                minutesOfHour = bundle.getInt(MINUTES_OF_HOUR);
            }
        }else {
            // Restores the values written in onSaveInstanceState under the same keys.
            year = savedInstanceState.getInt(YEAR);
            monthOfYear = savedInstanceState.getInt(MONTH_OF_YEAR);
            daysOfMonth = savedInstanceState.getInt(DAYS_OF_MONTH);
            hoursOfDay = savedInstanceState.getInt(HOURS_OF_DAY);
            minutesOfHour = savedInstanceState.getInt(MINUTES_OF_HOUR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(YEAR,year);
        outState.putInt(MONTH_OF_YEAR,monthOfYear);
        outState.putInt(DAYS_OF_MONTH,daysOfMonth);
        outState.putInt(HOURS_OF_DAY,hoursOfDay);
        outState.putInt(MINUTES_OF_HOUR,minutesOfHour);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_time_dialog,container,false);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datepicker_holder);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_holder);
        // Starts the picker at the stored date and copies every change into the fields.
        datePicker.init(year, monthOfYear, daysOfMonth, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                DateTimeDialogFragment.this.year = year;
                DateTimeDialogFragment.this.monthOfYear = monthOfYear;
                DateTimeDialogFragment.this.daysOfMonth = dayOfMonth;
            }
        });
        // Changes only the display. onTimeChanged still reports 0 to 23, so 2:05 PM is stored as
        // 14 and 5.
        timePicker.setIs24HourView(false);

        // The picker is seeded from the stored fields, which after recreation hold the user's last
        // choice.
        timePicker.setCurrentHour(hoursOfDay);
        timePicker.setCurrentMinute(minutesOfHour);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                DateTimeDialogFragment.this.hoursOfDay = hourOfDay;
                DateTimeDialogFragment.this.minutesOfHour = minute;
            }
        });
        Button cancel_btn = (Button) view.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Button chose_btn = (Button) view.findViewById(R.id.chose_btn);
        chose_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A dialog recreated by the framework has lost its listener; its parent takes it.
                if(listender == null && getParentFragment() instanceof onDateTimeSelectedListender)
                    listender = (onDateTimeSelectedListender) getParentFragment();
                // Without a listener, the tap does nothing and the dialog stays open.
                if(listender != null ) {
                    listender.DateTimeSelected(year,monthOfYear,daysOfMonth,hoursOfDay,minutesOfHour);
                    dismiss();
                }
            }
        });
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the dialog that wraps the view from onCreateView, with a title, and lets it be
        // dismissed by back or by touching outside.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.please_chose_datetime);
        dialog.setCancelable(true);
        return dialog;
    }

}

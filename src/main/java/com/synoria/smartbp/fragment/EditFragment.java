/*
 * Screen for creating or editing one reminder: its time, its weekday repeat text and its tag. A
 * nonzero id passed through newInstance makes onCreateView load that row from the Reminder content
 * URI, while INVALID_ID starts a new reminder at the current time. The fields tagInfo, repeated
 * and timeString hold the working values: the time picker, the repeat dialog and the tag editor
 * overlay write them, and onSaveInstanceState carries them across recreation. The save menu item
 * writes them back by insert or update, schedules the alarm through MyReminderReceiver and pops
 * the fragment.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.content.Reminder;
import com.synoria.smartbp.receiver.MyReminderReceiver;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditFragment extends BaseFragment {
	

	/**
	 * Row id of the reminder being edited. INVALID_ID (0) means a new reminder, and saveReminder
	 * replaces it with the id of the inserted row.
	 */
	long id;
	public static final long INVALID_ID = 0L;
	private static final String REMINDER_ID = "REMINDER_ID";
	private static final String TAG_KEY = "TAG_KEY";
	private static final String REPEATED_KEY = "REPEATED_KEY";
	private static final String TIME_KEY = "TIME_KEY";
	private String tagInfo;
	private String repeated;
	private String timeString;
	/**
	 * True while the tag editor overlay is shown. onPrepareOptionsMenu reads it to hide the save
	 * item, so each change to it is followed by supportInvalidateOptionsMenu.
	 */
	boolean isEditTag = false;
	
	/**
	 * The id travels in the arguments bundle so the framework can rebuild the fragment with it;
	 * pass INVALID_ID to add a new reminder.
	 */
	public static EditFragment newInstance(long id)
	{
		EditFragment editFragment = new EditFragment();
		Bundle bundle = new Bundle();
		bundle.putLong(REMINDER_ID, id);
		editFragment.setArguments(bundle);
		return editFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// On first creation the values come from the arguments and from string-resource defaults,
		// and timeString stays null until onCreateView fills it. On recreation all four values
		// come back from the saved bundle.
		if(savedInstanceState == null)
		{
			if(getArguments() != null)
				id = getArguments().getLong(REMINDER_ID, INVALID_ID);
			tagInfo = getString(R.string.reminder_tag);
			
			repeated = getString(R.string.no_repeat);
			
		}else
		{
			id = savedInstanceState.getLong(REMINDER_ID, INVALID_ID);
			tagInfo = savedInstanceState.getString(TAG_KEY);
			
			repeated = savedInstanceState.getString(REPEATED_KEY);
			
			timeString = savedInstanceState.getString(TIME_KEY);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(REMINDER_ID, id);
		outState.putString(TAG_KEY, tagInfo);
		outState.putString(REPEATED_KEY, repeated);
		
		outState.putString(TIME_KEY, timeString);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_edit, container, false);
		
		ListView listView = (ListView)view.findViewById(R.id.reminder_listview_holder);
		final TimePicker timePicker = (TimePicker)view.findViewById(R.id.reminder_time_holder);
		
		// The picker is seeded only on first creation; after recreation timeString already holds
		// the restored value.
		if(savedInstanceState == null)
		{
			if(id == INVALID_ID)
			{
				timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
				
			}else
			{
				// An empty cursor keeps the defaults from onCreate and leaves timeString null. Any
				// exception from the query sets the time to now.
				Uri uri = ContentUris.withAppendedId(Reminder.REMINDER, id);
				Cursor cursor = null;
				try{
					cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
					if(cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						repeated = cursor.getString(cursor.getColumnIndex("REPEATED"));
						tagInfo = cursor.getString(cursor.getColumnIndex("tag"));
						String datetime = cursor.getString(cursor.getColumnIndex("time"));
						
						Date date = new Date();
						try{
							// The stored time is parsed and reformatted, so an unparsable value
							// becomes the current time.
							date = DateFormat.getTimeInstance(DateFormat.SHORT).parse(datetime);
							
						}catch(Exception e)
						{
							
						}
						
						timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
						
						
					}
				}catch(Exception e)
				{
					timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
				}finally{
					if(cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
			Date date = new Date();
			try{
				// Parsing a short time string yields a Date whose clock fields hold that time; for
				// example, in a US locale "9:30 PM" gives hour 21 and minute 30 below. A null or
				// unparsable timeString leaves date at now.
				date = DateFormat.getTimeInstance(DateFormat.SHORT).parse(timeString);
				
			}catch(Exception e)
			{
				
			}
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
	        int minute = calendar.get(Calendar.MINUTE);
			
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			timePicker.setIs24HourView(false);
		}
			
		
		// Each change rewrites timeString in the locale's short time format, the same text that
		// saveReminder stores and later parses.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
				
				Calendar calendar =  Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				
				Date date = calendar.getTime();
				
				timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);

			}
		});
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long rowId) {
				// getItem returns the position, so index 0 is the repeat row and index 1 is the
				// tag row.
				final int index = (Integer) parent.getItemAtPosition(position);
				if(index == 0)
				{
					final String[] wArray = getResources().getStringArray(R.array.week);
					
					final boolean[] selected = new boolean[wArray.length];
					
					for(int i = 0; i < selected.length; i++)
					{
						// A day starts checked when its name appears anywhere in the current
						// repeat text.
						selected[i] = repeated.contains(wArray[i]);
					}
					
					// The listener edits the captured selected array, and only the confirm button
					// turns it into text, so cancel discards the changes.
					new AlertDialog.Builder(getActivity()).setMultiChoiceItems(R.array.week, selected, new DialogInterface.OnMultiChoiceClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							selected[which] = isChecked;
						}
					}).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String repeatText = "";
							// Joins the checked day names in array order with ", "; checking
							// entries 0 and 2 gives wArray[0] + ", " + wArray[2], and checking
							// none gives an empty string.
							for(int i = 0; i < selected.length; i++)
							{
								if(selected[i])
								{
									if(repeatText != "")
										repeatText += ", ";
									repeatText += wArray[i];
									
								}
							}
							
							repeated = Reminder.getRepeatedString(getActivity(), repeatText);
							
							adapter.notifyDataSetChanged();
							
							
							
						}
					}).show();
				}else
				{
					// The tag is edited in an overlay inside this view, and the save action stays
					// hidden through isEditTag until the overlay closes.
					final View tagEditor = getView().findViewById(R.id.tag_edit_holder);
					tagEditor.setVisibility(View.VISIBLE);
					tagEditor.bringToFront();
					isEditTag = true;
					getBaseActivity().supportInvalidateOptionsMenu();
					final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)tagEditor.findViewById(R.id.tag_text_holder);
					autoCompleteTextView.setText(tagInfo);
					ArrayAdapter<String> adapterArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.tag_list));
					autoCompleteTextView.setAdapter(adapterArray);
					Button saveBtn = (Button)tagEditor.findViewById(R.id.save_holder);
					Button cancelBtn = (Button)tagEditor.findViewById(R.id.cancel_holder);
					
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View clicked) {
							getBaseActivity().hideKeyboard();
							tagEditor.setVisibility(View.GONE);
							isEditTag = false;
							getBaseActivity().supportInvalidateOptionsMenu();
						}
					});
					
					saveBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View clicked) {
							// Blank or whitespace-only input is ignored and leaves the editor
							// open; otherwise the trimmed text becomes the tag.
							if(!Utils.isNullOrEmppty(autoCompleteTextView.getText().toString().trim()))
							{
								tagInfo = autoCompleteTextView.getText().toString().trim();
								getBaseActivity().hideKeyboard();
								
								tagEditor.setVisibility(View.GONE);
								
								adapter.notifyDataSetChanged();
								isEditTag = false;
								getBaseActivity().supportInvalidateOptionsMenu();
							}
						}
					});
				}
			}
		});
		
		// A freshly inflated view shows or hides the editor to match isEditTag.
		View tagEditor = view.findViewById(R.id.tag_edit_holder);
		if(isEditTag)
		{
			tagEditor.setVisibility(View.VISIBLE);
			tagEditor.bringToFront();
		}else
		{
			tagEditor.setVisibility(View.GONE);
		}
		
		
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getBaseActivity().showBack();
		if(id == INVALID_ID)
		{
			getBaseActivity().setMiddleTitle(R.string.add);
		}else
		{
			getBaseActivity().setMiddleTitle(R.string.edit);
		}
	}
	
	/**
	 * A fixed two-row list whose detail text is read from repeated and tagInfo at draw time, so
	 * notifyDataSetChanged is enough to refresh it.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_item, parent, false);
			}
			TextView mainTextView = (TextView)convertView.findViewById(R.id.main_textView_holder);
			TextView detailTextView = (TextView)convertView.findViewById(R.id.detail_textView_holder);
			
			int index = (Integer) getItem(position);
			switch(index)
			{
			case 0:
			{
				mainTextView.setText(R.string.repeat);
				detailTextView.setText(repeated);
			}
				break;
			case 1:
			{
				mainTextView.setText(R.string.tag_info);
				detailTextView.setText(tagInfo);
			}
				break;
			}
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public int getCount() {
			return 2;
		}
	};
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each invalidate, and clearing it first prevents a duplicate save
		// item.
		menu.clear();
		// the save action is hidden while the tag editor is open
		if(!isEditTag)
			MenuItemCompat.setShowAsAction(menu.add(100, 567, 1, R.string.save), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch(item.getItemId())
		{
		case 567:
			saveReminder();
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}
	
	
	
	
	private void saveReminder() {
		// A new reminder is inserted with the session account's uid and enabled, and the returned
		// URI supplies the new id. An existing reminder updates only repeat, tag and time.
		if(id == INVALID_ID)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("uid", Session.getInstance(getActivity()).getAccount().getUid());
			contentValues.put("REPEATED", repeated);
			contentValues.put("tag", tagInfo);
			contentValues.put("enable", true);
			contentValues.put("time", timeString);
			
			Uri uri = getActivity().getContentResolver().insert(Reminder.REMINDER, contentValues);
			id = ContentUris.parseId(uri);
			
		}else
		{
			Uri uri = ContentUris.withAppendedId(Reminder.REMINDER, id);
			ContentValues contentValues = new ContentValues();
			contentValues.put("REPEATED", repeated);
			contentValues.put("tag", tagInfo);
			contentValues.put("time", timeString);
			
			getActivity().getContentResolver().update(uri, contentValues, null, null);
			
		}
		
		// The toast follows the database write and comes before scheduling, so it shows even when
		// scheduling fails below.
		Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
		
		if(id != INVALID_ID)
		{
			
			// Schedules the alarm from the current moment toward the parsed time of day with the
			// repeat text. A parse failure is logged and no alarm is set, but the screen still
			// closes.
			try {
				Date date = DateFormat.getTimeInstance(DateFormat.SHORT).parse(timeString);
				MyReminderReceiver.setReminder(getActivity(), id, new Date(), date, repeated);
				
				
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
			
		}
		
		getBaseActivity().Pop();
	}
}

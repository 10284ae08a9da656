/*
 * Static helpers shared by the app's fragments: a login overlay, display names for friends and
 * accounts, province and city lists read from a raw XML resource, two-way binding between an
 * Account and a profile form, and logout. bindAccount fills the form's views from an Account, and
 * bindAccountValue later reads the same view ids back into an Account. Province selection drives
 * the city spinner, and each change re-parses the provinces resource through getCitis. Logout runs
 * up to two network tasks in sequence: it unregisters the push device when needed and only then
 * calls logoutAccount, which updates the Session once the server confirms.
 */
package com.synoria.smartbp.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.synoria.smartbp.AccountActivity;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.BaiduPushSession;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.Account;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.request.AccountPushRequest;
import com.synoria.smartbp.request.AccountRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class FragmentHelper {
    /**
     * Pairs an id with a display name; toString returns only the name, so an ArrayAdapter of
     * Holders shows the name in its rows.
     */
    public static class Holder {
        String id;
        String name;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Needs the fragment's view to exist and to contain need_login_holder, so call it once the
     * view is created, such as from onResume. When the Session is not logged in, the overlay is
     * shown and raised above its siblings so it covers the content beneath it.
     */
    public static final void PleaseLoginOnResume(final Fragment fragment) {
        View view = fragment.getView().findViewById(R.id.need_login_holder);
        if (!Session.getInstance(fragment.getActivity()).isLogin()) {
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
            TextView textView = (TextView) view.findViewById(R.id.please_login_info_holder);
            String pleaseLoginText = fragment.getString(R.string.please_login);
            String clickableText = fragment.getString(R.string.login_clickable);
            // The please_login text must contain the login_clickable text, or indexOf returns -1
            // and setSpan rejects the range. Example: for "Please login first" with "login" as the
            // clickable part, start is 7 and end is 12.
            int start = pleaseLoginText.indexOf(clickableText);
            int end = start + clickableText.length();
            SpannableString spannableString = new SpannableString(fragment.getString(R.string.please_login));
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at its edges;
            // the text here is never edited.
            spannableString.setSpan(blueSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    fragment.startActivity(new Intent()
                            .setClass(fragment.getActivity(), AccountActivity.class));
                }
            };
            // The clickable span covers the same range as the blue span, so exactly the coloured
            // words open AccountActivity.
            spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            // Without LinkMovementMethod, taps never reach the ClickableSpan and the link text
            // does nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // When logged in, GONE removes the overlay from layout entirely instead of just hiding
            // it.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when code equals the TOKEN_EXPIRED code, after starting AccountActivity
     * from the given context. Callers use it on close of a response alert, so any other code is
     * simply ignored.
     */
    public static boolean TokenExpired(final Context context, int code) {
        if (code == ServiceErrorEnum.TOKEN_EXPIRED.getCode()) {
            context.startActivity(new Intent().setClass(context, AccountActivity.class));
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null friend gives an empty string. A non-empty markname wins; otherwise the friend is
     * passed to getAccountName as an Account, which falls back from nickname to realname to phone.
     */
    public static String getFriendName(Friend friend) {
        if (friend == null) {
            return "";
        }
        if (!Utils.isNullOrEmppty(friend.getMarkname())) {
            return friend.getMarkname();
        } else {
            return getAccountName(friend);
        }
    }

    /**
     * Uses the same order as the Friend overload (markname, nickname, realname, phone), read by
     * column name from the cursor's current row. The cursor must be positioned on a row and
     * include all four columns, since getColumnIndex returns -1 for a missing one. The phone value
     * is returned without any emptiness check.
     */
    public static String getFriendName(Cursor cursor) {
        String mark = cursor.getString(cursor.getColumnIndex("markname"));
        if (Utils.isNullOrEmppty(mark)) {
            String nicke = cursor.getString(cursor.getColumnIndex("nickname"));
            if (!Utils.isNullOrEmppty(nicke)) {
                mark = nicke;
            } else {
                String realname = cursor.getString(cursor.getColumnIndex("realname"));
                if (!Utils.isNullOrEmppty(realname)) {
                    mark = realname;
                } else {
                    mark = cursor.getString(cursor.getColumnIndex("phone"));
                }
            }
        }
        return mark;
    }

    /**
     * Unlike getFriendName, a null account gives null rather than an empty string. Phone is the
     * last fallback and is returned as it is, so the result can still be null or empty.
     */
    public static String getAccountName(Account account) {
        String name = null;
        if (account != null) {
            if (!Utils.isNullOrEmppty(account.getNickname())) {
                name = account.getNickname();
            } else {
                if (!Utils.isNullOrEmppty(account.getRealname())) {
                    name = account.getRealname();
                } else {
                    name = account.getPhone();
                }
            }
        }

        return name;
    }

    /**
     * Streams the provinces resource and collects each province tag's name attribute in document
     * order. A parse or read error is only printed, so the list holds whatever was read before it
     * and may be empty; the stream is closed in finally either way.
     */
    public static List<String> getProvinces(Context context) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        InputStream inputStream = context.getResources().openRawResource(R.raw.provinces);
        List<String> PList = new ArrayList<String>();
        try {
            xmlPullParser.setInput(inputStream, "UTF-8");
            int type;
            // The event type is read at the top and advanced by next() at the bottom, so every
            // event, the first included, passes through the switch once.
            while ((type = xmlPullParser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (type) {

                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equals("province")) {
                            // getAttributeValue returns null when the attribute is absent, so a
                            // province tag without a name adds a null entry.
                            PList.add(xmlPullParser.getAttributeValue(null, "name"));
                        }
                        break;

                    default:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return PList;

    }

    /**
     * Parses the whole provinces resource again on every call and stops at the end of the matched
     * province. provinceName must be non-null: a null makes equals throw, the catch prints it, and
     * the result is an empty list.
     */
    public static List<String> getCitis(Context context, String provinceName) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        InputStream inputStream = context.getResources().openRawResource(R.raw.provinces);
        List<String> CList = new ArrayList<String>();
        try {
            xmlPullParser.setInput(inputStream, "UTF-8");
            int type = xmlPullParser.getEventType();
            boolean isQueryed = false;
            // Cities are collected only after the province whose name equals provinceName has opened. Every
            // other province and its cities are skipped. If no province matches, the list stays
            // empty.
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {

                    case XmlPullParser.START_DOCUMENT:

                        break;

                    case XmlPullParser.START_TAG:
                        String name = xmlPullParser.getName();
                        if (name.equals("province")) {
                            String tagProvinceName = xmlPullParser.getAttributeValue(null, "name");
                            if (provinceName.equals(tagProvinceName)) {
                                isQueryed = true;
                            }
                            // The break keeps a province tag from ever being checked as a city.
                            break;
                        }
                        // isQueryed is never cleared, but the method returns when the matched
                        // province closes, so cities of later provinces are never reached.
                        if (isQueryed) {
                            if (name.equals("city")) {
                                CList.add(xmlPullParser.getAttributeValue(null, "name"));
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (xmlPullParser.getName().equals("province")) {
                            // the matched province is closed, its cities are complete
                            if (isQueryed) {
                                // Returning here still runs the finally block, so the stream is
                                // closed on this early exit too.
                                return CList;
                            }
                            break;
                        }
                        break;

                    default:
                        break;
                }
                type = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return CList;
    }

    /**
     * Copies the form back into account using the view ids that bindAccount fills. Gender is
     * stored as the spinner position, so it equals the index into gender_array. Province and city
     * come from the spinners' selected items and are null when a spinner has no items.
     */
    public static void bindAccountValue(View view, Account account) {
        EditText name = (EditText) view.findViewById(R.id.name_edit_holder);
        account.setRealname(name.getText().toString());
        EditText nickname = (EditText) view.findViewById(R.id.nick_edit_holder);
        account.setNickname(nickname.getText().toString());
        Spinner sex = (Spinner) view.findViewById(R.id.sex_spinner_holder);
        account.setGender(sex.getSelectedItemPosition());
        EditText birthDay = (EditText) view.findViewById(R.id.birthday_edit_holder);
        account.setBirthday(birthDay.getText().toString());
        Spinner province = (Spinner) view.findViewById(R.id.province_edit_holder);
        account.setProvince((String) province.getSelectedItem());
        Spinner city = (Spinner) view.findViewById(R.id.city_edit_holder);
        account.setCity((String) city.getSelectedItem());
        EditText tall = (EditText) view.findViewById(R.id.tall_edit_holder);
        // Tall is trimmed before parsing; empty or non-numeric text throws, the exception is
        // swallowed, and the account keeps its previous tall. Example: an empty field leaves tall
        // at 0 if it was 0.
        try {
            account.setTall(Integer.parseInt(tall.getText().toString().trim()));
        } catch (Exception e) {

        }
        EditText weight = (EditText) view.findViewById(R.id.weight_edit_holder);
        try {
            // Works as tall does: text that does not parse leaves weight unchanged. Here the text
            // is not trimmed before parsing.
            account.setWeight(Integer.parseInt(weight.getText().toString()));
        } catch (Exception e) {

        }
    }

    /**
     * Fills the profile form from current. isEdit enables the fields and sets empty-value text;
     * isFriend only matters in read-only mode, where it decides whether the advanced section stays
     * visible. updateFriend, which may be null, is called when the weight field sends.
     */
    public static void bindAccount(final Context context, final View view, final Account current, final boolean isEdit, boolean isFriend, final IUpdateAccount updateFriend) {
        EditText name = (EditText) view.findViewById(R.id.name_edit_holder);
        name.setEnabled(isEdit);
        // setInfo turns an empty value into an empty string while editing and into the not_input
        // text when read-only.
        name.setText(setInfo(context, isEdit, current.getRealname()));
        final EditText nickname = (EditText) view.findViewById(R.id.nick_edit_holder);
        nickname.setEnabled(isEdit);
        nickname.setText(setInfo(context, isEdit, current.getNickname()));
        final Spinner sex = (Spinner) view.findViewById(R.id.sex_spinner_holder);
        ArrayAdapter<String> sexadapter = new ArrayAdapter<String>(context, R.layout.layout_info, R.id.text_holder, context.getResources().getStringArray(R.array.gender_array));
        sex.setAdapter(sexadapter);
        // The stored gender is used directly as a spinner position, so it must be a valid index
        // into gender_array.
        sex.setSelection(current.getGender());
        sex.setEnabled(isEdit);
        final EditText birthDay = (EditText) view.findViewById(R.id.birthday_edit_holder);
        birthDay.setEnabled(isEdit);
        birthDay.setText(setInfo(context, isEdit, current.getBirthday()));
        final Spinner province = (Spinner) view.findViewById(R.id.province_edit_holder);
        final List<String> provinceMap = getProvinces(context);
        String provinceName = current.getProvince();
        // An unknown or null province falls back to position 0. provinceMap.get(0) requires a
        // non-empty province list; if getProvinces read nothing, this throws.
        int index = provinceMap.indexOf(current.getProvince());
        if (index < 0) {
            index = 0;
            provinceName = provinceMap.get(0);
        }
        ArrayAdapter<String> padapter = new ArrayAdapter<String>(context, R.layout.layout_info, R.id.text_holder, provinceMap);
        province.setAdapter(padapter);
        province.setSelection(index);
        province.setEnabled(isEdit);
        // On each province selection, the city spinner is rebuilt from that province's cities, and
        // the account's stored city is selected if that list contains it.
        province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedView,
                                       int position, long id) {
                String provinceName = provinceMap.get(position);
                final List<String> citiesMap = getCitis(context, provinceName);
                // An empty stored city is looked up as the string "0". If no city has that name,
                // indexOf gives -1 and the first city is selected.
                int index = citiesMap.indexOf(Utils.isNullOrEmppty(current.getCity()) ? "0" : current.getCity());
                if (index < 0) {
                    index = 0;
                }
                ArrayAdapter<String> cadapter = new ArrayAdapter<String>(context, R.layout.layout_info, R.id.text_holder, citiesMap);
                Spinner city = (Spinner) view.findViewById(R.id.city_edit_holder);
                city.setAdapter(cadapter);
                city.setSelection(index);
                city.setEnabled(isEdit);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // provinceName is the fallback first province when the stored one was not found, so the
        // initial city list always belongs to the province the spinner shows.
        List<String> citiesMap = getCitis(context, provinceName);
        String city = current.getCity();
        int cityIndex = citiesMap.indexOf(city);
        if (cityIndex < 0) {
            cityIndex = 0;
        }
        ArrayAdapter<String> cadapter = new ArrayAdapter<String>(context, R.layout.layout_info, R.id.text_holder, citiesMap);
        Spinner citySpanner = (Spinner) view.findViewById(R.id.city_edit_holder);
        citySpanner.setAdapter(cadapter);
        citySpanner.setSelection(cityIndex);
        citySpanner.setEnabled(isEdit);
        // Listeners and tall and weight text are set only in edit mode; read-only mode only sets
        // text and visibility.
        if (isEdit) {
            nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The IME Next action opens the gender spinner and hides the keyboard.
                    // Returning true consumes the action, so focus does not also move to the next
                    // field. A failure while hiding the keyboard is ignored.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        sex.performClick();
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(nickname.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                    return false;
                }
            });

            birthDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One formatter serves both parsing the field and writing the chosen date, so
                    // text written by the picker parses again on the next click.
                    final SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
                    Date date;
                    Calendar cal = Calendar.getInstance();
                    int year;
                    int month;
                    int day;
                    try {
                        // Empty or non-date text, such as the not_input text, fails to parse. The
                        // picker then opens on today's month and day but 20 years earlier.
                        date = formater.parse(birthDay.getText().toString());
                        cal.setTime(date);
                        year = cal.get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based, like DatePickerDialog's month argument and
                        // its monthOfYear callback value, so no offset is applied either way.
                        month = cal.get(Calendar.MONTH);
                        day = cal.get(Calendar.DATE);
                    } catch (Exception e) {
                        Date now = new Date();
                        cal.setTime(now);
                        year = cal.get(Calendar.YEAR) - 20;
                        month = cal.get(Calendar.MONTH);
                        day = cal.get(Calendar.DATE);
                    }

                    DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The calendar starts at the current time of day, but only the date
                            // fields are set and formatted, so the time never reaches the text.
                            Calendar selected = Calendar.getInstance();
                            selected.set(Calendar.YEAR, year);
                            selected.set(Calendar.MONTH, monthOfYear);
                            selected.set(Calendar.DATE, dayOfMonth);
                            Date selectedDate = selected.getTime();
                            birthDay.setText(formater.format(selectedDate));
                        }
                    }, year, month, day);
                    dialog.show();
                }
            });

            // In edit mode, tall and weight are always enabled. A value of 0 is shown as empty
            // text, which bindAccountValue cannot parse, so 0 stays 0.
            EditText tall = (EditText) view.findViewById(R.id.tall_edit_holder);
            tall.setEnabled(true);
            tall.setText(current.getTall() == 0 ? "" : String.valueOf(current.getTall()));
            final EditText weight = (EditText) view.findViewById(R.id.weight_edit_holder);
            weight.setEnabled(true);
            weight.setText(current.getWeight() == 0 ? "" : String.valueOf(current.getWeight()));
            weight.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Send action calls UpdateAccount only when a callback was given.
                    // Returning false lets the editor's default handling still run.
                    if (actionId == EditorInfo.IME_ACTION_SEND && updateFriend != null) {
                        updateFriend.UpdateAccount();
                    }
                    return false;
                }
            });
        } else {
            // A read-only own profile hides the whole advanced section. A read-only friend profile
            // shows tall and weight disabled, with the not_input text in place of 0.
            if (!isFriend) {
                View holder = view.findViewById(R.id.advance_info_holder);
                holder.setVisibility(View.GONE);
            } else {
                EditText tall = (EditText) view.findViewById(R.id.tall_edit_holder);
                tall.setEnabled(isEdit);
                tall.setText(current.getTall() == 0 ? context.getString(R.string.not_input) : String.valueOf(current.getTall()));
                EditText weight = (EditText) view.findViewById(R.id.weight_edit_holder);
                weight.setEnabled(isEdit);
                weight.setText(current.getWeight() == 0 ? context.getString(R.string.not_input) : String.valueOf(current.getWeight()));
            }
        }
    }

    /**
     * Returns src unchanged unless Utils.isNullOrEmppty is true for it; in that case it returns an
     * empty string while editing and the not_input text when read-only.
     */
    private static final String setInfo(Context context, boolean isEdit, String src) {
        if (Utils.isNullOrEmppty(src)) {
            if (isEdit) {
                src = "";
            } else {
                src = context.getString(R.string.not_input);
            }
        }
        return src;
    }

    /**
     * Does nothing when checkNet is false. If the Session uid, as a string, equals the push
     * session's registered account id, the device is unregistered first and logoutAccount runs
     * only after that succeeds. Otherwise it logs out directly.
     */
    public static void Logout(final BaseFragment fragment) {
        if (fragment.getBaseActivity().checkNet()) {
            if (Integer.toString(Session.getInstance(fragment.getActivity()).getAccount().getUid())
                    .equals(BaiduPushSession.getInstance(fragment.getActivity()).getRegisterAccountId())) {

                AccountPushRequest request = new AccountPushRequest();
                request.setToken(Session.getInstance(fragment.getActivity()).getToken());
                request.setUid(Session.getInstance(fragment.getActivity()).getAccount().getUid());
                request.setPlatform(1);
                request.setPlatformtoken(BaiduPushSession.getInstance(fragment.getActivity()).getPlatFormString());
                request.setTimezone(TimeZone.getDefault().getDisplayName());
                request.setDebug(false);
                request.setSystem(Build.VERSION.RELEASE);

                TasksManager.createITaskAndExec(
                        fragment.getActivity(),
                        TasksManager.UNREGISTER_DEVICE_IDENTITY,
                        APIs.getInstance(fragment.getActivity())
                                .getUnregisterDeviceHttp(),
                        request,
                        new ITask.ITaskCallback<BaseResponse, Exception>() {
                            @Override
                            public void beforeTask(String identity) {
                                // Each callback touches the UI only while the fragment is resumed
                                // and not being removed. A result that arrives after the fragment
                                // has left is dropped, so the push id is not cleared and
                                // logoutAccount is not started.
                                if (fragment.isResumed() && !fragment.isRemoving()) {
                                    fragment.getBaseActivity().startProgress();
                                }
                            }

                            @Override
                            public void afterTask(String identity) {
                                if (fragment.isResumed() && !fragment.isRemoving()) {
                                    fragment.getBaseActivity().stopProgress();
                                }
                            }

                            @Override
                            public void afterCancel(String identity) {
                                if (fragment.isResumed() && !fragment.isRemoving()) {
                                    fragment.getBaseActivity().stopProgress();
                                }
                            }

                            @Override
                            public void onException(String identity, Exception error) {
                                if (fragment.isResumed() && !fragment.isRemoving()) {
                                    AlertMessage.showException(fragment, error);
                                }
                            }

                            @Override
                            public void onSuccess(String identity, BaseResponse success) {
                                if (fragment.isResumed() && !fragment.isRemoving()) {
                                    if (success.getError().getCode() == ServiceErrorEnum.SUCESS
                                            .getCode()) {
                                        // Clearing and committing the registered id before logging
                                        // out means a later Logout no longer matches the uid and
                                        // skips the unregister step.
                                        BaiduPushSession.getInstance(fragment.getActivity()).setRegisterAccountId("");
                                        BaiduPushSession.getInstance(fragment.getActivity()).Commit();
                                        logoutAccount(fragment);
                                    } else {
                                        // A server error code is shown in an alert. Closing it
                                        // sends the user to AccountActivity only when the code is
                                        // the token-expired one.
                                        AlertMessage.showResponseAlert(fragment, success.getError().getCode(), new AlertMessage.AlertCallBack() {
                                            @Override
                                            public void onClickClose(int code) {
                                                FragmentHelper.TokenExpired(fragment.getActivity(), code);
                                            }
                                        });
                                    }
                                }
                            }
                        }, BaseResponse.class);
            } else {
                logoutAccount(fragment);
            }
        }
    }

    /**
     * Sends the session token and a fresh Account holding only the uid, so no other profile data
     * goes to the logout call. The task is started with the base activity as its context.
     */
    private static void logoutAccount(final BaseFragment fragment) {
        AccountRequest request = new AccountRequest();
        request.setToken(Session.getInstance(fragment.getActivity()).getToken());
        Account account = new Account();
        account.setUid(Session.getInstance(fragment.getActivity()).getAccount().getUid());
        request.setAccount(account);

        TasksManager.createITaskAndExec(
                fragment.getBaseActivity(),
                TasksManager.LOGOUT_IDENTITY,
                APIs.getInstance(fragment.getBaseActivity())
                        .getLogoutHttp(),
                request,
                new ITask.ITaskCallback<BaseResponse, Exception>() {
                    @Override
                    public void beforeTask(String identity) {
                        if (fragment.isResumed() && !fragment.isRemoving()) {
                            fragment.getBaseActivity().startProgress();
                        }
                    }

                    @Override
                    public void afterTask(String identity) {
                        if (fragment.isResumed() && !fragment.isRemoving()) {
                            fragment.getBaseActivity().stopProgress();
                        }
                    }

                    @Override
                    public void afterCancel(String identity) {
                        if (fragment.isResumed() && !fragment.isRemoving()) {
                            fragment.getBaseActivity().stopProgress();
                        }
                    }

                    @Override
                    public void onException(String identity, Exception error) {
                        if (fragment.isResumed() && !fragment.isRemoving()) {
                            AlertMessage.showException(fragment, error);
                        }
                    }

                    @Override
                    public void onSuccess(String identity, BaseResponse success) {
                        if (fragment.isResumed() && !fragment.isRemoving()) {
                            if (success.getError().getCode() == ServiceErrorEnum.SUCESS
                                    .getCode()) {
                                // After a confirmed logout, the login flag is cleared and the
                                // token is set to null. Commit persists both changes. An error
                                // code only shows an alert and leaves the session as it was.
                                Session.getInstance(fragment.getActivity()).setLogin(false);
                                Session.getInstance(fragment.getActivity()).setToken(null);
                                Session.getInstance(fragment.getActivity()).Commit();
                            } else {
                                AlertMessage.showResponseAlert(fragment, success.getError().getCode(), new AlertMessage.AlertCallBack() {
                                    @Override
                                    public void onClickClose(int code) {
                                        FragmentHelper.TokenExpired(fragment.getActivity(), code);
                                    }
                                });
                            }
                        }
                    }
                }, BaseResponse.class);
    }

    /**
     * Callback that bindAccount invokes when the weight field issues the IME Send action.
     */
    public static interface IUpdateAccount {
        public void UpdateAccount();
    }
}

/*
 * Describes the reminder table for code that talks to MyContentProvider: its content URI, its
 * column names, the default projection the provider uses, and a helper that turns the stored
 * repeat setting into display text.
 */
package com.synoria.smartbp.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Utils;

public class Reminder implements BaseColumns {
    
    /**
     * Reminder uri
     */
    public static final Uri REMINDER = Uri.parse("content://" + MyContentProvider.AUTHORITY + "/" + MyContentProvider.REMINDER_TABLE);
    
    /**
     * Reminder UID wrapper
     */
    public static final String UID = "uid";
    
    /**
     * Reminder time wrapper
     */
    public static final String TIME = "time";
    
    /**
     * Reminder tag wrapper
     */
    public static final String TAG = "tag";
    
    /**
     * Reminder enable wrapper
     */
    public static final String ENABLE = "enable";
    
    /**
     * Reminder repeated wrapper
     */
    public static final String REPEATED = "REPEATED";
    
    /**
     * Columns of Reminder for cursor wrapper
     */
    public static final String[] columns = new String[] {
        _ID /* 0 */, Reminder.UID /* 1 */, Reminder.TIME /* 2 */, Reminder.TAG /* 3 */
        , Reminder.ENABLE /* 4 */, Reminder.REPEATED /* 5 */
    };
    
    /**
     * 返回重复设置的显示文本，未设置时返回“不重复”文本
     */
    public static String getRepeatedString(Context context, String repeated) {
        // An absent value falls back to the localized no_repeat string resource.
        if (Utils.isNullOrEmppty(repeated)) {
            return  context.getString(R.string.no_repeat);
        }
        // Any stored value is returned exactly as saved, with no translation.
        return repeated;
    }
    
    
}

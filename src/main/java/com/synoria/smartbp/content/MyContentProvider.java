/*
 * Exposes the app's local SQLite tables (friends, devices, blood-pressure records, help progress,
 * logs and reminders) through Android's ContentProvider interface under one authority. A static
 * UriMatcher turns each incoming URI into a match code. Each of the four data methods switches on
 * that code and picks a table. For single-row paths it turns the trailing number into a where
 * clause on that table's key column. The nested DBSqlHelper, created in onCreate, owns the schema
 * and is how every operation reaches the database, and writes call notifyChange so that cursors
 * registered through setNotificationUri can re-query.
 */
package com.synoria.smartbp.content;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.model.BPRecord;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.model.Log;

/**
 * 自定义ContentProvider，用于管理本地数据表
 * @ClassName: MyContentProvider 
 */
public class MyContentProvider extends ContentProvider {
	
	/**
	 * These names are both the SQL table names and the URI path segments (Reminder.REMINDER is
	 * built from REMINDER_TABLE), so renaming one changes the stored table and the public URI
	 * together.
	 */
	public static final String DEVICE_TABLE = "device" ;    // 设备列表 表名
	public static final String FRIENDS_TABLE = "friend" ;   // 好友列表 表名
	public static final String RECORD_TABLE = "record" ;    // 血压记录 表名
	public static final String HELP_TABLE = "help" ;    	// 引导教程记录 表名
	public static final String LOG_TABLE = "log" ;    	    // 日志记录 表名
	public static final String REMINDER_TABLE = "reminder" ;    	    // 提醒记录 表名
	/**
	 * Set once in onCreate, and every operation opens its database through it, so no query or
	 * write works before onCreate has run.
	 */
	private SQLiteOpenHelper dbHelper;

	/**
	 * Codes returned by matcher: odd values are whole-table paths and even values are single-row
	 * paths ending in a numeric id. They only need to be distinct, since they are compared in
	 * switch statements.
	 */
	static final int FRIEND = 2;           // 好友列表 操作码
	static final int FRIENDS = 1;          // 群 好友列表 操作码
	static final int DEVICE = 4;           // 设备列表 操作码  	 
	static final int DEVICES = 3;          // 群 设备列表 操作码
	static final int BPRECORD = 6;         // 血压 操作码
	static final int BPRECORDS = 5;        // 群 血压 操作码
	static final int HELP = 8;        	   // 引导教程 操作码
	static final int HELPS = 7;        	   // 群 引导教程 操作码
	static final int LOG = 10;        	   // 日志 操作码
	static final int LOGS = 9;        	   // 群 日志 操作码
    static final int REMINDER = 12;        	   // 提醒 操作码
    static final int REMINDERS = 11;        	   // 群 提醒 操作码
 
    static UriMatcher matcher;
    /**
     * Also used as the host of model URIs such as Reminder.REMINDER, so the matcher and those URIs
     * stay in step.
     */
    public  static final String AUTHORITY="com.synoria.smartbp"; //权限名称，(应用程序内) 操作 Manifest.xml 需一致
    static final String NAME="smartBP"; // 数据库名称 
    /**
     * Raising this number makes DBSqlHelper.onUpgrade drop and recreate every table on the next
     * open, which erases all stored rows.
     */
    static final int VERSION = 7;   // 数据库版本号
	 
    static {	    
		// Any URI not registered below returns NO_MATCH, so each switch falls to its default
		// branch and throws UnsupportedOperationException.
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
    	// 以下样式为：Content Providers的数据URI格式 
	    // content://<authority>/<path> (访问多个数据表)
	    // content://<authority>/<path>/<id> (访问多个数据表中的一个数据)
	    // Content Provider Manifest.xml 注册的样式如下：
	    //      <provider android:authorities="com.synoria.smartbp"  // "=="号后面的内容 就 <authority>
	    //       ;  android:name=".content.MyContentProvider" />	
		
		matcher.addURI(AUTHORITY, FRIENDS_TABLE, FRIENDS);
		matcher.addURI(AUTHORITY, FRIENDS_TABLE+"/#", FRIEND);
		
		matcher.addURI(AUTHORITY, DEVICE_TABLE, DEVICES);
		matcher.addURI(AUTHORITY, DEVICE_TABLE+"/#", DEVICE);
		
		matcher.addURI(AUTHORITY, RECORD_TABLE, BPRECORDS);
		matcher.addURI(AUTHORITY, RECORD_TABLE+"/#", BPRECORD);
		
		matcher.addURI(AUTHORITY, HELP_TABLE, HELPS);
		matcher.addURI(AUTHORITY, HELP_TABLE+"/#", HELP);
		
		matcher.addURI(AUTHORITY, LOG_TABLE, LOGS);
		matcher.addURI(AUTHORITY, LOG_TABLE+"/#", LOG);
		
        matcher.addURI(AUTHORITY, REMINDER_TABLE, REMINDERS);
        matcher.addURI(AUTHORITY, REMINDER_TABLE+"/#", REMINDER);
		
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed. On whole-table paths the caller's selection is
		// passed straight to SQLite, where a null selection deletes every row.
		int count =0;
		
		switch (matcher.match(uri)) {
		
			case FRIENDS:
				// Locks on the interned table-name string, so it only serializes with other blocks
				// that lock the same constant.
				synchronized (FRIENDS_TABLE) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					count = db.delete(FRIENDS_TABLE, selection, selectionArgs);
					getContext().getContentResolver().notifyChange(Friend.FRIEND, null);
				}
				break;
			
			case FRIEND:
				synchronized (FRIENDS_TABLE) {
					// parseId reads the last path segment, which the "#" pattern guarantees is
					// numeric.
					long id = ContentUris.parseId(uri);	
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					count = db.delete(FRIENDS_TABLE, "_id=?", new String[] {Long.toString(id)});//自定义的删除方法
		            getContext().getContentResolver().notifyChange(Friend.FRIEND, null); 	
				}
				
				break;

			case BPRECORDS:
				synchronized (RECORD_TABLE) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					count = db.delete(RECORD_TABLE, selection, selectionArgs);
					getContext().getContentResolver().notifyChange(BPRecord.BPRECORD, null);
				}
				break;

			case BPRECORD:
				// This id is declared in the switch's own scope and the LOG and REMINDER cases
				// below reuse it, so the declaration must stay ahead of them.
				long id = ContentUris.parseId(uri);	
				synchronized (RECORD_TABLE) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// The record table's primary key is rid, and its _id is a plain column. For
					// example, record/42 deletes the row whose rid is 42.
					count =  db.delete(RECORD_TABLE, "rid=?", new String[] {Long.toString(id)});//自定义的删除方法
				}	
				// Sent after the lock is released, so observers are woken without holding it.
				getContext().getContentResolver().notifyChange(BPRecord.BPRECORD, null);
				break;
				
			case HELPS:
			    SQLiteDatabase db = dbHelper.getWritableDatabase();
	            count =  db.delete(HELP_TABLE, selection, selectionArgs);
	            break;
	            
			case LOGS:
			    count = dbHelper.getWritableDatabase().delete(LOG_TABLE, selection, selectionArgs);
			    getContext().getContentResolver().notifyChange(Log.LOG, null); 
			    break;
			    
            case LOG: 
                id = ContentUris.parseId(uri);
                // In the log table lid is the primary key, so the id in the URI is matched against
                // lid.
                count = dbHelper.getWritableDatabase().delete(LOG_TABLE, "lid=?", new String[]{Long.toString(id)});
                getContext().getContentResolver().notifyChange(Log.LOG, null); 
                break;
                
            case REMINDERS:
                count = dbHelper.getWritableDatabase().delete(REMINDER_TABLE, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(Reminder.REMINDER, null); 
                break;
                
            case REMINDER: 
                id = ContentUris.parseId(uri);
                count = dbHelper.getWritableDatabase().delete(REMINDER_TABLE, "_id=?", new String[]{Long.toString(id)});
                getContext().getContentResolver().notifyChange(Reminder.REMINDER, null); 
                break;
                
			default:
				throw new UnsupportedOperationException("Not yet implemented");

		}		
		return count;
		
	}

	@Override
	public String getType(Uri uri) {
		// Maps each match code to a MIME type: "dir" for whole-table paths and "item" for single
		// rows, with one vendor suffix per table. Device paths are answered here as well.
		String itemType = "";
		switch (matcher.match(uri)) 
		{
			case FRIENDS:
				itemType = "vnd.android.cursor.dir/vnd.com.synoria.smartbp.friend";
				break;
				
			case FRIEND:
				itemType = "vnd.android.cursor.item/vnd.com.synoria.smartbp.friend";
				break;
	
			case DEVICES:
				itemType = "vnd.android.cursor.dir/vnd.com.synoria.smartbp.device";
				break;
				
			case DEVICE:
				itemType = "vnd.android.cursor.item/vnd.com.synoria.smartbp.device";
				break;
	
			case BPRECORDS:
				itemType = "vnd.android.cursor.dir/vnd.com.synoria.smartbp.record";
				break;
				
			case BPRECORD:
				itemType = "vnd.android.cursor.item/vnd.com.synoria.smartbp.record";
				break;
				
			case HELPS:
                itemType = "vnd.android.cursor.dir/vnd.com.synoria.smartbp.help";
                break;
                
			case HELP:
                itemType = "vnd.android.cursor.item/vnd.com.synoria.smartbp.help";
                break;
                
			case LOGS:
                itemType = "vnd.android.cursor.dir/vnd.com.synoria.smartbp.log";
                break;
                
			case LOG:
                itemType = "vnd.android.cursor.item/vnd.com.synoria.smartbp.log";
                break;
                
            case REMINDERS:
                itemType = "vnd.android.cursor.dir/vnd.com.synoria.smartbp.reminder";
                break;
                
            case REMINDER:
                itemType = "vnd.android.cursor.item/vnd.com.synoria.smartbp.reminder";
                break;
                
			default:
				throw new UnsupportedOperationException("Not yet implemented");
	
		}	
		
		return itemType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the record and reminder collection paths accept inserts, and any other URI throws.
		Uri result = null;
		switch (matcher.match(uri)) {

			case BPRECORDS:
				long id = 0;
				synchronized (RECORD_TABLE) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();				
					// SQLiteDatabase.insert returns the new rowid, or -1 if the insert fails, and
					// that value is appended below unchanged.
					id = db.insert(RECORD_TABLE, null, values);
				}
				
				result = ContentUris.withAppendedId(BPRecord.BPRECORD, id);
				getContext().getContentResolver().notifyChange(BPRecord.BPRECORD, null);
				
				break;
				
            case REMINDERS:
                id =   dbHelper.getWritableDatabase().insert(REMINDER_TABLE, null, values);
                result = ContentUris.withAppendedId(Reminder.REMINDER, id);
                getContext().getContentResolver().notifyChange(Reminder.REMINDER, null);
                break;
                
			default:
				throw new UnsupportedOperationException("Not yet implemented");		
		}
		
		return result;
		
	}

	@Override
	public boolean onCreate() 
	{
		// Creating the helper does not open the file. The first getWritableDatabase or
		// getReadableDatabase call opens it and runs the helper's onCreate or onUpgrade when
		// needed.
		dbHelper = new DBSqlHelper(getContext(), NAME, null, VERSION);
		return dbHelper != null;
	}

	@Override
	public  Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The returned cursor belongs to the caller, who must close it. Where a projection is
		// honoured, a null or empty one falls back to the model class's column list.
		Cursor result = null;
		switch (matcher.match(uri)) {
		
			// This path ignores the caller's projection and always reads Help.Columns.
			case HELP:	
				// Declared at switch scope, so the FRIEND, BPRECORD, LOG and REMINDER cases assign
				// this same variable.
				long id= ContentUris.parseId(uri);
	            result = dbHelper.getReadableDatabase().query(HELP_TABLE, Help.Columns, "_id= ?", new String[] {String.valueOf(id)}, null, null, null);
			break;
			
			case HELPS:	
				// columns is likewise shared by every later case that assigns it.
				String[] columns = ((projection == null || projection.length == 0) ? Help.Columns : projection);
				result = dbHelper.getReadableDatabase().query(HELP_TABLE, columns, selection, selectionArgs, null, null , sortOrder);
			break;
				
				
			case FRIEND:				
				id = ContentUris.parseId(uri);
				columns = ((projection == null || projection.length == 0) ? Friend.Columns : projection);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				result = db.query(FRIENDS_TABLE, columns, "_id=?", new String[]{Long.toString(id)}, null, null, null);
				break;
				
			case FRIENDS:				
				columns = ((projection == null || projection.length == 0) ? Friend.Columns : projection);
				db = dbHelper.getReadableDatabase();
				result = db.query(FRIENDS_TABLE, columns, selection, selectionArgs, null, null, sortOrder);
				
				// Registers the cursor on Friend.FRIEND, the URI that the friend branches of
				// delete and update pass to notifyChange.
				result.setNotificationUri(getContext().getContentResolver(), Friend.FRIEND);
				
				break;

			case BPRECORD:
				columns = ((projection == null || projection.length == 0) ? BPRecord.Columns : projection);
		           
				id = ContentUris.parseId(uri);
	            result = dbHelper.getReadableDatabase().query(RECORD_TABLE, columns, "rid=?", new String[]{Long.toString(id)}, null, null, null);

				break;

			case BPRECORDS:
			    // By default rows come newest-first by rdatetime. That column is TEXT, so the
			    // order is plain string order.
			    sortOrder = Utils.isNullOrEmppty(sortOrder) ? "rdatetime DESC" : sortOrder;
				columns = ((projection == null || projection.length == 0) ? BPRecord.Columns : projection);
				
				// cur is declared here and reused by the LOGS case.
				Cursor cur = dbHelper.getReadableDatabase().query(RECORD_TABLE, columns, selection, selectionArgs, null, null, sortOrder); 
				cur.setNotificationUri(getContext().getContentResolver(), BPRecord.BPRECORD);
				result = cur;
				break;
				
			case LOGS:
                // The default order puts the highest lid, the newest rowid, first.
                sortOrder = Utils.isNullOrEmppty(sortOrder) ? "lid DESC" : sortOrder;
                columns = ((projection == null || projection.length == 0) ? Log.Columns : projection);
                
                cur = dbHelper.getReadableDatabase().query(LOG_TABLE, columns, selection, selectionArgs, null, null, sortOrder); 
                // Registers on the request URI itself rather than on a fixed model URI.
                cur.setNotificationUri(getContext().getContentResolver(), uri);
                result = cur;
                break;
                
            case LOG:
                id= ContentUris.parseId(uri);
                // The caller's projection is ignored here, and Log.Columns is always returned.
                result = dbHelper.getReadableDatabase().query(LOG_TABLE, Log.Columns, "lid= ?", new String[] {String.valueOf(id)}, null, null, null);
            break;
                
            case REMINDERS:
                columns = ((projection == null || projection.length == 0) ? Reminder.columns : projection);
                result = dbHelper.getReadableDatabase().query(REMINDER_TABLE, columns, selection, selectionArgs, null, null , sortOrder);
                // The cursor watches the request URI, while reminder writes notify
                // Reminder.REMINDER.
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
                
            case REMINDER:
                columns = ((projection == null || projection.length == 0) ? Reminder.columns : projection);
                id= ContentUris.parseId(uri);
                result = dbHelper.getReadableDatabase().query(REMINDER_TABLE, columns, "_id=?", new String[] {Long.toString(id)}, null, null, null);
            break;
                
			default:
				throw new UnsupportedOperationException("Not yet implemented");		
		}
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed. On whole-table paths a null selection updates every
		// row.
		int count = 0;
		
		switch (matcher.match(uri)) {
		
			case FRIENDS:
				synchronized (FRIENDS_TABLE) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					count =  db.update(FRIENDS_TABLE, values, selection, selectionArgs);
		            getContext().getContentResolver().notifyChange(Friend.FRIEND, null);
				}			
				break;
		
			case FRIEND:
				synchronized (FRIENDS_TABLE) {
					long id = ContentUris.parseId(uri);	
					SQLiteDatabase db_friend = dbHelper.getWritableDatabase();
					count =  db_friend.update(FRIENDS_TABLE, values, "_id=?", new String[] {Long.toString(id)});
					getContext().getContentResolver().notifyChange(Friend.FRIEND, null);
				}			
				break;
				
			case BPRECORD:
				// This id sits at switch scope and is reused by the HELP, LOG and REMINDER cases.
				// The FRIEND case's id lives inside its synchronized block, which is a separate
				// scope.
				long id = ContentUris.parseId(uri);
				count =  dbHelper.getWritableDatabase().update(RECORD_TABLE, values, "rid=?", new String[] {Long.toString(id)});
				getContext().getContentResolver().notifyChange(BPRecord.BPRECORD, null);
				break;

			case HELPS:
			    count =  dbHelper.getWritableDatabase().update(HELP_TABLE, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(Help.HELP, null);
                break;
                
			case HELP:
			    id = ContentUris.parseId(uri);
	            count =  dbHelper.getWritableDatabase().update(HELP_TABLE, values, "_id=?", new String[] {Long.toString(id)});
                getContext().getContentResolver().notifyChange(Help.HELP, null);
                break;
                
			case LOG:
                id = ContentUris.parseId(uri);
                count =  dbHelper.getWritableDatabase().update(LOG_TABLE, values, "lid=?", new String[]{Long.toString(id)});
                getContext().getContentResolver().notifyChange(Log.LOG, null); 
                break;
                
            case REMINDERS:
                count = dbHelper.getWritableDatabase().update(REMINDER_TABLE, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(Reminder.REMINDER, null); 
                break;
                
            case REMINDER: 
                id = ContentUris.parseId(uri);
                count = dbHelper.getWritableDatabase().update(REMINDER_TABLE, values, "_id=?", new String[]{Long.toString(id)});
                getContext().getContentResolver().notifyChange(Reminder.REMINDER, null); 
                break;
                
			default:
				throw new UnsupportedOperationException("Not yet implemented");			
		}		
		
		return count;
		
		
	}
	
	/**
	 * 本地数据库管理类
	 *
	 */
    public static class DBSqlHelper extends SQLiteOpenHelper{

        /**
         * Only forwards to SQLiteOpenHelper, which opens or creates the named file lazily and
         * compares its stored version with the one given here.
         */
        public DBSqlHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        
        /**
         * TargetApi only silences lint for this API 11 overload and adds no runtime check, so
         * callers on older platforms must avoid it.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public DBSqlHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version,
                DatabaseErrorHandler errorHandler) {
            super(context, name, factory, version, errorHandler);
        }
        
        // 数据表如下：
        // help, log, friend, record, device, reminder
        @Override
        public void onCreate(SQLiteDatabase db) {
            
            
            // Runs only when the database file is first created, or from onUpgrade after the
            // drops. IF NOT EXISTS lets a rerun skip tables that are already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS help(_id INTEGER PRIMARY KEY,uid INTEGER,type INTEGER,timespan LONG,min_row INTEGER,max_row INTEGER);");
            
            // Here lid is the primary key and _id is an ordinary column, which is why the provider
            // looks up logs by lid.
            db.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER,lid INTEGER PRIMARY KEY,uid INTEGER,fid INTEGER,content TEXT,ltype INTEGER,ltime TEXT,lreadtime TEXT);");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS friend (_id INTEGER PRIMARY KEY,uid INTEGER,acc_id INTEGER,markname TEXT,access INTEGER,acc_access INTEGER,phone TEXT,atype INTEGER,nickname TEXT,realname TEXT,gender INTEGER,birthday TEXT,province TEXT," +
                    "city TEXT,tall INTEGER,weight INTEGER);");

            // Records are keyed by rid, which the provider uses for its single-row paths and for
            // its insert return URI.
            db.execSQL("CREATE TABLE IF NOT EXISTS record (_id INTEGER,rid INTEGER PRIMARY KEY,uid INTEGER,did INTEGER,identity TEXT,systolic INTEGER,diastolic INTEGER,pulse INTEGER,arrhythmia INTEGER,sequence INTEGER,rdatetime TEXT);");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS device (_id INTEGER PRIMARY KEY,identity TEXT,mac TEXT,manufacturer TEXT,firmware TEXT,software TEXT,user1 INTEGER,user2 INTEGER);");
            
            // The upper-case REPEATED column name matches Reminder.REPEATED exactly, and SQLite
            // column names ignore case anyway.
            db.execSQL("CREATE TABLE IF NOT EXISTS reminder (_id INTEGER PRIMARY KEY,uid INTEGER,time TEXT,tag TEXT,REPEATED TEXT,enable INTEGER);");
            
        }
        
        // 数据表版本升级：删除全部数据表后重建
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the tables whatever oldVersion and newVersion are, so any version change
            // discards all data. The schema declares no foreign keys, so the drop order does not
            // matter.
            db.execSQL("DROP TABLE IF EXISTS record;");
            db.execSQL("DROP TABLE IF EXISTS friend;");
            db.execSQL("DROP TABLE IF EXISTS log;");
            db.execSQL("DROP TABLE IF EXISTS device;");
            db.execSQL("DROP TABLE IF EXISTS help;");
            db.execSQL("DROP TABLE IF EXISTS reminder;");

            // Recreates the empty tables with the current schema.
            onCreate(db);
        }
        
    }
    

}

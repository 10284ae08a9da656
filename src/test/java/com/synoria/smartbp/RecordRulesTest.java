/*
 * Checks the blood-pressure grading table, how RecordTask widens the stored paging bounds as pages
 * of records are fetched, and which URIs the content provider accepts for each table. Records
 * reach the server through its upload API; fetch then runs RecordTask's background step on this
 * thread and reads back the account's single Help row of type 2, which holds min_row and max_row.
 * The provider test works through BPRecord, Reminder, Friend, Help and Log in turn, leaving each
 * table empty, and ends with operations that must be refused.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.synoria.smartbp.content.DBHelper;
import com.synoria.smartbp.content.Help;
import com.synoria.smartbp.content.Reminder;
import com.synoria.smartbp.model.BPRecord;
import com.synoria.smartbp.model.BPRecord.MeasureCheckerResult;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.model.Log;
import com.synoria.smartbp.request.RecordRequest;
import com.synoria.smartbp.request.RecordsRequest;
import com.synoria.smartbp.response.AccountResponse;
import com.synoria.smartbp.response.RecordResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.RecordTask;

import org.junit.Test;

/** The rules the Data tab, typing in a reading and the provider rest on: grading, record paging bounds, the provider. */
public class RecordRulesTest extends AppHarness {

	@Test
	public void sixClassesTheHigherReadingDeciding() {
		// Each row is systolic, diastolic and expected code, and the higher of the two readings'
		// classes decides: 118/95 grades 3 by its diastolic alone, 165/82 grades 4 by its
		// systolic, and 129/84 is 1 while 130/84 and 129/85 are already 2.
		int[][] cases = { { 119, 79, 0 }, { 120, 60, 1 }, { 100, 80, 1 }, { 129, 84, 1 }, { 130, 84, 2 },
				{ 129, 85, 2 }, { 139, 89, 2 }, { 140, 60, 3 }, { 110, 90, 3 }, { 159, 99, 3 }, { 160, 99, 4 },
				{ 159, 100, 4 }, { 179, 109, 4 }, { 180, 60, 5 }, { 100, 110, 5 }, { 118, 95, 3 }, { 165, 82, 4 } };
		for (int[] c : cases)
			assertEquals(c[0] + "/" + c[1], MeasureCheckerResult.valueOfCode(c[2]), BPRecord.checkResult(c[0], c[1]));
		assertEquals("Grade 3 hypertension", BPRecord.getResultString(app, MeasureCheckerResult.GRADE_3));
	}

	/**
	 * Only systolic and time are set; the record the server sends back is returned, and the paging
	 * test relies on its rid.
	 */
	private BPRecord upload(AccountResponse me, int sys, String time) throws Exception {
		BPRecord r = new BPRecord();
		r.setSystolic(sys);
		r.setRdatetime(time);
		RecordRequest q = new RecordRequest();
		q.setToken(me.getToken());
		q.setUid(me.getAccount().getUid());
		q.setRecord(r);
		return post(APIs.getInstance(app).getUploadRecordHttp(), q, RecordResponse.class).getRecord();
	}

	/**
	 * Asks for two records newer than index (director true) or older than it (false); the count
	 * assert fails if the task left no bounds row or several.
	 */
	private int[] fetch(AccountResponse me, boolean director, int index) throws Exception {
		RecordsRequest q = new RecordsRequest();
		q.setToken(me.getToken());
		q.setUid(me.getAccount().getUid());
		q.setAcc_id(me.getAccount().getUid());
		q.setDirector(director);
		q.setIndex(index);
		q.setCount(2);
		new RecordTask(app, q, null).doTaskInBackgroud(q);
		Cursor c = app.getContentResolver().query(Help.HELP, null, "uid=? and type=2",
				new String[] { "" + me.getAccount().getUid() }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return new int[] { c.getInt(c.getColumnIndex("min_row")), c.getInt(c.getColumnIndex("max_row")) };
	}

	@Test
	public void recordPagesWidenTheBoundsAndMarkTheEnd() throws Exception {
		AccountResponse me = newAccount("+8613800000032", "secret1");
		int[] rid = new int[6];
		for (int i = 0; i < 5; i++)
			rid[i] = upload(me, 120 + i, "2024-04-0" + (i + 1) + " 08:00:00").getRid();
		// From index 0 the newest two come back, rid3 and rid4; later pages only widen the bounds,
		// so an older page from rid3 lowers min to rid1 while max stays rid4.
		assertEquals(rid[3] + "," + rid[4], join(fetch(me, true, 0)));
		assertEquals(rid[1] + "," + rid[4], join(fetch(me, false, rid[3])));
		rid[5] = upload(me, 130, "2024-04-07 08:00:00").getRid();
		assertEquals(rid[1] + "," + rid[5], join(fetch(me, true, rid[4])));
		assertEquals(rid[0] + "," + rid[5], join(fetch(me, false, rid[1])));
		// Nothing is older than rid0, so min_row becomes -1 to mark the end while max_row keeps
		// rid5.
		assertEquals("-1," + rid[5], join(fetch(me, false, rid[0])));
		// The pages fetched together covered rid0 to rid5, so all six rows are stored locally.
		assertEquals(6, app.getContentResolver().query(BPRecord.BPRECORD, null, null, null, null).getCount());
	}

	private static String join(int[] a) {
		return a[0] + "," + a[1];
	}

	private int count(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		return c.getCount();
	}

	@Test
	public void providerUrisForEachTable() {
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("uid", 0);
		v.put("systolic", 120);
		// The returned item URI carries the new row's rid, which the update, query and delete
		// below address.
		Uri record = cr.insert(BPRecord.BPRECORD, v);
		v.put("systolic", 125);
		assertEquals(1, cr.update(record, v, null, null));
		Cursor c = cr.query(record, null, null, null, null);
		c.moveToFirst();
		assertEquals(125, c.getInt(c.getColumnIndex("systolic")));
		assertEquals(ContentUris.parseId(record), c.getLong(c.getColumnIndex("rid")));
		cr.insert(BPRecord.BPRECORD, v);
		assertEquals(1, cr.delete(record, null, null));
		assertEquals(1, cr.delete(BPRecord.BPRECORD, "uid=?", new String[] { "0" }));
		assertEquals(0, count(BPRecord.BPRECORD));

		ContentValues r = new ContentValues();
		r.put("uid", 4);
		r.put("time", "07:30");
		Uri reminder = cr.insert(Reminder.REMINDER, r);
		r.put("tag", "pills");
		assertEquals(1, cr.update(reminder, r, null, null));
		assertEquals(1, cr.update(Reminder.REMINDER, r, "uid=?", new String[] { "4" }));
		assertEquals(1, count(reminder));
		assertEquals(1, cr.delete(reminder, null, null));
		assertEquals(0, cr.delete(Reminder.REMINDER, null, null));

		Friend f = new Friend();
		f.setAcc_id(8);
		DBHelper.getInstance(app).updateFriend(f, 4);
		assertEquals(1, count(Friend.FRIEND));
		// The friend row is expected at id 1, the first row of this table in the test's database.
		Uri friend = ContentUris.withAppendedId(Friend.FRIEND, 1);
		ContentValues m = new ContentValues();
		m.put("markname", "Mum");
		assertEquals(1, cr.update(friend, m, null, null));
		assertEquals(1, cr.update(Friend.FRIEND, m, "uid=?", new String[] { "4" }));
		assertEquals(1, count(friend));
		assertEquals(1, cr.delete(friend, null, null));
		assertEquals(0, cr.delete(Friend.FRIEND, null, null));

		Help h = new Help();
		h.setUid(4);
		h.setType(1);
		DBHelper.getInstance(app).UpdateHelper(h);
		Uri help = ContentUris.withAppendedId(Help.HELP, 1);
		ContentValues t = new ContentValues();
		t.put("max_row", 10);
		assertEquals(1, cr.update(help, t, null, null));
		assertEquals(1, cr.update(Help.HELP, t, "uid=?", new String[] { "4" }));
		assertEquals(1, count(help));
		assertEquals(1, count(Help.HELP));
		assertEquals(1, cr.delete(Help.HELP, "uid=?", new String[] { "4" }));

		Log l = new Log();
		l.setLid(77);
		l.setUid(4);
		DBHelper.getInstance(app).updateLog(l);
		// Log rows are keyed by lid, so the item URI uses the 77 set on the model rather than a
		// generated id.
		Uri log = ContentUris.withAppendedId(Log.LOG, 77);
		ContentValues s = new ContentValues();
		s.put("lreadtime", "2024-04-05 06:07:08");
		assertEquals(1, cr.update(log, s, null, null));
		assertEquals(1, count(log));
		assertEquals(1, count(Log.LOG));
		assertEquals(1, cr.delete(log, null, null));
		assertEquals(0, cr.delete(Log.LOG, null, null));

		Uri unknown = Uri.parse("content://com.synoria.smartbp/nothing");
		// Every operation on an unknown path must throw UnsupportedOperationException, and so must
		// an insert into LOG through the provider, although DBHelper.updateLog writes log rows
		// above.
		for (Runnable op : new Runnable[] { () -> cr.query(unknown, null, null, null, null), () -> cr.insert(unknown, v),
				() -> cr.update(unknown, v, null, null), () -> cr.delete(unknown, null, null), () -> cr.insert(Log.LOG, v) }) {
			try {
				op.run();
				// fail throws AssertionError, which this catch does not take, so an operation that
				// returns normally fails the test.
				fail("refused");
			} catch (UnsupportedOperationException expected) {
			}
		}
	}
}

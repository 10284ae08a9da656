/*
 * Pages blood-pressure records from the server into the local record table. It also keeps a help
 * row (type 2, keyed by the request's acc_id) with the lowest and highest rid stored, so later
 * pages know where to continue. The nested tasks upload one record or delete one by rid and mirror
 * the result locally. Each acts only on a non-null success reply. Record writes lock the interned
 * literal "record" and help writes lock "help", which serialises them against other tasks using
 * the same literals. notifyChange on BPRecord.BPRECORD tells observers to reload.
 */
package com.synoria.smartbp.threads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.content.DBHelper;
import com.synoria.smartbp.content.Help;
import com.synoria.smartbp.model.BPRecord;
import com.synoria.smartbp.request.DeleteRecordRequest;
import com.synoria.smartbp.request.RecordRequest;
import com.synoria.smartbp.request.RecordsRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.response.RecordResponse;
import com.synoria.smartbp.response.RecordsResponse;
import com.synoria.smartbp.system.APIs;

public class RecordTask extends MyAsynHttpTask<RecordsRequest, RecordsResponse>{

	public RecordTask(Context context,RecordsRequest request,ITaskCallback<RecordsResponse, Exception> iTaskCallback) {
		super(context,TasksManager.RECORD_GET_IDENTITY,APIs.getInstance(context).getRecordHttp(), request, iTaskCallback, RecordsResponse.class);
	}
	
	
	@Override
	public RecordsResponse doTaskInBackgroud(RecordsRequest request)
			throws Exception {
		RecordsResponse recordsResponse= super.doTaskInBackgroud(request);
		if(recordsResponse != null && recordsResponse.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()){
			// One pass computes this page's min and max rid and writes each record with replace. A
			// record whose key already exists is overwritten rather than duplicated.
			if(recordsResponse.getRecords() != null && recordsResponse.getRecords().size() > 0){
				int min = 0,max = 0;
				synchronized ("record") {
					for(int i = 0; i < recordsResponse.getRecords().size(); i++){
						BPRecord record = recordsResponse.getRecords().get(i);
						if(i == 0){
							min = record.getRid();
							max = min;
						}
						else{
							if(min > record.getRid()){
								min = record.getRid();
							}
							
							if(max < record.getRid()){
								max = record.getRid();
							}
						}
						DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().replace("record", null, record.getContenValues());
					}	
				}				
				synchronized ("help") {
					Cursor cursor = null;
					try {
						// Looks up the bookmark row for this acc_id and type 2. The query runs
						// under "help", so the read and the write below cannot interleave with
						// another holder of that lock.
						cursor = DBHelper.getInstance(context).getSqlHelper().getReadableDatabase().query("help", Help.Columns, "uid=? and type=?", new String[]{Integer.toString(request.getAcc_id()),Integer.toString(2)}, null, null, null);
						if(cursor.getCount() > 0){
							cursor.moveToFirst();
							int rmin = cursor.getInt(cursor.getColumnIndex("min_row"));
							int rmax = cursor.getInt(cursor.getColumnIndex("max_row"));
							// A stored 0 counts as no bound yet. Example: stored 0 and 0 with page
							// rids 40..55 give 40 and 55, while stored 30 and 50 give 30 and 55. A
							// stored min of -1 stays -1, since Math.min keeps it.
							if(rmin == 0){
								rmin = min;
							}
							else{
								rmin = Math.min(rmin,min);
							}
							
							if(rmax == 0){
								rmax = max;
							}
							else{
								rmax = Math.max(max, rmax);
							}
							ContentValues contentValues = new ContentValues(5);
							contentValues.put("uid", request.getAcc_id());
							contentValues.put("type", 2);
							contentValues.put("min_row", rmin);
							contentValues.put("max_row", rmax);
							contentValues.put("timespan", System.currentTimeMillis());
							DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().update("help", contentValues, "uid=? and type=?",new String[]{Integer.toString(request.getAcc_id()),Integer.toString(2)});
						}
						else{
							ContentValues contentValues = new ContentValues(5);
							contentValues.put("uid", request.getAcc_id());
							contentValues.put("type", 2);
							contentValues.put("min_row", min);
							contentValues.put("max_row", max);
							contentValues.put("timespan", System.currentTimeMillis());
							DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().insert("help", null, contentValues);
						}
					} 
					finally{
						// Closed in finally so the cursor is released even when a query or write
						// throws.
						if(cursor != null && !cursor.isClosed()){
							cursor.close();
						}
					}
				}
				// Observers are notified only when records arrived.
				context.getContentResolver().notifyChange(BPRecord.BPRECORD, null);	
			}
			else{
				// An empty non-director page sets min_row to -1 and leaves max_row untouched. This
				// is an update only, so nothing is written when no bookmark row exists yet.
				if(!request.isDirector()){
					ContentValues contentValues = new ContentValues(4);
					contentValues.put("uid", request.getAcc_id());
					contentValues.put("type", 2);
					contentValues.put("min_row", -1);
					contentValues.put("timespan", System.currentTimeMillis());
					synchronized ("help") {
						DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().update("help", contentValues, "uid=? and type=?",new String[]{Integer.toString(request.getAcc_id()),Integer.toString(2)});
					}
				}
			}
		}	
		return recordsResponse;
	}
	
	/**
	 * Uploads one record. On success, it stores the record as returned by the server, replacing
	 * any row with the same key.
	 */
	public static class UploadRecordTask extends MyAsynHttpTask<RecordRequest, RecordResponse>{
		public UploadRecordTask(Context context, RecordRequest request,
				ITaskCallback<RecordResponse, Exception> iTaskCallback) {
			super(context, TasksManager.UPLOAD_RECORD_IDENTITY, APIs.getInstance(context).getUploadRecordHttp(), request, iTaskCallback,
					RecordResponse.class);
		}
		
		@Override
		public RecordResponse doTaskInBackgroud(RecordRequest request)
				throws Exception {
			RecordResponse recordResponse = super.doTaskInBackgroud(request);
			if(recordResponse != null && recordResponse.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()){
				BPRecord record = recordResponse.getRecord();
				ContentValues values = record.getContenValues();
				synchronized ("record") {
					DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().replace("record", null, values);
				}
				context.getContentResolver().notifyChange(BPRecord.BPRECORD, null);	
			}
			return recordResponse;
		}
	}
	
	
	/**
	 * Deletes a record on the server and, on success, removes the local row matching its rid.
	 */
	public static class DeleteRecordTask extends MyAsynHttpTask<DeleteRecordRequest, BaseResponse>{
		public DeleteRecordTask(Context context, DeleteRecordRequest request,
				ITaskCallback<BaseResponse, Exception> iTaskCallback) {
			super(context, TasksManager.DELETE_RECORD_IDENTITY, APIs.getInstance(context).getDeleteRecordHttp(), request, iTaskCallback,
					BaseResponse.class);
		}
		
		@Override
		public BaseResponse doTaskInBackgroud(DeleteRecordRequest request)
				throws Exception {
			BaseResponse response = super.doTaskInBackgroud(request);
			if(response != null && response.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()){
				synchronized ("record") {
					DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().delete("record", "rid=?", new String[]{Integer.toString(request.getRid())});
				}
				context.getContentResolver().notifyChange(BPRecord.BPRECORD, null);	
			}
			return response;
		}
	}

}

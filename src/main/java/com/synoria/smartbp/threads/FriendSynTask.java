/*
 * Fetches a user's friend list from the server and mirrors it into the local friend table; the
 * nested tasks push one friend's edit or removal and apply the same change locally. Each task
 * first lets MyAsynHttpTask post the request and parse the reply, and touches the database only
 * when that reply is non-null and carries the success code. Writes to the friend table lock the
 * string literal "friend" and writes to the help table lock "help". Because literals are interned,
 * every task in the process that locks the same literal is serialised against these. After a
 * change each task calls notifyChange on Friend.FRIEND so observers reload.
 */
package com.synoria.smartbp.threads;

import android.content.ContentValues;
import android.content.Context;

import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.content.DBHelper;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.request.FriendListRequest;
import com.synoria.smartbp.request.HashRequest;
import com.synoria.smartbp.request.UpdateFriendRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.response.FriendResponse;
import com.synoria.smartbp.response.FriendsResponse;
import com.synoria.smartbp.system.APIs;

public class FriendSynTask extends MyAsynHttpTask<FriendListRequest, FriendsResponse> {

	public FriendSynTask(Context context,FriendListRequest request,ITaskCallback<FriendsResponse,Exception> iTaskCallback) {
		super(context,TasksManager.FRIENDS_LIST_IDENTITY,APIs.getInstance(context).getFriendsListHttp(), request, iTaskCallback, FriendsResponse.class);
	}
	
	
	@Override
	public FriendsResponse doTaskInBackgroud(FriendListRequest request)
			throws Exception {
		// Read before the network call; this uid keys every row written below.
		int uid = request.getUid();
		FriendsResponse friendsResponse=super.doTaskInBackgroud(request);
		if(friendsResponse != null && friendsResponse.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()){
			if((friendsResponse.getList() != null) && (friendsResponse.getList().size() != 0)){
				synchronized ("friend") {
					// Rows for this uid whose acc_id is not in the server list get deleted, so
					// friends the server no longer returns drop out locally. For example, three
					// friends give "uid=? and acc_id NOT in(?,?,?)".
					StringBuilder sb = new StringBuilder("uid=? and acc_id NOT in(");
					// Slot 0 holds uid and slots 1..n hold the acc_ids, matching the placeholder
					// order of the clause. With three friends the values are {uid, a1, a2, a3}.
					String[] values = new String[1+friendsResponse.getList().size()];
					values[0] = Integer.toString(uid);
					for(int i = 0; i < friendsResponse.getList().size(); i++){
						Friend friend = friendsResponse.getList().get(i);
						DBHelper.getInstance(context).updateFriend(friend, uid);
						values[i+1]=Integer.toString(friend.getAcc_id());
						
						// A comma goes before every placeholder but the first.
						if(i > 0){
							sb.append(",");
						}
						sb.append("?");
					}
					sb.append(")");
					DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().delete("friend", sb.toString(), values);
				}
			}
			else{
				// A null or empty list is treated as the user having no friends, so all of this
				// uid's rows are cleared.
				synchronized ("friend") {
					DBHelper.getInstance(context).deleteFriends(uid);
				}
			}
			
			// Records the time of this sync as the help row with type 3 for this uid.
			ContentValues contentValues = new ContentValues();
			contentValues.put("uid", uid);
			contentValues.put("type", 3);
			contentValues.put("timespan", System.currentTimeMillis());
			synchronized ("help") {
				// Update first and insert only when no row matched. Both steps sit inside the
				// "help" lock, so two tasks holding it cannot both see zero rows and insert.
				int count = DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().update("help",contentValues,"uid=? and type=?",new String[]{Integer.toString(uid),Integer.toString(3)});
				if(count == 0){
					DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().insert("help", null, contentValues);
				}	
			}
			context.getContentResolver().notifyChange(Friend.FRIEND, null);
		}
		// Returned whatever the error code is, so the callback still sees server errors. It is
		// null when the base task returned null, as after cancellation.
		return friendsResponse;
	}
	
	
	
	/**
	 * Sends a change to one friend. On success it copies the server's markname and both access
	 * flags into the local row for (uid, acc_id), or deletes that row when the reply says they are
	 * no longer friends.
	 */
	public static class UpdateFriendTask extends MyAsynHttpTask<UpdateFriendRequest, FriendResponse>{

		public UpdateFriendTask(Context context,
				UpdateFriendRequest request,
				ITaskCallback<FriendResponse, Exception> iTaskCallback) {
			super(context, TasksManager.UPDATE_FRIEND_INFO_IDENTITY, APIs.getInstance(context).getUpdateFriendInfoHttp(), request, iTaskCallback,
					FriendResponse.class);
		}
		
		@Override
		public FriendResponse doTaskInBackgroud(UpdateFriendRequest request)
				throws Exception {
			FriendResponse response = super.doTaskInBackgroud(request);
			if(response != null && response.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()){
				int uid = request.getUid();
				int acc_id = request.getAcc_id();
				if(response.isFriend()){
					Friend friend = response.getInformation();
					ContentValues contentValues = new ContentValues();
					contentValues.put("markname", friend.getMarkname());
					contentValues.put("access", friend.isAccess());
					contentValues.put("acc_access", friend.isAcc_access());
					synchronized ("friend") {
						DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().update("friend",contentValues , "uid=? and acc_id = ?", new String[]{Integer.toString(uid),Integer.toString(acc_id)});
					}	
				}
				else{
					synchronized ("friend") {
						DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().delete("friend", "uid=? and acc_id = ?", new String[]{Integer.toString(uid),Integer.toString(acc_id)});
					}	
				}
				context.getContentResolver().notifyChange(Friend.FRIEND, null);	
			}	
			return response;
		}
	}
	
	
	
	/**
	 * Removes a friend on the server and, on success, deletes the matching local row. The request
	 * must hold Integer values under "uid" and "acc_id"; otherwise the casts below throw, and the
	 * failure reaches the callback through onException.
	 */
	public static class DeleteFriendTask extends MyAsynHttpTask<HashRequest, BaseResponse>{

		public DeleteFriendTask(Context context, HashRequest request,
				ITaskCallback<BaseResponse, Exception> iTaskCallback) {
			super(context, TasksManager.DELETE_FRIEND_IDENTITY, APIs.getInstance(context).getDeleteFriendHttp(), request, iTaskCallback,
					BaseResponse.class);
		}
		
		@Override
		public BaseResponse doTaskInBackgroud(HashRequest request)
				throws Exception {
			BaseResponse baseResponse = super.doTaskInBackgroud(request);
			if(baseResponse != null && baseResponse.getError().getCode() == ServiceErrorEnum.SUCESS.getCode()){
				int uid = (Integer)request.get("uid");
				int acc_id = (Integer)request.get("acc_id");
				synchronized ("friend") {
					DBHelper.getInstance(context).getSqlHelper().getWritableDatabase().delete("friend", "uid=? and acc_id=?", new String[]{Integer.toString(uid),Integer.toString(acc_id)});
				}
				context.getContentResolver().notifyChange(Friend.FRIEND, null);	
			}
			
			return baseResponse;
		}
	}
	
}

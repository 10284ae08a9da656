/*
 * Shows an incoming friend request and sends the user's accept or reject reply to the server.
 * onCreate reads the log id, the request id and the requesting friend from the arguments. Both
 * buttons lead to sendResponse. On success it marks the matching log entry as read, resets a help
 * timespan for the current user, and pops the screen; an error code shows an alert instead.
 */
package com.synoria.smartbp.fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.content.Help;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.model.Log;
import com.synoria.smartbp.request.FriendResponseRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.system.APIs;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.TasksManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FriendRequestFragment extends BaseFragment {

	private final static String LOG_ID_KEY = "LOG_ID_KEY";
	private final static String FID_KEY = "FID_KEY";
	private final static String FRIEND_INFO = "FRIEND_INFO";
	/**
	 * Id appended to the Log.LOG URI, so that row's read time can be set after a successful reply.
	 */
	private long lid;
	private Friend friend;
	/**
	 * Request id sent to the server as the fid field of the reply.
	 */
	private int fid;

	public static FriendRequestFragment newInstance(long lid, int fid,
			Friend friend) {
		FriendRequestFragment fragment = new FriendRequestFragment();
		Bundle args = new Bundle();
		args.putLong(LOG_ID_KEY, lid);
		args.putInt(FID_KEY, fid);
		args.putParcelable(FRIEND_INFO, friend);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Reads only from the arguments; these are kept by the framework when the fragment is
		// re-created, so there is no saved-state handling here.
		lid = getArguments().getLong(LOG_ID_KEY);
		friend = getArguments().getParcelable(FRIEND_INFO);
		fid = getArguments().getInt(FID_KEY);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Leaves the screen when no one is logged in, because the reply needs a session token and
		// uid.
		if (!Session.getInstance(getActivity()).isLogin()) {
			getBaseActivity().Pop();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_friend_request,
				container, false);
		FragmentHelper.bindAccount(getActivity(), root, friend, false, false,
				null);
		Button agreeBtn = (Button) root.findViewById(R.id.agree_btn_holder);
		Button rejectBtn = (Button) root.findViewById(R.id.reject_btn_holder);
		agreeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendResponse(true);
			}
		});
		rejectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendResponse(false);
			}
		});
		return root;
	}

	/**
	 * Does nothing when checkNet fails. Otherwise it builds the reply and runs it through
	 * TasksManager under the friend-response identity, posting to the URL from APIs and parsing
	 * the result as BaseResponse.
	 */
	void sendResponse(boolean agree) {

		if (getBaseActivity().checkNet()) {

			FriendResponseRequest request = new FriendResponseRequest();
			request.setToken(Session.getInstance(getActivity()).getToken());
			request.setUid(Session.getInstance(getActivity()).getAccount().getUid());
			request.setFid(fid);
			// reply: 1 accepts the request, 2 rejects it
			request.setReply(agree ? 1 : 2);
			TasksManager.createITaskAndExec(getActivity(),
					TasksManager.FRIEND_RESPONSE_IDENTITY, APIs.getInstance(getActivity())
							.getFriendResponseHttp(), request,
					new ITask.ITaskCallback<BaseResponse, Exception>() {

						@Override
						public void beforeTask(String identity) {
							getBaseActivity().startProgress();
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
						public void onException(String identity,
								Exception exception) {
							// Errors are shown only while the fragment is still on screen.
							if (isResumed() && !isRemoving())
								AlertMessage.showException(
										FriendRequestFragment.this, exception);
						}

						@Override
						public void onSuccess(String identity,
								BaseResponse success) {
							if (isResumed() && !isRemoving()) {
								if (success.getError().getCode() == ServiceErrorEnum.SUCESS
										.getCode()) {
									Toast.makeText(getActivity(),
											R.string.operation_complete,
											Toast.LENGTH_SHORT).show();
									{
										// Marks this request's log row as read by writing the
										// current local time, formatted yyyy-MM-dd HH:mm:ss, into
										// lreadtime.
										Uri uri = ContentUris.withAppendedId(
												Log.LOG, lid);
										ContentValues readTimeValues = new ContentValues();
										SimpleDateFormat dateFormat = new SimpleDateFormat(
												"yyyy-MM-dd HH:mm:ss");
										readTimeValues.put("lreadtime",
												dateFormat.format(new Date()));
										getActivity().getContentResolver()
												.update(uri, readTimeValues, null, null);
										// Sets timespan to 0 on the help rows for the current uid
										// whose type is 1.
										ContentValues helpValues = new ContentValues();
										helpValues.put("timespan", 0l);
										getActivity()
												.getContentResolver()
												.update(Help.HELP,
														helpValues,
														"uid=? and type=?",
														new String[] {
																Integer.toString(Session
																		.getInstance(
																				getActivity())
																		.getAccount()
																		.getUid()),
																Integer.toString(1) });
									}
									// The screen pops only after both content updates have been
									// issued.
									getBaseActivity().Pop();
								} else {
									AlertMessage.showResponseAlert(
											getChildFragmentManager(), success
													.getError().getCode(),
											new AlertMessage.AlertCallBack() {

												@Override
												public void onClickClose(
														int code) {
													// Runs for any error code on close;
													// FragmentHelper.TokenExpired is passed the code.
													FragmentHelper
															.TokenExpired(
																	getActivity(),
																	code);
												}
											});

								}
							}
						}
					}, BaseResponse.class);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title shows the requesting friend's display name.
		getBaseActivity().showBack();
		getBaseActivity().setMiddleTitle(
				FragmentHelper.getFriendName(friend));
	}

}

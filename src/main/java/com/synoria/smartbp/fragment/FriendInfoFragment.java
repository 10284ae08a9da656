/*
 * Shows one friend's details and lets the user change that friend's mark name and access switch,
 * open the friend's graph, or delete the friend. The friend arrives as a Parcelable argument, is
 * carried across re-creation in the saved state, and serves as the baseline that edits are
 * compared against. Edits reach sendUpdateInfo from the keyboard's send action or from a switch
 * toggle. A successful update replaces the cached friend and rebinds the views through updateView.
 * Deletion asks for confirmation and then runs a delete task that pops the screen on success, and
 * every task callback checks the fragment's state before it touches the UI.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synoria.smartbp.AccountActivity;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.ServiceErrorEnum;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.request.HashRequest;
import com.synoria.smartbp.request.UpdateFriendRequest;
import com.synoria.smartbp.response.BaseResponse;
import com.synoria.smartbp.response.FriendResponse;
import com.synoria.smartbp.threads.FriendSynTask;
import com.synoria.smartbp.threads.ITask;
import com.synoria.smartbp.threads.MyAsynTask;
import com.synoria.smartbp.threads.TasksManager;

import org.jraf.android.backport.switchwidget.Switch;

public class FriendInfoFragment extends BaseFragment {

	/**
	 * One key serves both the factory's arguments and the saved instance state, so onCreate reads
	 * the same entry on either path.
	 */
	private final static String FRIEND_KEY="FRIEND_KEY";
	/**
	 * Cached friend, used by sendUpdateInfo to detect changes; it is replaced by the server's copy
	 * after each successful update.
	 */
	private Friend friend;
	/**
	 * View references set in updateView and cleared in onDestroyView, so their being null tells
	 * sendUpdateInfo the view is gone.
	 */
	EditText markEdit;
	Switch accessSwitch;
	Button lookBtn;
	Button deleteBtn;

	public static FriendInfoFragment newInstance(Friend friend) {
		Bundle args = new Bundle();
		args.putParcelable(FRIEND_KEY, friend);
		FriendInfoFragment fragment = new FriendInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// On first creation the friend comes from the arguments; on re-creation the saved copy
		// wins, because it may hold the server's newer data from an update.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				friend = getArguments().getParcelable(FRIEND_KEY);
			}
		} else {
			friend = savedInstanceState.getParcelable(FRIEND_KEY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(FRIEND_KEY, friend);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Leaves the screen when there is no friend or the friend belongs to a different account
		// than the logged-in one; a successful update stamps the session uid onto the friend so
		// this check keeps passing.
		if (friend == null
				|| friend.getUid() != Session.getInstance(getActivity())
						.getAccount().getUid()) {
			getBaseActivity().Pop();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_friend_info, container,
				false);
		updateView(root);
		deleteBtn = (Button) root.findViewById(R.id.delete_holder);
		// Deletion runs only after the user confirms; the null negative listener just closes the
		// dialog.
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setMessage(R.string.delete_message)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteFriend();
					}
				})
				.show();
			}
		});
		return root;
	}
	
	/**
	 * Does nothing when checkNet fails; otherwise it sends the session token and uid with the
	 * friend's acc_id and leaves the result to the callback.
	 */
	public void deleteFriend()
	{
		if(getBaseActivity().checkNet())
		{
			HashRequest req=new HashRequest();
			req.put("token", Session.getInstance(getActivity()).getToken());
			req.put("uid", Session.getInstance(getActivity()).getAccount().getUid());
			req.put("acc_id", friend.getAcc_id());
			MyAsynTask<HashRequest,BaseResponse> task=new FriendSynTask.DeleteFriendTask(getActivity(),req,
						new ITask.ITaskCallback<BaseResponse,Exception>(){

					@Override
					public void beforeTask(String identity) {
						// The task can finish after the fragment has left the screen, so UI work
						// is skipped unless it is still resumed and not being removed.
						if(isResumed()&& !isRemoving())
							getBaseActivity().startProgress();
					}

					@Override
					public void afterTask(String identity) {
						if(isResumed()&& !isRemoving())
							getBaseActivity().stopProgress();
					}

					@Override
					public void afterCancel(String identity) {
						
					}

					@Override
					public void onException(String identity, Exception exception) {
						if(isResumed()&& !isRemoving())
							AlertMessage.showException(getChildFragmentManager(),exception);
					}

					@Override
					public void onSuccess(String identity, BaseResponse success) {
						// A success code shows a toast and pops this screen; any other code shows
						// an alert, and closing a token-expired alert hands off to
						// FragmentHelper.TokenExpired.
						if(isResumed()&& !isRemoving())
							if(success.getError().getCode()==ServiceErrorEnum.SUCESS.getCode())
							{
								Toast.makeText(getActivity(), R.string.operation_complete, Toast.LENGTH_SHORT).show();
								getBaseActivity().Pop();
							}else
							{
								AlertMessage.showResponseAlert(getChildFragmentManager(),success.getError().getCode(), new AlertMessage.AlertCallBack() {
									
									@Override
									public void onClickClose(int code) {
										if(code==ServiceErrorEnum.TOKEN_EXPIRED.getCode())
											FragmentHelper.TokenExpired(getActivity(), code);
									}
								});
							}
					}

				});
			TasksManager.ExecTask(task);
		}
	}

	/**
	 * Called from onCreateView and again after a successful update, so it must fully rebind every
	 * view from the current friend.
	 */
	public void updateView(View root) {
		FragmentHelper.bindAccount(getActivity(), root, friend, false, true,
				null);
		markEdit = (EditText) root.findViewById(R.id.markname_holder);
		accessSwitch = (Switch) root.findViewById(R.id.allowed_switch_holder);
		lookBtn = (Button) root.findViewById(R.id.look_info_btnn_holder);

		markEdit.setText(friend.getMarkname());
		markEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent keyEvent) {
				// Only the send action triggers an update; returning true consumes it, while false
				// lets other actions keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendUpdateInfo();
					getBaseActivity().hideKeyboard();
					return true;
				}
				return false;
			}
		});
		// detach the listener so setting the initial state sends no update
		accessSwitch.setOnCheckedChangeListener(null);
		accessSwitch.setChecked(friend.isAccess());
		// A user toggle sends the switch state together with whatever mark name is in the field at
		// that moment.
		accessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				sendUpdateInfo();
			}
		});
		// The graph button appears only when the friend's acc_access flag is true.
		if (!friend.isAcc_access()) {
			lookBtn.setVisibility(View.GONE);
		} else {
			lookBtn.setVisibility(View.VISIBLE);
		}
		lookBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBaseActivity().Push(
						GraphFragment.newInstance(friend.getAcc_id(),
								FragmentHelper.getFriendName(friend)), null);
			}
		});

	}

	@Override
	public void onDestroyView() {
		markEdit = null;
		accessSwitch = null;
		lookBtn = null;
		super.onDestroyView();
	}

	public void sendUpdateInfo() {
		if (markEdit == null || accessSwitch == null) {
			return;
		}
		String markName = markEdit.getText().toString();
		boolean isOn = accessSwitch.isChecked();
		// A request goes out only if either value differs from the cached friend. For example,
		// with cached mark "Ann" and access true, a text of "Ann" and a switch turned off sends
		// mark "Ann" with access false; if nothing differs, nothing is sent.
		if (!markName.equals(friend.getMarkname())
				|| friend.isAccess() != isOn) {
			if (getBaseActivity().checkNet()) {
				UpdateFriendRequest request = new UpdateFriendRequest();
				request.setToken(Session.getInstance(getActivity()).getToken());
				request.setUid(Session.getInstance(getActivity()).getAccount()
						.getUid());
				request.setAcc_id(friend.getAcc_id());
				request.setMarkname(markName);
				request.setAccess(isOn);
				MyAsynTask<UpdateFriendRequest, FriendResponse> task = new FriendSynTask.UpdateFriendTask(
						getActivity(), request,
						new ITask.ITaskCallback<FriendResponse, Exception>() {

							@Override
							public void beforeTask(String identity) {
								// Progress is shown and hidden only while the fragment is resumed.
								if (isResumed()) {
									getBaseActivity().startProgress();
								}
							}

							@Override
							public void afterTask(String identity) {
								if (isResumed()) {
									getBaseActivity().stopProgress();
								}
							}

							@Override
							public void afterCancel(String identity) {

							}

							@Override
							public void onException(String identity,
									Exception exception) {
								if (isResumed() && !isRemoving()) {
									AlertMessage.showException(
											getChildFragmentManager(),
											exception);
								}
							}

							@Override
							public void onSuccess(String identity,
									FriendResponse success) {
								if (isResumed() && !isRemoving()) {
									if (success.getError().getCode() == ServiceErrorEnum.SUCESS
											.getCode()) {
										// The server reports this person is no longer a friend, so
										// a dialog's OK button pops the screen instead of
										// rebinding.
										if (!success.isFriend()) {
											new AlertDialog.Builder(
													getActivity())
													.setCancelable(true)
													.setMessage(
															R.string.not_friend)
													.setNegativeButton(
															R.string.ok,
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	getBaseActivity()
																			.Pop();
																}
															}).show();
										} else {
											// The server's friend becomes the new baseline and
											// gets the session uid for onResume's check. The views
											// are rebound only if they still exist.
											friend = success.getInformation();
											friend.setUid(Session.getInstance(
													getActivity()).getAccount()
													.getUid());
											View root = getView();
											if(root!=null)
												updateView(root);
										}

									} else {
										AlertMessage
												.showResponseAlert(
														getChildFragmentManager(),
														success.getError()
																.getCode(),
														new AlertMessage.AlertCallBack() {

															@Override
															public void onClickClose(
																	int code) {
																// A token-expired alert here opens AccountActivity
																// directly on close, while other codes just close.
																if (code == ServiceErrorEnum.TOKEN_EXPIRED
																		.getCode())
																	startActivity(new Intent()
																			.setClass(
																					getActivity(),
																					AccountActivity.class));
															}
														});
									}
								}
							}
						});
				TasksManager.ExecTask(task);
			}

		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The toolbar title is the friend's display name as chosen by
		// FragmentHelper.getFriendName.
		getBaseActivity().showBack();
		getBaseActivity().setMiddleTitle(
				FragmentHelper.getFriendName(friend)
				);
	}

}

/*
 * A dialog that lists the current account's friends whose acc_access column is 1 and passes the
 * picked friend back to the parent fragment. A CursorLoader queries the Friend.FRIEND provider and
 * hands its cursor to a SimpleCursorAdapter. A custom binder turns the gender column into an icon
 * and builds each display name from the name columns. A tap reads that row's acc_id and name,
 * closes the dialog, and calls the parent, which must implement IFriend.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.model.Friend;

public class FriendsDialogFragment extends DialogFragment {

	/**
	 * Loader id; initLoader with the same id reuses the existing loader when the dialog is
	 * re-created.
	 */
	private final static int IDENTITY = 1024;

	/**
	 * Shown through the parent's child fragment manager, so getParentFragment in the click handler
	 * returns parentFragment.
	 */
	public static <T extends Fragment> void showFriendsDialog(
			T parentFragment) {
		FriendsDialogFragment friendsDialogFragment = new FriendsDialogFragment();
		friendsDialogFragment.show(parentFragment.getChildFragmentManager(),
				null);
	}

	/**
	 * Starts with no cursor; onLoadFinished swaps the loaded one in, and onLoaderReset swaps it
	 * out.
	 */
	SimpleCursorAdapter simpleCursorAdapter;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The gender column feeds the header image and the markname column feeds the name text;
		// the content-observer flag lets the adapter react when the data changes.
		simpleCursorAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.layout_friend_item, null, new String[] { "gender",
						"markname" },
				new int[] { R.id.header_holder, R.id.name_holder },
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		simpleCursorAdapter
				.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

					@Override
					public boolean setViewValue(View view, Cursor cursor,
							int columnIndex) {
						// Returns true for the two columns it binds itself and false for any other
						// column, so the adapter's default binding applies there.
						int indexGender = cursor.getColumnIndex("gender");
						int indexMark = cursor.getColumnIndex("markname");
						if (indexGender == columnIndex) {
							ImageView imageView = (ImageView) view;
							int gender = cursor.getInt(indexGender);
							// gender: 1 man, 2 woman, anything else unknown
							switch (gender) {
							case 1:
								imageView.setImageResource(R.drawable.icon_man);
								break;
							case 2:
								imageView
										.setImageResource(R.drawable.icon_woman);
								break;
							default:
								imageView.setImageResource(R.drawable.icon_user);
								break;
							}
						} else if (indexMark == columnIndex) {
							TextView textView = (TextView) view;
							// The name cell is built from four columns through
							// FragmentHelper.getFriendName, so it may show a name other than the
							// raw mark name.
							Friend friend = new Friend();
							friend.setMarkname(cursor.getString(cursor
									.getColumnIndex("markname")));
							friend.setRealname(cursor.getString(cursor
									.getColumnIndex("realname")));
							friend.setNickname(cursor.getString(cursor
									.getColumnIndex("nickname")));
							friend.setPhone(cursor.getString(cursor
									.getColumnIndex("phone")));
							String name = FragmentHelper.getFriendName(friend);
							textView.setText(name);
						} else {
							return false;
						}
						return true;
					}
				});
		getLoaderManager().initLoader(IDENTITY, null,
				new LoaderManager.LoaderCallbacks<Cursor>() {

					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						// The query is limited to rows for the logged-in uid with acc_access set
						// to 1, with no sort order.
						return new CursorLoader(getActivity(), Friend.FRIEND,
								Friend.Columns, "uid=? and acc_access=1",
								new String[] { Integer.toString(Session
										.getInstance(getActivity()).getAccount()
										.getUid()) }, null);
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader,
							Cursor cursor) {
						if (simpleCursorAdapter != null)
							simpleCursorAdapter.swapCursor(cursor);
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
						if (simpleCursorAdapter != null)
							simpleCursorAdapter.swapCursor(null);
					}
				});

		// -1 means no item starts out selected.
		return new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(simpleCursorAdapter, -1,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// which is the tapped row's position in the adapter's cursor,
									// so moving there yields that friend's acc_id and name.
									Cursor cursor = simpleCursorAdapter.getCursor();
									cursor.moveToPosition(which);
									int accId=cursor.getInt(
													cursor.getColumnIndex("acc_id"));
									IFriend iFriend=(IFriend) getParentFragment();
									// The dialog is dismissed before the parent is called. Any
									// exception in this handler, such as from the cast, is logged
									// and the tap is ignored.
									dismiss();
									iFriend.FriendChoseCallBack(accId, FragmentHelper.getFriendName(cursor));
								} catch (Exception e) {
									Log.e(e.getClass().getName(),e.getMessage(),e);
								}

							}
						}).setCancelable(true)
				.setTitle(R.string.chose_friend)
				.create();

	}

	/**
	 * Parent fragments must implement this to receive the chosen friend's acc_id and display name.
	 */
	public static interface IFriend {
		public void FriendChoseCallBack(int accId, String friendName);
	}

}

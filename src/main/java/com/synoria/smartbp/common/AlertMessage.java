/*
 * Shows alert dialogs as DialogFragments. Each public method builds an anonymous Maker whose
 * onCreateDialog creates an AlertDialog, passes it to of() to get a Shown fragment, and shows that
 * fragment on a FragmentManager with a null tag. of() links the Maker and the fragment to each
 * other, so the Maker's getActivity, getResources and getString forward to that fragment and are
 * only usable once it is attached, that is, inside onCreateDialog. showResponseAlert turns a
 * server error code into a localized message and reports the close click to an optional
 * AlertCallBack.
 */
package com.synoria.smartbp.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.synoria.smartbp.R;

/**
 * Static helpers that show alerts as DialogFragments (a Maker shown by the public static Shown).
 * Overloads that take a Fragment use its child FragmentManager, so the dialog is attached to that
 * fragment.
 */
public class AlertMessage {

	public static void showResponseAlert(Fragment f, final int code, final AlertCallBack lisntener){
		showResponseAlert(f.getChildFragmentManager(), code, lisntener);
	}
	
	/**
	 * Nothing is shown and the callback is never called for the success code; any other code, for
	 * example 1004, is looked up as a string resource named "error1004".
	 */
	public static void showResponseAlert(FragmentManager fm, final int code, final AlertCallBack lisntener){
		if(code != ServiceErrorEnum.SUCESS.getCode()){
			of(new Maker(){
				@NonNull
				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					// The generic error text stays the default if the name lookup throws.
					int id = R.string.error;
					try {
						// getIdentifier returns 0 when no resource has that name, and getString(0)
						// then throws, so the catch below falls back to the generic error text.
						id = getResources().getIdentifier("error" + code,"string", getActivity().getPackageName());
					}catch (Exception e){}
					String msg = null;
					try {
						msg = getResources().getString(id);
					}catch (Exception e){
						msg = getResources().getString(R.string.error);
					}
					return new AlertDialog.Builder(getActivity())
							.setTitle(R.string.error_title)
							.setMessage(msg)
							.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// With a null listener the button only dismisses; otherwise
									// the listener receives the same code that was shown.
									if(lisntener!=null){
										lisntener.onClickClose(code);
									}
								}
							}).create();
				}
			}).show(fm,null);
		}
	}
	
	public static void InvalidPhone(final Fragment f){
		of(new Maker(){
			@NonNull
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				
				// Uses the activity of the fragment passed in, not the Maker's own; the close
				// button has no listener and only dismisses.
				return new AlertDialog.Builder(f.getActivity())
						.setTitle(R.string.invalid_phone_title)
						.setMessage(R.string.invalid_phone_msg)
						.setPositiveButton(R.string.close,null)
						.setCancelable(true)
						.create();
			}
		}).show(f.getChildFragmentManager(),null);
	}
	
	public static void InvalidPassword(final Fragment f){
		of(new Maker(){
			@NonNull
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				
				return new AlertDialog.Builder(f.getActivity())
						.setTitle(R.string.invalid_password_title)
						.setMessage(R.string.invalid_password_msg)
						.setPositiveButton(R.string.close,null)
						.setCancelable(true)
						.create();
			}
		}).show(f.getChildFragmentManager(),null);
	}
	
	public static void InvaliNewdPassword(final Fragment f){
		of(new Maker(){
			@NonNull
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Same message as InvalidPassword under a different title.
				return new AlertDialog.Builder(f.getActivity())
						.setTitle(R.string.invalid_newpass)
						.setMessage(R.string.invalid_password_msg)
						.setPositiveButton(R.string.close,null)
						.setCancelable(true)
						.create();
			}
		}).show(f.getChildFragmentManager(),null);
	}
	
	public static void InvalidRepeatPassword(final Fragment f){
		of(new Maker(){
			@NonNull
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Shares its title with InvaliNewdPassword but shows the different_pass message.
				return new AlertDialog.Builder(f.getActivity())
						.setTitle(R.string.invalid_newpass)
						.setMessage(R.string.different_pass)
						.setPositiveButton(R.string.close,null)
						.setCancelable(true)
						.create();
			}
		}).show(f.getChildFragmentManager(),null);
	}
	
	public static void showException(Fragment f, Exception e){
		showException(f.getChildFragmentManager(), e);
	}
	
	/**
	 * e must be non-null, because its localized message is formatted into api_error_msg when the
	 * dialog is built.
	 */
	public static void showException(FragmentManager fm, final Exception e){
		of(new Maker(){
			@NonNull
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.api_error_title)
						.setMessage(getString(R.string.api_error_msg, e.getLocalizedMessage()))
						.setPositiveButton(R.string.close,null)
						.create();
			}
		}).show(fm,null);
	}
	
	/**
	 * The support library's fragment manager adds no anonymous fragment class, so each alert is
	 * built by a Maker and shown by this public static fragment. A Maker does not outlive its
	 * activity, so an alert restored with a recreated activity closes.
	 */
	public static class Shown extends DialogFragment {
		/**
		 * Set only by of(); a fragment the framework recreates has it null.
		 */
		Maker maker;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Restored by the framework, it has lost its Maker: it closes instead.
			if (maker == null) {
				// Turning off showsDialog before dismissing stops the framework from calling
				// onCreateDialog, which would dereference the null maker.
				setShowsDialog(false);
				dismiss();
			}
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// maker is non-null here, because onCreate dismissed the fragment otherwise.
			return maker.onCreateDialog(savedInstanceState);
		}
	}

	public static abstract class Maker {
		/**
		 * Set by of(); the helpers below dereference it, so use them only from onCreateDialog.
		 */
		DialogFragment f;

		public abstract Dialog onCreateDialog(Bundle savedInstanceState);

		public FragmentActivity getActivity() {
			return f.getActivity();
		}

		public Resources getResources() {
			return f.getResources();
		}

		public String getString(int id, Object... args) {
			return f.getString(id, args);
		}
	}

	/**
	 * Returns the fragment unshown; the caller must call show().
	 */
	public static DialogFragment of(Maker maker) {
		Shown shown = new Shown();
		shown.maker = maker;
		maker.f = shown;
		return shown;
	}

	/**
	 * onClickClose receives the server code whose alert was closed.
	 */
	public static interface AlertCallBack{
		public void onClickClose(int code);
	}
}

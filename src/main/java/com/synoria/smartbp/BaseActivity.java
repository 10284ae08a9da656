/*
 * Base for the app's screens: it sets the shared layout, starts push registration, and gives
 * subclasses helpers for swapping fragments in one placeholder, styling the action bar, showing a
 * progress overlay, hiding the keyboard and checking the network. All fragment helpers target
 * R.id.placeHolder; Push records a back-stack entry that Pop (back) undoes, addFragment and
 * replaceFragment record none, and PopToRoot pops every recorded entry. The fragment and progress
 * helpers depend on activity_base being set in onCreate, so subclasses must call super.onCreate
 * before adding fragments.
 */
package com.synoria.smartbp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.synoria.smartbp.common.AlertMessage;
import com.synoria.smartbp.common.BaiduPushSession;
import com.synoria.smartbp.common.Utils;

public abstract class BaseActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		// Runs on each creation of any subclass, so opening a new screen or rotating repeats the
		// registration check and the start call.
		BaiduPushSession.getInstance(this).checkWhetherRegister();
		PushManager.startWork(this, 0, getString(R.string.apikey));
	}

	public final boolean isFragmentExisted(String name) {
		// Subclasses pass the fragment class name as the tag, so this tells whether such a
		// fragment is already present, for example after the manager restored it on recreation.
		return this.getSupportFragmentManager().findFragmentByTag(name) != null;
	}

	public void Push(Fragment fragment, String name) {
		// The entry is added to the back stack before the replace, so back pops it and restores
		// the previous fragment; the same name serves as back-stack name and tag.
		this.getSupportFragmentManager().beginTransaction()
				.addToBackStack(name)
				.replace(R.id.placeHolder, fragment, name).commit();
	}

	public void Pop() {
		// Goes through normal back handling, which pops the fragment back stack first and finishes
		// the activity only when nothing is left to pop.
		this.onBackPressed();
	}

	public void showBack() {
		ActionBar bar = this.getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true); // show or hide the default home
												// button
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayShowTitleEnabled(false); // disable the default title
		bar.setDisplayUseLogoEnabled(true);
		bar.setHomeAsUpIndicator(R.drawable.left_arror);
		bar.setLogo(R.drawable.ic_launcher);
	}

	public void setMiddleTitle(String title) {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true); // enable the custom view

		// The title layout is set again on every call, and its root must be a TextView or the cast
		// below throws.
		mActionBar.setCustomView(R.layout.layout_actionbar_title);
		TextView tv = (TextView) mActionBar.getCustomView();
		tv.setText(title);
	}

	public void setMiddleTitle(int titleId) {
		setMiddleTitle(this.getString(titleId));
	}

	public void showLogo() {
		ActionBar bar = this.getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(false); // show or hide the default home
												// button
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayShowTitleEnabled(false); // disable the default title
		bar.setDisplayUseLogoEnabled(true);
		bar.setLogo(R.drawable.ic_launcher);
		bar.setIcon(R.drawable.ic_launcher);
	}

	public void hideKeyboard() {
		// With no focused view there is nothing to hide; any exception is logged and not rethrown.
		try {
			View view = this.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}

	}

	/**
	 * Returns true when connected; otherwise, including when the check throws, it shows a
	 * one-button dialog and returns false so callers can return early.
	 */
	public boolean checkNet() {
		try {
			if (Utils.isInternet(this)) {
				return true;
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		DialogFragment dialog = AlertMessage.of(new AlertMessage.Maker() {
			@Override
			@NonNull
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				return new AlertDialog.Builder(BaseActivity.this)
						.setTitle(R.string.invalid_network_title)
						.setMessage(R.string.invalid_network_msg)
						.setPositiveButton(R.string.close, null).create();
			}
		});
		dialog.show(getSupportFragmentManager(), null);
		return false;
	}

	public void showBackWithMsg(String msg) {
		ActionBar bar = this.getSupportActionBar();
		// Despite the method name, home, up and logo are all turned off here; only the plain title
		// text shows.
		bar.setDisplayHomeAsUpEnabled(false); // show or hide the default home
												// button
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(true); // enable the default title
		bar.setDisplayUseLogoEnabled(false);
		bar.setTitle(msg);
	}

	public void showBackWithMsg(int msgId) {
		this.showBackWithMsg(this.getString(msgId));
	}

	public void hideLeftIcon() {
		ActionBar bar = this.getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);// show or hide the default home
												// button
		bar.setDisplayUseLogoEnabled(false);// show or hide default logo
	}

	public void hideTitle() {
		ActionBar mActionBar = getSupportActionBar();
		// Only hides the custom title view set by setMiddleTitle; the default title flags are left
		// as they were.
		mActionBar.setDisplayShowCustomEnabled(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void addFragment(Fragment fragment, String name) {
		// No back-stack entry is recorded, so back will not remove this fragment; callers check
		// the tag or a null saved state first to avoid adding it twice.
		this.getSupportFragmentManager().beginTransaction()
				.add(R.id.placeHolder, fragment, name).commit();
	}

	public void replaceFragment(Fragment fragment, String name) {
		// Swaps the placeholder content without a back-stack entry, so back cannot return to the
		// replaced fragment.
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.placeHolder, fragment, name).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The up button goes through the same back handling as the hardware key, popping fragments
		// before finishing.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void PopToRoot() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry synchronously,
		// leaving only fragments added without one.
		this.getSupportFragmentManager().popBackStackImmediate(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void startProgress() {
		try {
			// If the view is missing, the resulting exception is swallowed and the call does
			// nothing.
			View view = findViewById(R.id.progressHolder);
			view.setVisibility(View.VISIBLE);
			view.bringToFront();
		} catch (Exception e) {

		}
	}

	public void stopProgress() {
		try {
			View view = findViewById(R.id.progressHolder);
			view.setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

}

/*
 * Shows the account detail form. When started with SHOULD_OPEN_MAIN_ACTIVETY set true it becomes
 * an optional step: a skip item appears in the action bar, and both skip and back lead to the main
 * screen.
 */
package com.synoria.smartbp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.synoria.smartbp.fragment.AccountDetailFragment;

public class BasicInforActivity extends BaseActivity{
	public final static String SHOULD_OPEN_MAIN_ACTIVETY="SHOULD_OPEN_MAIN_ACTIVETY";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the form itself, so it is added only on a
		// fresh start.
		if(savedInstanceState==null){
			addFragment(AccountDetailFragment.newInstance(this), AccountDetailFragment.class.getName());
		}
		
	}
	
	
	@Override
	public void onBackPressed() {
		if (this.getIntent().getBooleanExtra(SHOULD_OPEN_MAIN_ACTIVETY, false)){
			// Main is started before super.onBackPressed, which may only pop a fragment, so in
			// that case main opens while this activity stays.
			startActivity(new Intent().setClass(this, MainActivity.class));
		}
		super.onBackPressed();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		if (this.getIntent().getBooleanExtra(SHOULD_OPEN_MAIN_ACTIVETY, false)){
			menu.clear();
			// The menu is cleared first so repeated prepares never stack duplicate skip items; id
			// 300 is what onOptionsItemSelected checks.
			MenuItem item = menu.add(100, 300, 1, R.string.tiaoguo);
			MenuItemCompat.setShowAsAction(item,
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==300){
			startActivity(new Intent().setClass(this, MainActivity.class));
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}

/*
 * Main screen: adds the main fragment once on a fresh start and forwards resume and pause to the
 * update-info singleton.
 */
package com.synoria.smartbp;

import android.os.Bundle;

import com.synoria.smartbp.common.AppUpdateInfo;
import com.synoria.smartbp.fragment.MainFragment;

public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			MainFragment fragment = MainFragment.newInstance();
			this.addFragment(fragment, MainFragment.class.getName());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUpdateInfo.getInstance(this).onResume(this);
	}

	@Override
	protected void onPause() {
		// The pause hook runs before super.onPause, mirroring resume, where the hook runs after
		// super.onResume.
		AppUpdateInfo.getInstance(this).onPause(this);
		super.onPause();
	}

}

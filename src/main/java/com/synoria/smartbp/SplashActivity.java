/*
 * Shows the splash fragment, then one second after each resume picks the next step. If the intro
 * flag for this app version is unset, the intro fragment replaces the splash; otherwise main or
 * login opens according to the session's login state, and the splash finishes.
 */
package com.synoria.smartbp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.fragment.IntroFragment;
import com.synoria.smartbp.fragment.SplashFragment;

public class SplashActivity extends BaseActivity {

	private Handler handler;

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Skips all navigation once the activity is closing.
			if (!isFinishing()) {
				// the intro is shown once per app version
				SharedPreferences prefs = getSharedPreferences("intro",
						MODE_PRIVATE);
				boolean introSeen = prefs.getBoolean(
						"version" + Utils.getAppVersion(SplashActivity.this),
						false);
				if (!introSeen) {
					replaceFragment(IntroFragment.newInstance(),
							IntroFragment.class.getName());
				} else {
					if (Session.getInstance(SplashActivity.this).isLogin()) {
						ActivityHelper.StartMainActivity(SplashActivity.this);
					} else {
						ActivityHelper
								.StartAccountLoginActivity(SplashActivity.this);
					}

					// Finishing happens only after navigating; in the intro branch the splash
					// stays open to host the intro fragment.
					SplashActivity.this.finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!this.isFragmentExisted(SplashFragment.class.getName())) {
			addFragment(SplashFragment.newInstance(),
					SplashFragment.class.getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new handler is made on each resume, and onPause removes the pending runnable, so
		// leaving within the second cancels navigation and the next resume restarts the full
		// delay.
		handler = new Handler();
		handler.postDelayed(runnable, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(runnable);
		handler = null;
	}

}

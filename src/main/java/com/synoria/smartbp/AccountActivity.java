/*
 * Screen that hosts the login fragment inside the shared base layout.
 */
package com.synoria.smartbp;

import android.os.Bundle;

import com.synoria.smartbp.fragment.LoginFragment;

public class AccountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored fragments keep their tag, so a recreated activity adds no second login
		// fragment.
		if (!this.isFragmentExisted(LoginFragment.class.getName())) {
			this.addFragment(LoginFragment.newInstance(),
					LoginFragment.class.getName());
		}
	}

}

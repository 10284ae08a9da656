/*
 * Inflates the splash layout and holds no state or logic of its own.
 */
package com.synoria.smartbp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synoria.smartbp.R;

/**
 * The logo and app name shown while SplashActivity waits.
 */
public class SplashFragment extends BaseFragment {
    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container adds the view itself.
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}

/*
 * Static about screen that inflates its layout. Once the activity exists, it shows the back
 * button, sets the title and fills the version label from the installed package.
 */
package com.synoria.smartbp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Utils;

/**
 * The app name and its version.
 */
public class AboutUsFragment extends BaseFragment {
    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.aboutUs);
        TextView version = (TextView) getView().findViewById(R.id.about_us_version_holder);
        // getAppVersion returns an empty string when the package lookup fails, and the label is
        // then formatted with that empty version.
        version.setText(getString(R.string.about_us_version, Utils.getAppVersion(getActivity())));
    }
}

/*
 * Shows the terms of use by loading a bundled HTML asset into a WebView, and puts a back button
 * and title in the host's title bar.
 */
package com.synoria.smartbp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.synoria.smartbp.R;

public class TermofUseFragment extends BaseFragment {
    public static TermofUseFragment newInstance() {
        return new TermofUseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_termof_use, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.term_of_use);
        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the layout.
        WebView webView = (WebView)getView().findViewById(R.id.termofuse_web_holder);
        webView.loadUrl("file:///android_asset/eula.htm");
    }
}

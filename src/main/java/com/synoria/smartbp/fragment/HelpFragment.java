/*
 * Web help screen that shows the back button, sets the help title and points the WebView at the
 * knowledge URL once the activity exists.
 */
package com.synoria.smartbp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.synoria.smartbp.R;
import com.synoria.smartbp.system.APIs;

/**
 * Shows the server's knowledge page.
 */
public class HelpFragment extends BaseFragment {
    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.help);
        WebView webView = (WebView) getView().findViewById(R.id.help_web_holder);
        // The address is read from the APIs instance each time the view is set up; the fragment
        // does not store it.
        webView.loadUrl(APIs.getInstance(getActivity()).knowledgeHttp());
    }
}

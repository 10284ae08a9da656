/*
 * Shows a friend's basic information, using a Friend and an isFriend flag passed in the fragment's
 * arguments. onCreate reads both back. onCreateView hands them to FragmentHelper.bindAccount with
 * fixed false and null for its other parameters. The title is then set to the friend's name.
 */
package com.synoria.smartbp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synoria.smartbp.R;
import com.synoria.smartbp.model.Friend;

public class BasicInfoFragment extends BaseFragment {

    /**
     * Shared by newInstance and onCreate; renaming one side alone would make onCreate read nothing
     * back.
     */
    private static final String ACCOUNT_KEY = "ACCOUNT_KEY";
    private static final String IS_FRIEND_KEY = "IS_FRIEND_KEY";

    Friend account;
    boolean isFriend;

    /**
     * Values go into arguments, not fields, so they survive the framework recreating the fragment.
     */
    public static BasicInfoFragment newInstance(Friend account, boolean isFriend) {
        BasicInfoFragment basicInfoFragment = new BasicInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ACCOUNT_KEY, account);
        bundle.putBoolean(IS_FRIEND_KEY, isFriend);
        basicInfoFragment.setArguments(bundle);
        return basicInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Relies on the arguments set by newInstance; getArguments returns null when the fragment
        // was built without them.
        account = getArguments().getParcelable(ACCOUNT_KEY);
        isFriend = getArguments().getBoolean(IS_FRIEND_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic_info, container, false);
        // Binding happens in onCreateView because the values were already read in onCreate.
        FragmentHelper.bindAccount(getActivity(), view, account, false, isFriend, null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showBack();
        // The title is the friend's display name rather than a fixed string.
        getBaseActivity().setMiddleTitle(FragmentHelper.getFriendName(account));
    }
}

/*
 * Builds a three-tab screen (friends, data and settings) on a FragmentTabHost whose tab fragments
 * are held by the child fragment manager. It opens on the data tab and shows the action bar once
 * the activity exists. Each tab indicator is a small view inflated with a title and an icon.
 */
package com.synoria.smartbp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synoria.smartbp.R;

public class MainFragment extends BaseFragment {

    public static MainFragment newInstance(){
        MainFragment mainFragment=new MainFragment();
        // The instance is retained across activity recreation, but onCreateView still builds a new
        // tab host each time it runs.
        mainFragment.setRetainInstance(true);
        return mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_main2,container,false);

        FragmentTabHost tabHost=(FragmentTabHost)view.findViewById(android.R.id.tabhost);

        // setup must run before addTab; the child fragment manager nests the tab fragments in this
        // one, and realtabcontent is the container they are shown in.
        tabHost.setup(getActivity(),getChildFragmentManager(),R.id.realtabcontent);

        tabHost.addTab(tabHost.newTabSpec("friend").setIndicator(generayView(R.string.friends,R.drawable.friends)), SumFriendsFragment.class,null);
        tabHost.addTab(tabHost.newTabSpec("data").setIndicator(generayView(R.string.data,R.drawable.graph)), GraphFragment.class,null);
        tabHost.addTab(tabHost.newTabSpec("more").setIndicator(generayView(R.string.more,R.drawable.settings)), SettingFragment.class,null);

        tabHost.setFocusable(false);
        // Index 1 is the second tab added, "data", which shows GraphFragment.
        tabHost.setCurrentTab(1);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any exception while showing the action bar, including one from getSupportActionBar
        // returning null, is logged instead of being thrown.
        try{
            getBaseActivity().getSupportActionBar().show();
        } catch (Exception ex){
            Log.e(getClass().getName(),ex.getMessage(),ex);
        }

    }

    /**
     * The tab view is inflated without a parent, so layout parameters on the root of
     * layout_tab_item are not applied; the tab host adds the view when the tab is set up.
     */
    private View generayView(int res,int icon){
        View v=getActivity().getLayoutInflater().inflate(R.layout.layout_tab_item,null);
        TextView title=(TextView)v.findViewById(R.id.title_holder);
        ImageView iconView=(ImageView)v.findViewById(R.id.imageView_holder);

        title.setText(res);
        iconView.setImageResource(icon);

        return v;
    }
}

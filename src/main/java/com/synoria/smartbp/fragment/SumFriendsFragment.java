/*
 * Shows a two-row list, messages and friends, each with a badge driven by Session flags. The
 * adapter builds both rows from position alone, so notifyDataSetChanged reruns getView and the
 * badges follow the flags. onResume does this and registers a receiver for FRIENDS_RELATED_CHANGED
 * that repeats it until onPause. Tapping a row clears its flag before pushing the matching
 * fragment.
 */
package com.synoria.smartbp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Session;

public class SumFriendsFragment extends BaseFragment {

    /**
     * Registered in onResume and unregistered in onPause, so it redraws the badges only while the
     * fragment is in the foreground.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The row count is fixed at two and items carry no data, so getItem returns null and
            // getView chooses content from position alone.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Both rows share one layout, so any recycled view can be rebound without checking its
            // type.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_normal_list, viewGroup, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) view.findViewById(R.id.img_holder);
                viewHolder.titleView = (TextView) view.findViewById(R.id.title_holder);
                viewHolder.badgeView = (TextView) view.findViewById(R.id.badge_holder);
                view.setTag(viewHolder);
            }

            ViewHolder vh = (ViewHolder) view.getTag();
            if (position == 0) {
                vh.imageView.setImageResource(R.drawable.message);
                vh.titleView.setText(R.string.message);
                // Visibility is set in both branches, so a recycled view never keeps the other
                // row's badge state.
                if (Session.getInstance(getActivity()).isHasNewMsg())
                    vh.badgeView.setVisibility(View.VISIBLE);
                else
                    vh.badgeView.setVisibility(View.GONE);
            } else {
                vh.imageView.setImageResource(R.drawable.friends);
                vh.titleView.setText(R.string.friends);
                if (Session.getInstance(getActivity()).isHasNewFriends())
                    vh.badgeView.setVisibility(View.VISIBLE);
                else
                    vh.badgeView.setVisibility(View.GONE);
            }
            return view;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().hideLeftIcon();
        getBaseActivity().setMiddleTitle(R.string.friends);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        IntentFilter intentFilter = new IntentFilter(Session.FRIENDS_RELATED_CHANGED);
        // Registered on the activity and removed in onPause from the same activity. The two calls
        // must stay paired.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sum_friends, container,
                false);/* 将布局变成View */
        ListView listView = (ListView) view.findViewById(R.id.list_holder);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    // Clearing the flag before the push means the badge is already hidden when
                    // onResume redraws this list on return.
                    Session.getInstance(getActivity()).setHasNewMsg(false);
                    getBaseActivity().Push(MessageFragment.newInstance(),
                            MessageFragment.class.getName());
                } else {
                    Session.getInstance(getActivity()).setHasNewFriends(false);
                    getBaseActivity().Push(FriendsFragment.newInstance(),
                            FriendsFragment.class.getName());
                }
            }
        });
        return view;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView badgeView;
    }
}

/*
 * Shows a settings list whose rows change with the session's login state. onCreate builds the two
 * row lists once; onCreateView attaches the adapter and a logout footer. onResume refreshes the
 * list and registers a receiver for login-status broadcasts, and onPause unregisters it. The
 * adapter asks the Session on every call which list to serve, so one notifyDataSetChanged from
 * updateStatus swaps between the two lists. Each row carries its own click listener, which the
 * list's item click handler calls.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synoria.smartbp.AccountActivity;
import com.synoria.smartbp.BasicInforActivity;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen whose rows depend on login state: logged in shows loggedInItems, logged out
 * shows loggedOutItems, and a logout button footer is visible only while logged in.
 */
public class SettingFragment extends BaseFragment {
    /**
     * View-type codes stored in ListItem.type and returned by getItemViewType. They must stay 0, 1
     * and 2, because getViewTypeCount returns 3 and ListView needs every type to be below that
     * count.
     */
    static final int ACCOUNT_TYPE = 0;
    static final int NORMAL_TYPE = 1;

    static final int DIVIDE_TYPE = 2;

    ListView listView = null;
    Button logout = null;
    /**
     * These three fields are set in onCreateView and cleared in onDestroyView. updateStatus needs
     * footer to be non-null, and it is called only from onResume and from the receiver, which runs
     * only while registered between onResume and onPause.
     */
    View footer = null;
    /**
     * Registered in onResume and unregistered in onPause, so it refreshes the list only while the
     * fragment is in the foreground. Any matching broadcast makes updateStatus read the login
     * state again.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_setting, container,
                false);/* 将布局变成View */

        // The footer is inflated with no parent, so the ListView supplies its layout params when
        // it is added as a footer.
        footer = inflater.inflate(R.layout.layout_button, null);
        logout = (Button) footer.findViewById(R.id.btn_holder);
        logout.setBackgroundResource(R.drawable.button_bg_warn);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout goes ahead only from the positive button. The negative button has a null
                // listener, so it just dismisses the dialog.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.logout_confirm)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                FragmentHelper.Logout(SettingFragment.this);
                            }
                        }).show();
            }
        });
        logout.setText(R.string.logout);

        listView = (ListView) view.findViewById(R.id.setting_list_holder);
        // Added before setAdapter, which older Android versions require for footer views. The
        // footer then sits after the last adapter row.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // position also counts the footer, but this reads the raw adapter. A footer
                    // position equals getCount, so get throws there, and the catch below logs it
                    // instead of letting it escape.
                    ListItem item = (ListItem) adapter.getItem(position);
                    // Rows without a listener, such as dividers and the version row, do nothing
                    // when clicked.
                    if (item != null && item.listener != null) {
                        item.listener.onClick(view);
                    }
                } catch (Exception e) {
                    Log.e("ItemClick", e.getMessage());
                }

            }
        });

        return view;
    }
    @Override
    public void onDestroyView() {
        // Dropping these references releases the destroyed view hierarchy, while the fragment
        // instance itself may live on in the back stack. onCreateView creates all three again.
        if(listView != null) {
            listView = null;
        }
        if(logout != null) {
            logout = null;
        }
        if(footer != null) {
            footer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes first, because a login change that happened while paused had no registered
        // receiver to catch it.
        updateStatus();
        IntentFilter intentFilter = new IntentFilter();
        // An intent matches on the LOGIN_STATUS_CHANGED action. Any categories it carries must be
        // among the filter's, which here is only LOGIN_CATEGORY.
        intentFilter.addCategory(Session.LOGIN_CATEGORY);
        intentFilter.addAction(Session.LOGIN_STATUS_CHANGED);
        getBaseActivity().registerReceiver(broadcastReceiver, intentFilter);
    }
    private void updateStatus() {
        // The state is asked of the Session on each call rather than cached, matching what the
        // adapter reads when it is notified.
        if(Session.getInstance(getActivity()).isLogin()) {
            footer.setVisibility(View.VISIBLE);
        }
        else {
            footer.setVisibility(View.GONE);
        }
        // The adapter reads the login state on every call, so this also switches between
        // loggedInItems and loggedOutItems.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // Unregisters from the same activity that onResume registered with. The calls must stay
        // paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getBaseActivity().unregisterReceiver(broadcastReceiver);

        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment take part in the host activity's options menu.
        setHasOptionsMenu(true);
        // The row lists are built once per fragment instance, here rather than in onCreateView, so
        // they survive view recreation. getString works here because the fragment is already
        // attached.
        initLoggedInItems();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Title bar setup goes here because it needs the host activity, which is fully created by
        // this point.
        getBaseActivity().hideLeftIcon();
        getBaseActivity().setMiddleTitle(R.string.more);

    }

    /**
     * Builds the logged-in rows: divider, account, password, divider, device, Wi-Fi, divider,
     * reminders, then the shared tail of loggedOutItems.
     */
    private void initLoggedInItems() {
        // Must come first, because the loop at the end copies from loggedOutItems.
        initLoggedOutItems();
        loggedInItems = new ArrayList<ListItem>();
        ListItem item = new ListItem();
        item.type = DIVIDE_TYPE;
        loggedInItems.add(item);

        item = new ListItem();
        // The account row has no mainText. getView fills it from the Session's account instead.
        item.type = ACCOUNT_TYPE;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike most rows, this one starts an activity rather than pushing a fragment.
                startActivity(new Intent().setClass(getBaseActivity(),
                        BasicInforActivity.class));
            }
        };
        loggedInItems.add(item);

        item = new ListItem();
        item.type = NORMAL_TYPE;
        item.mainText = getString(R.string.modify_pass);
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Push gets the class name as its tag here, while the device, Wi-Fi and reminder
                // rows pass null.
                getBaseActivity().Push(ModifyPasswordFragment.newInstance(),
                        ModifyPasswordFragment.class.getName());
            }
        };
        loggedInItems.add(item);
        item = new ListItem();
        item.type = DIVIDE_TYPE;
        loggedInItems.add(item);

        item = new ListItem();
        item.type = NORMAL_TYPE;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().Push(BindDeviceFragment.newInstance(), null);
            }
        };
        item.mainText = getString(R.string.current_device);
        loggedInItems.add(item);

        item = new ListItem();
        item.type = NORMAL_TYPE;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().Push(WifiSettingFragment.newInstance(), null);
            }
        };
        item.mainText = getString(R.string.config_device_wifi);
        loggedInItems.add(item);

        item = new ListItem();
        item.type = DIVIDE_TYPE;
        loggedInItems.add(item);

        item = new ListItem();
        item.type = NORMAL_TYPE;
        item.mainText = getString(R.string.notice_setting);
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().Push(ReminderFragment.newInstance(), null);
            }
        };
        loggedInItems.add(item);

        // Starts at 2 to skip loggedOutItems's leading divider and its login/register row. For
        // example, loggedOutItems entries 2 to 8 (divider, help, share, terms, about, version)
        // become loggedInItems entries 8 to 13. The same ListItem objects are shared by both lists.
        for (int i = 2; i < loggedOutItems.size(); i++) {
            loggedInItems.add(loggedOutItems.get(i));
        }
    }

    private void initLoggedOutItems() {
        // Index 0 is a divider and index 1 is login/register, the only rows shown just when logged
        // out. Everything from index 2 onward is also appended by initLoggedInItems, so the
        // logged-out-only rows must stay in the first two slots.
        loggedOutItems = new ArrayList<ListItem>();
        ListItem item = new ListItem();
        item.type = DIVIDE_TYPE;
        loggedOutItems.add(item);

        item = new ListItem();
        item.type = NORMAL_TYPE;
        item.mainText = getString(R.string.login_register);
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent().setClass(getActivity(),
                        AccountActivity.class));
            }
        };
        loggedOutItems.add(item);

        item = new ListItem();
        item.type = DIVIDE_TYPE;
        loggedOutItems.add(item);
        item = new ListItem();
        item.type = NORMAL_TYPE;
        item.mainText = getString(R.string.help);
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getBaseActivity().Push(HelpFragment.newInstance(),
                        HelpFragment.class.getName());
            }
        };
        loggedOutItems.add(item);

        item = new ListItem();
        item.type = NORMAL_TYPE;
        item.mainText = getString(R.string.share);
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Only a fixed link is sent, as EXTRA_TEXT with an empty subject. The wildcard
                // type widens which apps the chooser offers.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT,
                        "http://www.app-share.example/share.htm");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // createChooser makes the system show a picker titled with the share string every
                // time, instead of reusing a default app.
                startActivity(Intent.createChooser(intent,
                        getString(R.string.share)));
            }
        };
        loggedOutItems.add(item);

        item = new ListItem();
        item.type = NORMAL_TYPE;
        item.mainText = getString(R.string.term_of_use);
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().Push(TermofUseFragment.newInstance(),
                        TermofUseFragment.class.getName());
            }
        };
        loggedOutItems.add(item);

        item = new ListItem();
        item.mainText = getString(R.string.aboutUs);

        item.type = NORMAL_TYPE;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().Push(com.synoria.smartbp.fragment.AboutUsFragment.newInstance(), null);
            }
        };
        loggedOutItems.add(item);

        // The version row has no listener, so clicks on it are ignored. Its detailText is the app
        // version, read once when the list is built.
        item = new ListItem();
        item.type = NORMAL_TYPE;
        item.mainText = getString(R.string.version);
        item.detailText = Utils.getAppVersion(getActivity());
        loggedOutItems.add(item);
    }

    List<ListItem> loggedInItems = null;
    List<ListItem> loggedOutItems = null;
    /**
     * Each method picks loggedInItems or loggedOutItems by asking the Session at call time. No
     * field records which list is active, so notifyDataSetChanged alone switches them.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            if (Session.getInstance(getActivity()).isLogin())
                return loggedInItems.size();
            else
                return loggedOutItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (Session.getInstance(getActivity()).isLogin())
                return loggedInItems.get(position);
            else
                return loggedOutItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = (ListItem) getItem(position);
            // A null item falls back to NORMAL_TYPE, which keeps the returned type within 0 to 2.
            return item != null ? item.type : NORMAL_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ListItem item = (ListItem) getItem(position);
            // A recycled view is reused only when its tag fits the row's type: account rows need
            // an AccountViewHolder, normal rows a ViewHolder, and dividers an untagged view. Any
            // other view is dropped and inflated again.
            if (view != null) {
                if (item.type == ACCOUNT_TYPE
                        && !(view.getTag() instanceof AccountViewHolder)) {
                    view = null;
                } else if (item.type == NORMAL_TYPE
                        && !(view.getTag() instanceof ViewHolder)) {
                    view = null;
                } else if (item.type == DIVIDE_TYPE && view.getTag() != null) {
                    view = null;
                }

            }
            if (view == null) {
                if (item.type == ACCOUNT_TYPE) {
                    // The parent is passed to get layout params, but the view is not attached,
                    // because the ListView adds it.
                    view = LayoutInflater.from(getActivity()).inflate(
                            R.layout.layout_account_item, viewGroup, false);
                    AccountViewHolder viewHolder = new AccountViewHolder();
                    viewHolder.header = (ImageView) view
                            .findViewById(R.id.header_holder);
                    viewHolder.nickName = (EditText) view
                            .findViewById(R.id.account_nick_holder);
                    viewHolder.accountView = (TextView) view
                            .findViewById(R.id.account_phone_holder);
                    view.setTag(viewHolder);
                } else if (item.type == NORMAL_TYPE) {
                    view = LayoutInflater.from(getActivity()).inflate(
                            R.layout.layout_item, viewGroup, false);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.mainTextView = (TextView) view
                            .findViewById(R.id.main_textView_holder);
                    viewHolder.detailTextView = (TextView) view
                            .findViewById(R.id.detail_textView_holder);
                    view.setTag(viewHolder);
                } else {
                    // Divider views get no tag, which is how the recycle check above recognises
                    // them.
                    view = LayoutInflater.from(getActivity()).inflate(
                            R.layout.layout_divide, viewGroup, false);
                }

            }
            // Binding goes by the tag rather than by item.type. A divider's null tag matches
            // neither branch, so dividers are left unbound.
            Object tag = view.getTag();
            if (tag instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) tag;
                // detailText is set only on the version row. For other rows setText gets null,
                // which shows empty text and clears anything left over from a recycled view.
                viewHolder.mainTextView.setText(item.mainText);
                viewHolder.detailTextView.setText(item.detailText);

            } else if (tag instanceof AccountViewHolder) {
                AccountViewHolder viewHolder = (AccountViewHolder) tag;
                // Account rows exist only in loggedInItems, so this runs only while the Session
                // reports a login. Gender code 1 picks the male icon, 2 the female icon, and any
                // other value the generic user icon.
                switch (Session.getInstance(getActivity()).getAccount()
                        .getGender()) {
                    case 1:
                        viewHolder.header.setImageResource(R.drawable.icon_man);
                        break;
                    case 2:
                        viewHolder.header
                                .setImageResource(R.drawable.icon_woman);
                        break;
                    default:
                        viewHolder.header.setImageResource(R.drawable.icon_user);
                }
                viewHolder.nickName.setText(Session.getInstance(getActivity())
                        .getAccount().getNickname());
                viewHolder.accountView.setText(Session.getInstance(getActivity())
                        .getAccount().getPhone());
            }
            return view;
        }
    };

    /**
     * One row of the list: type selects the layout, and listener, when set, is run by the item
     * click handler.
     */
    static class ListItem {
        String mainText;
        String detailText;
        android.view.View.OnClickListener listener;
        int type;
    }

    static class ViewHolder {
        TextView mainTextView;
        TextView detailTextView;
    }

    static class AccountViewHolder {
        ImageView header;
        EditText nickName;
        TextView accountView;
    }
}

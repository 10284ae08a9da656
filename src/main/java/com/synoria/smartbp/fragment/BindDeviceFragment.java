/*
 * Lists blood-pressure devices found by a discovery round and lets the signed-in account bind to
 * or unbind from one of each device's two user slots. Discovery is started on resume or
 * pull-to-refresh through sendDiscovery, and results come back through the discoveryResponse and
 * DiscoveryException overrides; the results are copied into discoveryResponseMap, which the
 * adapter reads. Tapping a row opens a yes/no dialog, and a yes sends a BindDevice request over
 * TCP on a background OptUser thread. The reply is posted back through handler to an OptCallBack,
 * which edits the row's DiscoveryResponse in place and redraws the list. Every UI callback first
 * checks that myListView is non-null, because the view may already be destroyed.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.message.BPMessage;
import com.synoria.smartbp.widget.MyListView;

import eu.erikw.PullToRefreshListView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindDeviceFragment extends UdpFragment {
    public static BindDeviceFragment newInstance() {
        return new BindDeviceFragment();
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so a null value tells late callbacks that
     * the view is gone.
     */
    MyListView myListView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.current_device);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind_device,container,false);
        myListView = (MyListView) view.findViewById(R.id.device_list_holder);
        // The adapter field is initialised when the fragment is constructed, so it already exists
        // here.
        myListView.setAdapter(adapter);
        myListView.setLastUpdatedDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        // Locks list scrolling while the refresh header shows, so the rows are not scrolled while
        // discoveryResponseMap is about to be replaced.
        myListView.setLockScrollWhileRefreshing(true);
        myListView.setTextReleaseToRefresh(getString(R.string.release_to_refresh_device));
        myListView.setTextRefreshing(getString(R.string.loading_device));
        myListView.setTextPullToRefresh(getString(R.string.pull_to_refresh_device));
        myListView.setShowLastUpdatedText(true);
        // A pull gesture starts a new discovery round, and the spinner stays up until
        // discoveryResponse or DiscoveryException calls onRefreshComplete.
        myListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sendDiscovery();

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the spinner before starting discovery, so the header is already visible when
        // results or an error end the refresh.
        myListView.setRefreshing();
        sendDiscovery();
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference makes the pending discovery and TCP callbacks skip their UI work
        // after the view is torn down.
        myListView = null;
        super.onDestroyView();
    }

    @Override
    protected void DiscoveryException(Exception ex) {
        // Does nothing once the view is gone. A null exception only stops the spinner, with no
        // toast.
        if(myListView != null ) {
            myListView.onRefreshComplete();
            if(ex != null) {
                Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Has one row per entry of discoveryResponseMap, in that map's insertion order.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return discoveryResponseMap.size();
        }

        @Override
        public Object getItem(int position) {
            // Copies the keys into an array and returns the value at the given index, so position
            // 1 with keys [a, b, c] gives the response stored under b. An out-of-range position
            // returns null.
            String []keys = {};
            keys = discoveryResponseMap.keySet().toArray(keys);
            for(int n = 0; n < keys.length; n++) {
                if(n == position) {
                    return discoveryResponseMap.get(keys[n]);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BPMessage.DiscoveryResponse response = (BPMessage.DiscoveryResponse) getItem(position);
            // Inflates a row and caches its child views in a ViewHolder tag only when no recycled
            // view is given. Recycled rows reuse the holder and are fully rewritten below.
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_bind_device_item,parent,false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name_holder);
                viewHolder.ipAddress = (TextView) convertView.findViewById(R.id.device_ip_holder);
                viewHolder.user1 = (ImageView) convertView.findViewById(R.id.user1_holder);
                viewHolder.user2 = (ImageView) convertView.findViewById(R.id.user2_holder);
                viewHolder.bindInfo = (TextView)convertView.findViewById(R.id.bind_info_holder);
                viewHolder.deviceVersion = (TextView) convertView.findViewById(R.id.device_version_holder);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.deviceName.setText(response.getDevice_name());
            viewHolder.ipAddress.setText(response.getIp());
            viewHolder.deviceVersion.setText(response.getDevice_ver());
            // Every row compares the device's two slot ids with the signed-in account's uid. For
            // example, with uid 7 and user_id1 = 7, the first user icon shows and the status reads
            // already bound.
            int uid = Session.getInstance(getActivity()).getAccount().getUid();
            if(response.getUser_id1() == uid){
                viewHolder.bindInfo.setText(R.string.bind_already);
                viewHolder.user1.setVisibility(View.VISIBLE);
            }else{
                viewHolder.user1.setVisibility(View.GONE);
            }

            if(response.getUser_id2() == uid){
                viewHolder.user2.setVisibility(View.VISIBLE);
            }else{
                viewHolder.user2.setVisibility(View.GONE);
            }

            // Picks the status text. With uid 7 and slots (3, 0), no slot matches but one is 0, so
            // it reads unbound. With slots (3, 5), both are taken by others, giving the invalid
            // text.
            if(uid == response.getUser_id1() || uid == response.getUser_id2()) {
                viewHolder.bindInfo.setText(R.string.bind_already);
            }else {
                if(response.getUser_id1() == 0 || response.getUser_id2() == 0) {
                    viewHolder.bindInfo.setText(R.string.un_bind);
                }else {
                    viewHolder.bindInfo.setText(R.string.no_user_invalid);
                }
            }
            // Each bind replaces the click listener, so a recycled row acts on its current
            // response.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Unbind branch: the account owns a slot on this device. If no slot is owned
                    // and none is 0, the tap does nothing.
                    if(uid == response.getUser_id1() || uid == response.getUser_id2()) {
                        new AlertDialog.Builder(getActivity()).setMessage(R.string.un_bind_msg)
                                .setCancelable(true)
                                .setTitle(R.string.unbind).setNegativeButton(R.string.no,null)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        BPMessage.BindDevice bindDevice = new BPMessage.BindDevice();
                                        bindDevice.setAction(BPMessage.BindDevice.UNBIND_ACTION);
                                        bindDevice.setUid(Session.getInstance(getActivity()).getAccount().getUid());
                                        // Works out which slot the account holds. If both slots
                                        // hold the uid, USER1 wins. The zero check covers the case
                                        // where the response changed between the tap and the yes.
                                        int user = 0;
                                        if(response.getUser_id1() == uid) {
                                            user = BPMessage.USER1;
                                        }else if(response.getUser_id2() == uid) {
                                            user = BPMessage.USER2;
                                        }
                                        if(user == 0){
                                            new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.invalid_opt).setNegativeButton(R.string.ok,null).show();
                                            return;
                                        }else {
                                            bindDevice.setUser_id(user);
                                        }
                                        bindDevice.setUser_name(Session.getInstance(getActivity()).getAccount().getPhone());
                                        // Disables the list and shows progress until the callback
                                        // re-enables them, which blocks a second request during
                                        // the exchange.
                                        myListView.setEnabled(false);
                                        getBaseActivity().startProgress();
                                        // The socket work runs on a new thread, and OptUser posts
                                        // its result back through handler.
                                        new Thread(new OptUser(bindDevice, response.getIp(), response.getTcp_port(), new OptCallBack() {
                                            @Override
                                            public void onMessage(BPMessage.ToMessage message) {
                                                if(myListView != null) {
                                                    myListView.setEnabled(true);
                                                    getBaseActivity().stopProgress();
                                                    if (message instanceof BPMessage.BindResponse) {
                                                        BPMessage.BindResponse bindResponse = (BPMessage.BindResponse) message;
                                                        int user_id = bindResponse.getUser_id();
                                                        // The reply's user_id says which slot was freed.
                                                        // That slot is set to 0 locally, so the row shows
                                                        // unbound without a new discovery round.
                                                        if(user_id == BPMessage.USER1) {
                                                            response.setUser_id1(0);
                                                        }else if(user_id == BPMessage.USER2) {
                                                            response.setUser_id2(0);
                                                        }
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(Exception ex) {
                                                if(myListView != null) {
                                                    myListView.setEnabled(true);
                                                    getBaseActivity().stopProgress();
                                                    if(ex != null) {
                                                        Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        })).start();
                                    }
                                }).show();
                    }else  if(response.getUser_id1() == 0 || response.getUser_id2() == 0) {
                        // Bind branch: at least one slot is 0. The first free slot is chosen, so
                        // slots (0, 0) give USER1 and (9, 0) give USER2.
                        int user = 0;
                        if(response.getUser_id1() == 0 ) {
                            user = BPMessage.USER1;
                        }else if(response.getUser_id2() == 0) {
                            user = BPMessage.USER2;
                        }
                        // A final copy is needed because the dialog's inner class captures this
                        // value.
                        final int finalUser = user;
                        new AlertDialog.Builder(getActivity()).setCancelable(true)
                                .setTitle(R.string.bind).setMessage(getString(R.string.will_bind_msg,Integer.toString(user)))
                                .setNegativeButton(R.string.no,null)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        BPMessage.BindDevice bindDevice = new BPMessage.BindDevice();
                                        bindDevice.setAction(BPMessage.BindDevice.BIND_ACTION);
                                        // The uid is captured here so that the success callback
                                        // can write it into the slot the device reports.
                                        final int userid = Session.getInstance(getActivity()).getAccount().getUid();
                                        bindDevice.setUid(userid);
                                        if(finalUser == 0) {
                                                new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.invalid_opt).setNegativeButton(R.string.ok,null).show();
                                                return;
                                        }else {
                                            bindDevice.setUser_id(finalUser);
                                        }
                                        bindDevice.setUser_name(Session.getInstance(getActivity()).getAccount().getPhone());
                                        myListView.setEnabled(false);
                                        getBaseActivity().startProgress();
                                        new Thread(new OptUser(bindDevice, response.getIp(), response.getTcp_port(), new OptCallBack() {
                                            @Override
                                            public void onMessage(BPMessage.ToMessage message) {
                                                if(myListView != null) {
                                                    myListView.setEnabled(true);
                                                    getBaseActivity().stopProgress();
                                                    if (message instanceof BPMessage.BindResponse) {
                                                        BPMessage.BindResponse bindResponse = (BPMessage.BindResponse) message;
                                                        int user_id = bindResponse.getUser_id();
                                                        if(user_id == BPMessage.USER1) {
                                                            // The slot named in the reply, which may differ from
                                                            // the one requested, gets the account's uid, and the
                                                            // row then shows as bound.
                                                            response.setUser_id1(userid);
                                                        }else if(user_id == BPMessage.USER2) {
                                                            response.setUser_id2(userid);
                                                        }
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(Exception ex) {
                                                if(myListView != null) {
                                                    myListView.setEnabled(true);
                                                    getBaseActivity().stopProgress();
                                                    if(ex != null) {
                                                        Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        })).start();
                                    }
                                }).show();
                    }
                }
            });
            return convertView;
        }
    };


    /**
     * Ignored once the view is gone. Otherwise the map is replaced wholesale, so devices missing
     * from the latest round drop out of the list.
     */
    @Override
    protected void discoveryResponse(Map<String, BPMessage.DiscoveryResponse> map) {
        if(myListView != null) {
            myListView.onRefreshComplete();
            discoveryResponseMap.clear();
            discoveryResponseMap.putAll(map);
            adapter.notifyDataSetChanged();
            // An empty round also shows a dialog saying no device was found, after the spinner
            // stops.
            if(discoveryResponseMap.size() == 0){
                new AlertDialog.Builder(getActivity()).setCancelable(true)
                        .setTitle(R.string.notice).setMessage(R.string.no_device_found)
                        .setNegativeButton(R.string.ok,null).show();
            }
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, so a given position keeps mapping to the same device
     * between getCount, getItem and getView.
     */
    Map<String, BPMessage.DiscoveryResponse> discoveryResponseMap = new LinkedHashMap<>();

    class ViewHolder {
        TextView deviceName;
        TextView ipAddress;
        ImageView user1;
        ImageView user2;
        TextView deviceVersion;
        TextView bindInfo;

    }

    /**
     * Both methods run on handler's thread, never on the worker thread.
     */
    interface OptCallBack {
        void onMessage(BPMessage.ToMessage message);
        void onError(Exception ex);
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * fragment. Its posts put OptUser results back onto that thread.
     */
    Handler handler =new Handler();
    /**
     * Does one request/reply exchange per run. Success ends in onMessage and any exception ends in
     * onError; neither is called if the connect succeeds without isConnected reporting true.
     */
    class OptUser implements Runnable {
        BPMessage.BindDevice message;
        String ip;
        int port;
        OptCallBack optCallBack;
        OptUser(BPMessage.BindDevice message,String ip,int port,OptCallBack callBack){
            this.message = message;
            this.ip = ip;
            this.port = port;
            this.optCallBack = callBack;
        }
        @Override
        public void run() {

            Socket tcpSocket = new Socket();
            SocketAddress tcpAddress = new InetSocketAddress(ip, port);
            try {
                tcpSocket.setTcpNoDelay(true);
                // Each read blocks for at most 60 seconds, then throws SocketTimeoutException,
                // which ends up in onError.
                tcpSocket.setSoTimeout(60000);
                tcpSocket.connect(tcpAddress);
                if(tcpSocket.isConnected()) {
                    DataOutputStream out = new DataOutputStream(tcpSocket.getOutputStream());
                    DataInputStream in = new DataInputStream(tcpSocket.getInputStream());
                    // request and reply are XOR-scrambled JSON; the reply's "cmd" selects the message class
                    byte[] buf = message.toJson().getBytes("utf-8");
                    Utils.encryptBufXor(buf);
                    out.write(buf);
                    out.flush();
                    byte[] recvBuf = new byte[1024];
                    // The reply is taken from a single read into a 1024-byte buffer.
                    int nRecv = in.read(recvBuf);
                    // A read returns -1 at end of stream, and that case is turned into an
                    // EOFException that the catch below sends to onError.
                    if (nRecv > 0) {
                        byte[] bytes = new byte[nRecv];
                        System.arraycopy(recvBuf, 0, bytes, 0, nRecv);
                        Utils.encryptBufXor(bytes);
                        final String replyJson = new String(bytes, "utf-8");
                        JSONObject jsonObject = new JSONObject(replyJson);
                        // A reply without "cmd" gives Integer.MIN_VALUE. The number is looked up
                        // in responseHash to find a class name, which is loaded and built by
                        // reflection. Any failure there, including a parse error, goes to onError.
                        int cmd = jsonObject.optInt("cmd", Integer.MIN_VALUE);
                        final BPMessage.ToMessage toMessage = (BPMessage.ToMessage) Class.forName(BPMessage.responseHash.get(cmd)).newInstance();
                        toMessage.toMessage(jsonObject);
                        // The callback touches views, so it is posted to handler instead of being
                        // called on this worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(optCallBack != null ){
                                    optCallBack.onMessage(toMessage);
                                }
                            }
                        });


                    } else {
                        throw new EOFException("No reply from the device");
                    }
                }
            }catch (final Exception ex){
                // The exception is final, so the posted runnable can hand it to onError.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(optCallBack != null ){
                            optCallBack.onError(ex);
                        }
                    }
                });
            }finally {
                // Closes the socket whether the exchange succeeded or failed.
                if(tcpSocket != null && tcpSocket.isClosed() == false) {
                    try {
                        tcpSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}

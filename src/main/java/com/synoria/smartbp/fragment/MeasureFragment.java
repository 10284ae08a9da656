/*
 * Lists measuring devices found by the discovery round from UdpFragment and runs a measurement on
 * one of them over TCP. onResume, pull-to-refresh and the discover-again link call sendDiscovery;
 * the results arrive in discoveryResponse or DiscoveryException, which update the list or show the
 * setup panel. A row's start button opens a TcpClient through Tcp_Enter and sends StartMeasure.
 * tcpCallBack then moves real_measure_holder through the start, live pressure, final result and
 * stop messages. Only one TcpClient exists at a time, and onDestroyView sets the view fields to
 * null so that callbacks arriving after that return early.
 */
package com.synoria.smartbp.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Session;
import com.synoria.smartbp.message.BPMessage;
import com.synoria.smartbp.message.TcpClient;
import com.synoria.smartbp.widget.MyListView;

import eu.erikw.PullToRefreshListView;

import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeasureFragment extends UdpFragment {

    private BPMessage.DiscoveryResponse currentResponse=null;
    MyListView myListView;
    View config_wifi_view;
    View real_measure_holder;
    /**
     * Current device connection, or null. Tcp_Enter sets it; Tcp_Exit closes and clears it, and is
     * called on the stop response, by the close button and in onDestroy.
     */
    TcpClient tcpClient=null;
    /**
     * Slot (USER1 or USER2) recorded when a measurement starts, so the stop request later names
     * the same slot.
     */
    private int currentUser;
    TcpClient.TcpCallBack tcpCallBack=new TcpClient.TcpCallBack() {
        @Override
        public void connectedSuccessfully(TcpClient sender) {
            Log.i("connect successfully", sender.getHost() + ":" + sender.getPort());
        }

        @Override
        public void connectedClosed(TcpClient sender) {
            Log.i("socket closed", "");
        }

        @Override
        public void error(TcpClient sender, Exception ex) {
            Log.e(getClass().getName(),ex.getMessage(),ex);
            // Only a socket timeout shows a toast; every other error is only logged.
            if(ex instanceof SocketTimeoutException){
                Toast.makeText(getActivity(), R.string.connect_timeout,Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void messageReceived(TcpClient sender, BPMessage.ToMessage message) {
            Log.i("Receive Message", message.toString());
            if (real_measure_holder == null) {
                return; // the view is gone (another screen is on top): nothing to show the message in
            }

            // start-measure response
            if (message.getCmd() == (BPMessage.RESPONSE_MASK | BPMessage.START)) {
                real_measure_holder.setVisibility(View.VISIBLE);
                real_measure_holder.bringToFront();

                TextView presureText=(TextView)real_measure_holder.findViewById(R.id.presure_holder);
                TextView sysText=(TextView)real_measure_holder.findViewById(R.id.sys_edit_holder);
                TextView diaText=(TextView)real_measure_holder.findViewById(R.id.dia_edit_holder);
                TextView pulseText=(TextView)real_measure_holder.findViewById(R.id.pulse_edit_holder);
                TextView dateText=(TextView)real_measure_holder.findViewById(R.id.date_edit_holder);
                TextView arrText=(TextView)real_measure_holder.findViewById(R.id.arr_holder);
                // Resets the panel for a new measurement: pressure reads "000", the result fields
                // are empty and the arrhythmia note is hidden, so values from a previous reading
                // are not shown.
                presureText.setText("000");
                sysText.setText(null);
                diaText.setText(null);
                pulseText.setText(null);
                dateText.setText(null);
                arrText.setVisibility(View.GONE);
                Button stopBtn=(Button)real_measure_holder.findViewById(R.id.stop_measure_holder);
                stopBtn.setText(R.string.stop_measure);
                // The button's listener is replaced in each phase: while measuring it sends a stop
                // request, and after the final result it only closes the connection and hides the
                // panel.
                stopBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            BPMessage.StopMesure stopMesure=new BPMessage.StopMesure();
                            stopMesure.setUser(currentUser);
                            // tcpClient may already have been closed and cleared by Tcp_Exit
                            // before the click, so the stop request is only sent while a client
                            // exists.
                            if(tcpClient!=null){
                                tcpClient.send(stopMesure);
                            }
                        }catch (Exception ex){
                        }
                    }
                });
            // stop-measure response
            } else if (message.getCmd() == (BPMessage.RESPONSE_MASK | BPMessage.STOP)) {
                real_measure_holder.setVisibility(View.GONE);
                // The connection is closed once the device confirms the stop; the next start
                // creates a new client through Tcp_Enter.
                Tcp_Exit();
            // measure result
            } else if (message.getCmd() == BPMessage.FINAL_DATA) {
                BPMessage.MeasureResultResponse resultResponse = (BPMessage.MeasureResultResponse) message;

                TextView sysText=(TextView)real_measure_holder.findViewById(R.id.sys_edit_holder);
                TextView diaText=(TextView)real_measure_holder.findViewById(R.id.dia_edit_holder);
                TextView pulseText=(TextView)real_measure_holder.findViewById(R.id.pulse_edit_holder);
                TextView dateText=(TextView)real_measure_holder.findViewById(R.id.date_edit_holder);
                TextView arrText=(TextView)real_measure_holder.findViewById(R.id.arr_holder);
                // The arrhythmia note is shown only when the flag is exactly 1; any other value
                // hides it.
                if(resultResponse.getArrhythmia()==1){
                    arrText.setVisibility(View.VISIBLE);
                }else {
                    arrText.setVisibility(View.GONE);
                }
                sysText.setText(String.valueOf(resultResponse.getSystolic()));
                diaText.setText(String.valueOf(resultResponse.getDiastolic()));
                pulseText.setText(String.valueOf(resultResponse.getPulse()));
                dateText.setText(resultResponse.getRdatetime());

                Button stopBtn=(Button)real_measure_holder.findViewById(R.id.stop_measure_holder);
                stopBtn.setText(R.string.close);
                stopBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tcp_Exit();
                        real_measure_holder.setVisibility(View.GONE);
                    }
                });
            // real-time pressure
            } else if (message.getCmd() == BPMessage.REAL_DATA) {
                TextView presureText=(TextView)real_measure_holder.findViewById(R.id.presure_holder);
                BPMessage.RealPresureResponse pressureResponse = (BPMessage.RealPresureResponse) message;
                // The pressure is zero-padded to three digits; for example, 85 becomes "085" and
                // 120 stays "120", while values above 999 keep all their digits, so 1234 prints as
                // "1234".
                DecimalFormat decimalFormat=new DecimalFormat("000");
                String pressureText=decimalFormat.format(pressureResponse.getPressure());
                presureText.setText(pressureText);
            }
        }
    };

    /**
     * Devices shown by adapter; discoveryResponse rebuilds the list and DiscoveryException leaves
     * it as it is.
     */
    List<BPMessage.DiscoveryResponse> discoveryResponseList=new ArrayList<>();
    public static MeasureFragment newInstance(){
        return new MeasureFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        currentResponse=null;
        Tcp_Exit();
        super.onDestroy();
    }

    /**
     * Closes any existing client first, then creates and configures a new one with its callback,
     * host and port; this method opens no connection itself.
     */
    void Tcp_Enter(final String ipAddress,final int port){
        if(tcpClient!=null){
            Tcp_Exit();
        }

        tcpClient=new TcpClient();
        tcpClient.setTcpCallBack(tcpCallBack);
        tcpClient.setHost(ipAddress);
        tcpClient.setPort(port);
    }

    /**
     * A second call does nothing, because tcpClient is null after the first.
     */
    void Tcp_Exit(){
        if(tcpClient!=null){
            tcpClient.closeSocket();
            tcpClient=null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_measure,container,false);
        myListView=(MyListView)view.findViewById(R.id.device_list_holder);
        config_wifi_view=view.findViewById(R.id.please_config_wifi_holder);
        // Kept in fields so the TCP and discovery callbacks can reach these views; onDestroyView
        // sets them to null.
        real_measure_holder=view.findViewById(R.id.real_measure_holder);

        TextView config=(TextView)config_wifi_view.findViewById(R.id.config_wifi_holder);
        config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().Push(WifiSettingFragment.newInstance(),null);
            }
        });

        TextView bind=(TextView)config_wifi_view.findViewById(R.id.bind_device_holder);
        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().Push(BindDeviceFragment.newInstance(), null);
            }
        });

        TextView discovery_again=(TextView)config_wifi_view.findViewById(R.id.discovery_again_holder);
        discovery_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden and the list set to refreshing before discovery is sent, so
                // the panel reappears only if this new round also finds nothing.
                config_wifi_view.setVisibility(View.GONE);
                myListView.setRefreshing();
                sendDiscovery();
            }
        });

        myListView.setAdapter(adapter);
        myListView.setLastUpdatedDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        myListView.setLockScrollWhileRefreshing(true);
        myListView.setTextReleaseToRefresh(getString(R.string.release_to_refresh_device));
        myListView.setTextRefreshing(getString(R.string.loading_device));
        myListView.setTextPullToRefresh(getString(R.string.pull_to_refresh_device));
        myListView.setShowLastUpdatedText(true);

        myListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sendDiscovery();
            }
        });

        return view;
    }

    @Override
    protected void discoveryResponse(Map<String,BPMessage.DiscoveryResponse> discoveryResponseMap) {
        if (myListView != null) {
            myListView.onRefreshComplete();
            discoveryResponseList.clear();
            int accountUid=Session.getInstance(getActivity()).getAccount().getUid();
            for(Map.Entry<String,BPMessage.DiscoveryResponse> entry: discoveryResponseMap.entrySet()){
                BPMessage.DiscoveryResponse discoveryResponse=entry.getValue();
                if(accountUid==discoveryResponse.getUser_id1() || accountUid==discoveryResponse.getUser_id2())
                    discoveryResponseList.add(discoveryResponse);
            }
            adapter.notifyDataSetChanged();
            // The setup panel is shown when no device matches; this method never hides it again,
            // and only the discover-again click does.
            if (discoveryResponseList.size() == 0) {
                config_wifi_view.setVisibility(View.VISIBLE);
                config_wifi_view.bringToFront();
            }
        }
    }

    @Override
    protected void DiscoveryException(final Exception e) {
        // A failed round keeps the current list, shows the setup panel only if the list is already
        // empty, and shows the exception text in a toast when one is given.
        if (myListView != null) {
            myListView.onRefreshComplete();
            if (discoveryResponseList.size() == 0) {
                config_wifi_view.setVisibility(View.VISIBLE);
                config_wifi_view.bringToFront();
            }
            if(e!=null){
                Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Discovery runs again on every resume, so coming back from the Wi-Fi or binding screens
        // refreshes the list.
        myListView.setRefreshing();
        sendDiscovery();
    }

    @Override
    public void onDestroyView() {
        // These null fields are what the message and discovery handlers check before touching
        // views.
        myListView=null;
        config_wifi_view=null;
        real_measure_holder=null;
        super.onDestroyView();
    }

    /**
     * Adapter over discoveryResponseList; each item's id is simply its position.
     */
    BaseAdapter adapter=new BaseAdapter() {
        @Override
        public int getCount() {
            return discoveryResponseList.size();
        }

        @Override
        public Object getItem(int position) {
            return discoveryResponseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows look up their child views once and store them in a ViewHolder tag, and
            // recycled rows reuse that tag.
            if(convertView==null){
                convertView= LayoutInflater.from(getActivity()).inflate(R.layout.layout_mesure_item,parent,false);

                ViewHolder viewHolder=new ViewHolder();
                viewHolder.deviceName=(TextView)convertView.findViewById(R.id.device_name_holder);
                viewHolder.userName=(TextView)convertView.findViewById(R.id.name_holder);
                viewHolder.startBtn=(Button)convertView.findViewById(R.id.start_button_holder);

                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder=(ViewHolder)convertView.getTag();
            final BPMessage.DiscoveryResponse response=(BPMessage.DiscoveryResponse)getItem(position);

            viewHolder.deviceName.setText(response.getDevice_name());
            // The name column always shows the logged-in account's name, not a name taken from the
            // device response.
            viewHolder.userName.setText(FragmentHelper.getAccountName(Session.getInstance(getActivity()).getAccount()));

            // The listener is set again on every bind because rows are recycled, and it must
            // capture the response for the current position.
            viewHolder.startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BPMessage.StartMeasure startMeasure=new BPMessage.StartMeasure();

                    // The slot comes from whichever user id matches the logged-in uid, and USER1
                    // is chosen if both match. If neither matches, user stays 0, an alert is shown
                    // and no connection is made.
                    int user=0;
                    int uid=Session.getInstance(getActivity()).getAccount().getUid();
                    if(response.getUser_id1()==uid){
                        user=BPMessage.USER1;
                    }else if(response.getUser_id2()==uid){
                        user=BPMessage.USER2;
                    }

                    if(user==0){
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.invalid_opt).setNegativeButton(R.string.ok,null).show();
                    }else{
                        startMeasure.setUser(user);

                        //record
                        currentUser=user;
                        // Tcp_Enter drops any earlier connection, so starting on a second device
                        // ends the first one.
                        Tcp_Enter(response.getIp(),response.getTcp_port());

                        if(tcpClient!=null){
                            //send message
                            tcpClient.send(startMeasure);
                        }
                    }
                }
            });
            return convertView;
        }
    };
    static final class ViewHolder{
        TextView deviceName;
        TextView userName;
        Button startBtn;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.measure);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // Group 100, id 201, always visible; onOptionsItemSelected matches the same id 201 to open
        // the manual input screen.
        MenuItemCompat.setShowAsAction(menu.add(100,201,1,R.string.input),MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=false;
        if(item.getItemId()==201){
            ret=true;
            getBaseActivity().Push(inputRecordFragment.newInstance(), null);
        }else {
            ret=super.onOptionsItemSelected(item);
        }
        return ret;
    }
}

/*
 * Collects a Wi-Fi network name and password and sends them to a device, then moves on to device
 * binding. On a normal network, the config button's worker thread XORs the "ssid:password" text
 * and sends it twice through SendConfiguration, which encodes every byte into multicast group
 * addresses. When the phone's SSID contains the marker string checked in initNetworkSetting,
 * config_method becomes 2 and one fixed-size TCP packet goes to the SoftAP address instead.
 * initNetworkSetting and mWifiReceiver fill the form from the current connection and from the
 * "WifiConfig" preferences. Worker threads report back through handler, with comingContent as the
 * text that runnableUi shows.
 */
package com.synoria.smartbp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.synoria.smartbp.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The receiver and the UDP socket are set up in onCreateView and released in onDestroyView, so the
 * two must stay paired across view recreation.
 */
public class WifiSettingFragment extends BaseFragment{
    static final String TAG = WifiSettingFragment.class.getName();

    private static final int SM_CONFIG_SP_LEN_PREAMBLE = 1;
    private static final int SM_CONFIG_SP_LEN_SSID = 5;
    private static final int SM_CONFIG_SP_LEN_PASSWD = 7;
    private static final int SM_CONFIG_SP_LEN_END = 3;

    /**
     * Passed to SendConfiguration as serverPort, but the multicast packets it builds always go to
     * port 2800.
     */
    private static final int ADMIN_PORT = 7070;
    private static final int MAX_UPD_BUFFER = 1111;

    private static final int THRESHOLD = 40;
    private static final int MAX_ARRAY_SIZE = 64;
    /**
     * Number of full SendConfiguration runs per button press, 300 ms apart; each run already
     * repeats the whole sequence 10 times.
     */
    private static final int MAX_SENDING_TIMES = 2;
    /**
     * Failure budget for one SendConfiguration call, counted across every phase and every repeat
     * of that call, not per packet.
     */
    private static final int MAX_FAILED_SENDS = 100;

    private byte[] m_oneSocketBuffer = new byte[MAX_UPD_BUFFER];

    // UI Handle
    private Button configButton = null;
    private Button discoverButton =null;
    private Button bindButton  =null;
    private Button startButton = null;
    private EditText ipAddress = null;
    private EditText ssidName = null;
    private EditText ssidPassword = null;
    private CheckBox displayPassword = null;
    private Handler handler = null;

    private Spinner ssidSpinner = null;

    private String currentSSID;
    private String currentPassword ;
    private String currentUsername;
    private String currentIP ;
    private String savedSSID;
    private String savedPassword;
    private String savedUsername;
    private String selectSSID;


    private ConnectivityManager m_ConnectivityManager = null;
    private NetworkInfo m_networkInfo = null;
    private WifiManager m_wifiManager = null;
    private WifiInfo m_wifiInfo = null;
    /**
     * When false, my_xor leaves the buffer unchanged and the credentials go out as plain text.
     */
    public boolean do_xor = true;

    public boolean isDeviceDiscoveryDone = false;
    private String comingContent = "";
    /**
     * Set to 0 when the view is created and to 1 in onPause, so onResume reloads the network
     * settings only after a real pause and not on the first resume.
     */
    private int m_stateControl = 0;


    // SoftAP (TCP) configuration

    private String config_ip = "192.168.1.10";
    /**
     * SoftAP TCP port. config_ip is its host, which initNetworkSetting may replace with the stored
     * "softap_ip" value.
     */
    private int config_tcp_port = 6800;
    /**
     * 1 selects multicast sending with the SSID typed into ssidName; 2 selects the TCP SoftAP path
     * with the SSID taken from ssidSpinner.
     */
    private int config_method = 1;


    /**
     * Created by UDP_Init with a 500 ms receive timeout and closed and nulled by UDP_Exit.
     */
    private DatagramSocket udpSocket;
    private String device_ip;
    private String getMsg;
    private InetAddress serverAddress;
    private int device_tcp_port = 0;

    private int m_lenArrayActualSize = 0;
    private int[] m_lenArray = new int[66];

    public static WifiSettingFragment newInstance(){
        return new WifiSettingFragment();
    }

    /**
     * Runs after onCreateView, once the host activity exists, to show the back control and the
     * page title.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().showBack();
        getBaseActivity().setMiddleTitle(R.string.config_device_wifi);
    }

    /**
     * Binds the widgets, registers mWifiReceiver and wires the listeners. It then creates handler,
     * relaxes the thread policy and loads the saved and current network state before returning the
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_setting,container,false);
        configButton =(Button)view.findViewById(R.id.select_button);


        displayPassword=(CheckBox)view. findViewById(R.id.check_password);
        ipAddress = (EditText)view.findViewById(R.id.admin_ip);
        ssidName = (EditText)view.findViewById(R.id.input_ssid);
        ssidPassword = (EditText)view.findViewById(R.id.input_password);


    //WIFI选择
        ssidSpinner=(Spinner)view.findViewById(R.id.spinner_ssid);




            // Both managers are cached for initNetworkSetting, which runs later in this method and
            // dereferences them without a null check.
            m_ConnectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Registers BroadcastReceiver to track network connection changes.
            m_wifiManager  =(WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registered on the activity, so onDestroyView must unregister it or the activity
            // keeps a receiver that writes into dead views.
            getActivity().registerReceiver(mWifiReceiver, intentFilter);




        // Checked requests the visible-password input variation; unchecked goes back to a masked
        // text field.
        displayPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    ssidPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else{
                     ssidPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // Collects the target IP, SSID and password, saves changed credentials, and starts a
        // background send only if Wi-Fi is connected; otherwise it shows a toast and the button
        // stays enabled.
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIP = ipAddress.getText().toString();
                // With method 2 the SSID comes from the spinner of scanned networks, so an empty
                // scan list leaves nothing selected and the click returns early with a toast.
                if(config_method==1) {
                    currentSSID = ssidName.getText().toString();
                }else{
                    if (ssidSpinner.getSelectedItem() == null) {
                        Toast.makeText(getActivity().getApplicationContext(),R.string.select_ssid,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    currentSSID = ssidSpinner.getSelectedItem().toString();
                }
                currentPassword = ssidPassword.getText().toString();
                Log.d(TAG, "To IP:" + currentIP);

                 // Preferences are written only when the SSID or password differs from the last
                 // saved pair. This happens before the Wi-Fi check, so values are kept even when
                 // nothing is sent.
                 if ((currentSSID.equals(savedSSID) && currentPassword.equals(savedPassword)) == false) {
                     SharedPreferences spf = getActivity().getSharedPreferences("WifiConfig", Context.MODE_PRIVATE);
                     SharedPreferences.Editor editor = spf.edit();
                    editor.putString("ssid", currentSSID);
                    savedSSID = currentSSID;
                       editor.putString("password", currentPassword);
                    savedPassword = currentPassword;
                       editor.commit();
                }//end if
                // The button is disabled here and re-enabled only by a posted runnable, so every
                // exit of the worker thread must post runnableUi or a success runnable.
                if(isWiFiEstablished()) {

                    getBaseActivity().startProgress();
                    configButton.setEnabled(false);
                    configButton.setText(R.string.select_ing);


                // Network I/O and the sleeps run off the UI thread. Results come back through
                // handler, which onCreateView creates before any click can happen.
                Thread t = new Thread(new Runnable() {
                      @Override
                      public void run() {

                            //generate new content
                             String credentials = currentSSID + ":" + currentPassword;
                             // my_xor works in place on the char array. Each char is XORed with
                             // 'Z', for example 'a' (0x61) becomes 0x3B. ASCII input stays ASCII,
                             // so getBytes gives one byte per char.
                             char[] credentialChars = credentials.toCharArray();
                             my_xor(credentialChars, credentials.length(), 'Z');
                             String xoredCredentials = new String(credentialChars);

                          // Multicast path: two full SendConfiguration runs with a 300 ms pause
                          // between them.
                          if(config_method == 1) {
//                            send multicast packages
                            int retCode = 0;
                            for (int n = 0; n < MAX_SENDING_TIMES; n++) {
                                retCode = SendConfiguration(xoredCredentials,5,currentIP,ADMIN_PORT);
                                if (retCode == 0)
                                    Log.d(TAG, "Tx SSID send OK at times:" + n);
                                else
                                    Log.d(TAG, "Tx SSID send fail at times:" + n);

                                try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            // Only the return code of the last run decides the outcome, so a
                            // failed first run followed by a successful second one counts as
                            // success.
                            if (retCode != 0) {
                                comingContent = "Send configuration failed!" + "\n";
                                handler.post(runnableUi);
                                return;
                            }
                            // isAdded guards every UI call, because the fragment may have been
                            // detached while the thread was sending. The push to the next screen
                            // also needs the fragment to be resumed and not being removed.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        Toast.makeText(getActivity(), R.string.wifi_config_send_success, Toast.LENGTH_SHORT).show();
                                        getBaseActivity().stopProgress();
                                        configButton.setEnabled(true);
                                        configButton.setText(R.string.select);
                                    }
                                    if (isResumed() && !isRemoving()) {
                                        //跳转到下一Fragment
                                        getBaseActivity().Push(BindDeviceFragment.newInstance(), null);
                                    }//end if
                                }//end run
                            });//end handler
                        }else{
//                            config through TCP
//                          device connect
                            Socket tcpSocket = new Socket();
                            // Only socket reads are bounded; connect is called without a timeout
                            // argument.
                            SocketAddress tcpAddress = new InetSocketAddress(config_ip, config_tcp_port);
                            try {
                                // Limits the wait for the device's reply to 5 seconds. A timeout
                                // surfaces as an IOException and is reported as a connection
                                // failure.
                                tcpSocket.setSoTimeout(5 * 1000);
                            } catch (SocketException e) {
                            }
                            try {
                                tcpSocket.connect(tcpAddress);
                                DataOutputStream out;
                                DataInputStream in;
                                if(tcpSocket.isConnected()) {
                                    out = new DataOutputStream(tcpSocket.getOutputStream());
                                    in = new DataInputStream(tcpSocket.getInputStream());

//                                    send data
                                    byte[] sendBuf = new byte[76];
                                    // Packet layout: bytes 0-3 and 4-7 hold the two command words,
                                    // 8-11 the payload length, and 12 onward the payload. Any
                                    // unused tail stays zero because the whole 76-byte buffer is
                                    // always written.
                                    byte[] recvBuf = new byte[32];
                                    byte[] cfg_cmd = new byte[4];
                                    byte[] cfg_wifi_cmd = new byte[4];
                                    byte[] cfg_bin_len = new byte[4];
                                    // Stored big-endian by my_htonl, for example 20006 =
                                    // 0x00004E26 is written as 00 00 4E 26.
                                    my_htonl(cfg_cmd, 10006);
                                    my_htonl(cfg_wifi_cmd, 20006);
                                    byte[] cfg_bin = xoredCredentials.getBytes();
                                    // Example: a 70-byte payload is over 76 - 12 = 64, so it is
                                    // rejected. The return still runs the finally block, which
                                    // closes the socket.
                                    if (cfg_bin.length > sendBuf.length - 12) {
                                        // the packet holds at most 64 bytes of "ssid:password"
                                        comingContent = "Network name and password too long!" + "\n";
                                        handler.post(runnableUi);
                                        return;
                                    }
                                    // Example: a 10-byte payload writes 00 00 00 0A into bytes
                                    // 8-11 and leaves bytes 22-75 zero.
                                    my_htonl(cfg_bin_len, cfg_bin.length);
                                    System.arraycopy(cfg_cmd, 0, sendBuf, 0, 4);
                                    System.arraycopy(cfg_wifi_cmd, 0, sendBuf, 4, 4);
                                    System.arraycopy(cfg_bin_len, 0, sendBuf, 8, 4);
                                    System.arraycopy(cfg_bin, 0, sendBuf, 12, cfg_bin.length);

                                    // The full buffer goes out in one write. The payload is not
                                    // sent as a separate variable-length write.
                                    out.write(sendBuf);
                                    out.flush();
                                    comingContent = "Send configuration to SoftAP ";
                                    // Any reply of at least one byte counts as acceptance; its
                                    // contents are not checked. A read returning -1 (stream
                                    // closed) takes the failure branch.
                                    if (in.read(recvBuf) > 0) {
                                        comingContent += "ok!" + "\n";
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isAdded()) {
                                                    Toast.makeText(getActivity(), R.string.wifi_config_send_success, Toast.LENGTH_SHORT).show();
                                                    getBaseActivity().stopProgress();
                                                    configButton.setEnabled(true);
                                                    configButton.setText(R.string.select);
                                                }
                                                if (isResumed() && !isRemoving()) {
                                                    getBaseActivity().Push(BindDeviceFragment.newInstance(), null);
                                                }//end if
                                            }//end run
                                        });//end handler
                                    } else {
                                        // Appended to the "Send configuration to SoftAP " prefix
                                        // set above, so the toast reads as one message.
                                        comingContent += "failed!" + "\n";
                                        handler.post(runnableUi);
                                    }
                                }else{
                                    // Reached only if connect returns without throwing yet the
                                    // socket reports itself unconnected.
                                    comingContent = "Connecting to SoftAP failed!"+"\n";
                                    handler.post(runnableUi);
                                }

                            }catch(IOException e){
                                // restore the button and progress on connection or I/O failure
                                comingContent = "Connecting to SoftAP failed!"+"\n";
                                handler.post(runnableUi);
                            }finally{
                                // Close errors are swallowed because the outcome has already been
                                // posted to the UI.
                                try {
                                    tcpSocket.close();
                                }catch(IOException e){
                                }
                            }

                        }
                      }
                     });//end thread
                     t.start();
                }else{
                    Toast.makeText(getActivity().getApplicationContext(),R.string.select_ap,Toast.LENGTH_SHORT).show();

                }
            }

        });
        // Created on the UI thread, so runnables the worker threads post to it run on the main
        // looper.
        handler = new Handler();

        // Reset so that the first onResume after view creation does not reload settings that
        // initNetworkSetting loads just below.
        m_stateControl = 0;

        Log.d(TAG,"android version ="+ android.os.Build.VERSION.SDK_INT);
        // Keeps the existing thread policy but allows network calls on this thread. Builds before
        // that API level have no StrictMode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {

            StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(policy).permitNetwork().build());
        }

        // Needs the views and managers bound above, because it writes into ssidName, ipAddress,
        // ssidPassword and ssidSpinner.
        initNetworkSetting();
        UDP_Init();

        for (int n = 0; n < m_oneSocketBuffer.length; n++)
            m_oneSocketBuffer[n] = 'a';



        return view;
    }

    /**
     * Reloads the saved and current network state after a pause, since the user may have switched
     * Wi-Fi in system settings meanwhile.
     */
    @Override
    public void onResume() {

        super.onResume();
        if(m_stateControl == 1) {
            initNetworkSetting();
        }
    }

    /**
     * Strips surrounding double quotes only on API 17 and later. getSSIDBySDKVersion strips them
     * on every version.
     */
    public static String removeSSIDQuotes(String connectedSSID) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (connectedSSID.startsWith("\"") && connectedSSID.endsWith("\"")) {
                connectedSSID = connectedSSID.substring(1, connectedSSID.length() - 1);
            }
        }
        return connectedSSID;
    }



    /**
     * Reverses the two registrations made in onCreateView before the views go away.
     */
    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(mWifiReceiver);
        //for UDP
        UDP_Exit();

        super.onDestroyView();

    }

    /**
     * Returns 0 when the socket was created and -1 when the constructor threw and left udpSocket
     * null.
     */
    public int UDP_Init(){
        int retCode = 0 ;
        try {
            udpSocket = new DatagramSocket();
            udpSocket.setSoTimeout(500);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if(udpSocket != null) {
            Log.d(TAG,"LocalPort:"+udpSocket.getLocalPort());
            retCode = 0;
        } else {
            retCode = -1;
        }
        return retCode;
    }
    /**
     * Nulling the field keeps a second call from closing an already closed socket.
     */
    public void UDP_Exit(){

        if(udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }

    }

    /**
     * Shared failure and status reporter. Worker threads set comingContent before posting it, and
     * it shows that text and restores the progress bar and config button.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {

            if(isAdded()) {
                Toast.makeText(getActivity(), comingContent, Toast.LENGTH_SHORT).show();
                getBaseActivity().stopProgress();
                configButton.setEnabled(true);
                configButton.setText(R.string.select);

            }
        }
    };

    /**
     * Keeps the form in step with the phone's Wi-Fi state while this view is alive.
     */
    BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // When the supplicant reports a disconnect, the SSID, gateway and password fields are
            // cleared so that stale values are not sent.
            if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){
                boolean connected = intent.getBooleanExtra(
                        WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if (!connected) {
                      ssidName.setText("");
                      ipAddress.setText("");
                      ssidPassword.setText("");
                }
            }

            // On a Wi-Fi CONNECTED state, refills the SSID and gateway IP and restores the saved
            // password if the new SSID matches the saved one.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){

                NetworkInfo info = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        // getActivity is used without a check, so this depends on the receiver
                        // being unregistered in onDestroyView before the fragment detaches.
                        m_wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                        m_wifiInfo = m_wifiManager.getConnectionInfo();

                        currentSSID = getSSIDBySDKVersion(m_wifiInfo.getSSID());

                            ssidName.setText(currentSSID);

                        // The DHCP gateway int holds the first octet in its lowest byte. Example:
                        // 0x0101A8C0 formats as 192.168.1.1.
                        int gatwayInInt = m_wifiManager.getDhcpInfo().gateway;
                        currentIP = String.format("%d.%d.%d.%d", (gatwayInInt & 0xff),
                                (gatwayInInt >> 8 & 0xff),
                                (gatwayInInt >> 16 & 0xff),
                                (gatwayInInt >> 24 & 0xff));
                        ipAddress.setText(currentIP);


                        // The null check comes first because the SSID from the connection info can
                        // be null.
                        if(currentSSID!=null&&currentSSID.equals(savedSSID)&& savedPassword != null) {
                            ssidPassword.setText(savedPassword);
                            currentPassword = savedPassword;
                          }//end if

                    }
                }
          }
       }
    };

    /**
     * Marks the pause so that the next onResume reloads the network settings.
     */
    @Override
    public void onPause(){
        m_stateControl = 1;
        super.onPause();
    }

    /**
     * Also refreshes m_wifiManager and m_wifiInfo as a side effect. It returns true only when the
     * Wi-Fi network is connected and an SSID is reported.
     */
    public boolean isWiFiEstablished(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
        m_wifiManager  =(WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        m_wifiInfo = m_wifiManager.getConnectionInfo();

        return (networkInfo.isConnected()&&m_wifiInfo.getSSID()!=null);
    }

    /**
     * Opens a new socket for each packet and closes it after the send. It returns 0 on success, -2
     * for a bad address, -3 if the socket cannot be opened, -4 if the join fails and -6 if the
     * send fails.
     */
    public int sendMulticast(byte[] buf,String addr) {
        MulticastSocket sock;
        int retCode = 0;
        InetAddress group;
        try {
            group = InetAddress.getByName(addr);
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
            return -2;
        }
        try {
            // Binds local port 12000 on every call. Calls are sequential, and each one closes the
            // socket before the next opens.
            sock = new MulticastSocket(12000);
        } catch (IOException e) {
            Log.d(TAG, "tx - socket failure");
            return -3;
        }

        // A failed join is recorded as -4 but the send is still tried. A successful send then
        // leaves -4 as the result, so the caller treats the packet as failed and sends it again.
        try {
            sock.joinGroup(group);
        } catch (IOException e) {
            Log.d(TAG, "tx - socket failure");
            retCode = -4;
        }
        // The payload is the destination group address itself. The buffer contents are not read by
        // the receiver logic here, and all packets go to port 2800.
        DatagramPacket pkt = new DatagramPacket(buf, buf.length, group, 2800);

        try {
            sock.send(pkt);
        } catch (IOException e) {
            Log.d(TAG, "tx - sending failure");
            retCode = -6;
        }
        sock.close();
        return retCode;
    }

    /**
     * Encodes the content purely in multicast group addresses: three start packets, three length
     * packets, one packet per byte and three end packets. The sequence runs 10 times, and the call
     * returns the last packet's result or the first error code to reach the failure budget.
     */
    public int SendConfiguration(String content,int typeCodeToSend,String hostIP,int serverPort){
        int retCode = 0;
        int i;
        int failures = 0;
        byte[] data = content.getBytes();

        // Always 40 zero bytes. Only the address of each packet changes.
        byte[] sendBuf = new byte[40];

        String ipAddr;
        int length = sendBuf.length;

        // each packet is repeated until it has been sent successfully; after MAX_FAILED_SENDS failures the send gives up
        int cnt = 0;
        // Repeats the whole start/length/data/end sequence 10 times, with 100 ms between repeats.
        while(cnt<10) {
            i = 0;
            // Each address is sent until it succeeds three times. i advances only on success, so a
            // failing packet is retried until the shared failure count hits MAX_FAILED_SENDS.
            while (i < 3) {
//                Start packet: 229.10.0.1
                ipAddr = "229."+10+".0"+".1";
                if (0 == (retCode = sendMulticast(sendBuf, ipAddr)))
                    i++;
                else if (++failures == MAX_FAILED_SENDS)
                    return retCode;
            }

//        send content length
            i = 0;
            // The content length modulo 256 goes in the last octet. Example: 12 bytes gives
            // 229.1.0.12.
            while (i < 3) {
//                length packet: 229.1.0.(content length)
                ipAddr = "229.1.0."+ (data.length&0xff);
                if (0 == (retCode = sendMulticast(sendBuf, ipAddr)))
                    i++;
                else if (++failures == MAX_FAILED_SENDS)
                    return retCode;
            }

            i = 0;
            // The third octet is the 1-based offset and the fourth is the byte value. Example: a
            // byte 0x3B at offset 0 is sent to 229.1.1.59.
            while (i < data.length) {
//                real data: 229.1.(offset + 1).(byte)
                ipAddr = "229.1." +(i+1&0xff)+"."+(data[i]&0xff);
                if (0 == (retCode = sendMulticast(sendBuf, ipAddr)))
                    i++;
                else if (++failures == MAX_FAILED_SENDS)
                    return retCode;
            }

        // The end marker closes one repeat of the sequence before the 100 ms pause.
        i = 0;
        while (i < 3) {
//                End packet: 229.110.0.1
            ipAddr = "229."+110+".0"+".1";
            if (0 == (retCode = sendMulticast(sendBuf, ipAddr)))
                i++;
            else if (++failures == MAX_FAILED_SENDS)
                return retCode;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        cnt++;
    }
        // Reaching here means every packet of the final repeat succeeded, so this is 0.
        return retCode;
    }



    /**
     * Loads saved credentials, then, if Wi-Fi is connected, fills the form from the connection and
     * picks config_method. It returns false and shows a toast when Wi-Fi is not connected.
     */
    protected boolean initNetworkSetting() {
        boolean deviceConnected = true;

        SharedPreferences spf = getActivity().getSharedPreferences("WifiConfig", Context.MODE_PRIVATE);
        savedSSID = spf.getString("ssid", "");
        // Keeps the current config_ip when no "softap_ip" key is stored.
        config_ip = spf.getString("softap_ip", config_ip);


        savedPassword = spf.getString("password", "");
        savedUsername = spf.getString("username", "");


         m_networkInfo = m_ConnectivityManager.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
        // The credentials above are loaded either way; only the form fields depend on an active
        // Wi-Fi connection.
        if(m_networkInfo.isConnected()) {

            WifiInfo info = m_wifiManager.getConnectionInfo();
            currentSSID = getSSIDBySDKVersion(info.getSSID());
            // The SSID field is locked because method 1 always sends to the network the phone is
            // on.
            if(currentSSID!= null) {
                ssidName.setText(currentSSID);
                ssidName.setEnabled(false);
                ssidName.setFocusable(false);
                ssidName.setFocusableInTouchMode(false);
            }

            // For the SoftAP network, the target network is picked from the latest scan results
            // instead of the current connection. The TCP path then uses this spinner's choice.
            if(currentSSID.contains("YUNDAIFU_AP")) {
                config_method = 2;  //TCP access
                ssidName.setVisibility(EditText.INVISIBLE);
                ssidSpinner.setVisibility(EditText.VISIBLE);
                List<String> ssidList = new ArrayList<String>();
                // Each SSID from the scan list goes through the same quote stripping as the
                // connected SSID, so spinner entries match saved SSIDs.
                List<ScanResult> wifiList = m_wifiManager.getScanResults();
                int cnt = 0;
                for(cnt=0;cnt<wifiList.size();cnt++) {
                    ssidList.add(getSSIDBySDKVersion(wifiList.get(cnt).SSID));
                }
                ArrayAdapter<String> ssid_Adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item,ssidList);

                ssid_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ssidSpinner.setAdapter(ssid_Adapter);
            }

            // A gateway of 0 leaves the IP field unchanged.
            int gatwayInInt = m_wifiManager.getDhcpInfo().gateway;
            if(gatwayInInt != 0) {
                currentIP = String.format("%d.%d.%d.%d", (gatwayInInt & 0xff),
                        (gatwayInInt >> 8 & 0xff),
                        (gatwayInInt >> 16 & 0xff),
                        (gatwayInInt >> 24 & 0xff));
                ipAddress.setText(currentIP);
            }

            // Restores the saved password only when the connected network is the one it was saved
            // for.
            if (currentSSID!=null&&currentSSID.equals(savedSSID)&& savedPassword != null) {
                ssidPassword.setText(savedPassword);
                currentPassword =savedPassword;
            }
        }else{
                // Callers of onResume and onCreateView ignore this result; the toast is the only
                // feedback.
                deviceConnected=false;
                Toast.makeText(getActivity(), R.string.select_ap, Toast.LENGTH_SHORT).show();
        }
        return deviceConnected;
    }

    /**
     * XORs the first len chars in place with xor_char. Applying it twice with the same char
     * restores the input.
     */
    public void my_xor(char[] buf,int len,char xor_char){
        if(do_xor) {
            for (int n = 0; n < len; n++) {
                buf[n] ^= xor_char;
            }
        }

    }

    /**
     * Writes val big-endian into buf[0..3]. buf must hold at least 4 bytes. Example: 10006 =
     * 0x00002716 gives 00 00 27 16.
     */
    public void my_htonl(byte[]buf,int val){

        buf[0] = (byte)(val >> 24);
        buf[1] = (byte)(val >> 16);
        buf[2] = (byte)(val >> 8);
        buf[3] = (byte)(val >> 0);

    }

    /**
     * 有些手机上的SSID两边会带有双引号，将SDK built-in函数返回的SSID去掉双引号
     */
    public static String getSSIDBySDKVersion(String connectedSSID) {

        // A one-character string consisting of a single quote passes both checks, and substring(1,
        // 0) then throws.
        if (connectedSSID.startsWith("\"") && connectedSSID.endsWith("\"")) {
            connectedSSID = connectedSSID.substring(1, connectedSSID.length() - 1);
        }
        return connectedSSID;
    }

}

/*
 * Runs one discovery round on a background thread and delivers the result on the main thread.
 * sendDiscovery XOR-encodes a Discovery message and sends it to the broadcast or configured
 * address on DISCOVERY_PORT. It then collects replies for up to three seconds, decoding each with
 * the same XOR and keeping only DiscoveryResponse messages. Subclasses get either the reply map or
 * the exception, and only while the fragment is resumed and not being removed.
 */
package com.synoria.smartbp.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.message.BPMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Finds the monitors on the network: sendDiscovery broadcasts a Discovery datagram and hands the
 * replies, keyed by device_sn, to discoveryResponse.
 */
public abstract class UdpFragment extends BaseFragment {
    public static final int DISCOVERY_PORT = 7070;
    private static final int DISCOVERY_TIME_OUT = 3000;

    private Handler handler = new Handler(Looper.getMainLooper());

    protected abstract void discoveryResponse(Map<String, BPMessage.DiscoveryResponse> map);

    protected abstract void DiscoveryException(Exception e);

    public void sendDiscovery() {
        // This is read on the calling thread, so getActivity() must be non-null here. A stored
        // discovery_ip replaces the limited broadcast address.
        final String ip = getActivity().getSharedPreferences("WifiConfig", Context.MODE_PRIVATE)
                .getString("discovery_ip", "255.255.255.255");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, BPMessage.DiscoveryResponse> map = new LinkedHashMap<String, BPMessage.DiscoveryResponse>();
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    byte[] buf = new BPMessage.Discovery().toJson().getBytes();
                    Utils.encryptBufXor(buf);
                    socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(ip), DISCOVERY_PORT));
                    // There is one overall deadline, and each receive gets only the time left. A
                    // reply at 1200 ms leaves an 1800 ms timeout for the next, so the loop never
                    // runs past 3000 ms in total.
                    long end = System.currentTimeMillis() + DISCOVERY_TIME_OUT;
                    byte[] rbuf = new byte[1024];
                    long left;
                    while ((left = end - System.currentTimeMillis()) > 0) {
                        // left is always positive here. This matters because a timeout of 0 would
                        // block without limit.
                        socket.setSoTimeout((int) left);
                        // A reply longer than 1024 bytes is cut to the buffer size.
                        DatagramPacket packet = new DatagramPacket(rbuf, rbuf.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            break;
                        }
                        // Only the received length is copied, so a short reply does not carry
                        // bytes left over from an earlier, longer one.
                        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                        Utils.encryptBufXor(data);
                        try {
                            JSONObject jsonObject = new JSONObject(new String(data));
                            if (BPMessage.DiscoveryResponse.class.getName().equals(BPMessage.responseHash.get(jsonObject.optInt("cmd")))) {
                                BPMessage.DiscoveryResponse response = new BPMessage.DiscoveryResponse();
                                response.toMessage(jsonObject);
                                // A second reply with the same device_sn replaces the first but
                                // keeps the first one's position in the map.
                                map.put(response.getDevice_sn(), response);
                            }
                        } catch (Exception e) {
                            // a datagram that is not a message is skipped
                        }
                    }
                    // This is posted even when no reply arrived, in which case the map is empty.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed() && !isRemoving())
                                discoveryResponse(map);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed() && !isRemoving())
                                DiscoveryException(e);
                        }
                    });
                } finally {
                    if (socket != null)
                        socket.close();
                }
            }
        }).start();
    }
}

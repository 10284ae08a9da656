// Plain stand-in for the Wi-Fi blood-pressure monitor (UDP discovery, TCP messages, SoftAP config socket).
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

import static com.synoria.smartbp.fragment.UdpFragment.DISCOVERY_PORT;

/**
 * Simulates a monitor on the loopback address, answering the app over three sockets. start() opens
 * a UDP discovery socket, a TCP message socket and a TCP config socket, and serves each from
 * daemon threads; stop() closes them, which ends those loops. Discovery and TCP messages are JSON
 * objects with each byte XORed with KEY. Discovery replies carry the device fields and the users
 * bound to slots 1 and 2, which the TCP bind command sets or clears under the instance lock. A
 * start command launches a thread that streams rising pressures and then a final reading; a later
 * start or stop bumps the connection's shared counter, so the older run sends nothing more. The
 * config socket reads one fixed 76-byte packet, keeps its decoded "ssid:password" text for
 * getWifiConfig(), and replies with the command and a zero status.
 */
public class MonitorServer {
    public static final int TCP_PORT = 7071;
    public static final int SOFTAP_PORT = 6800; // WifiSettingFragment's config_tcp_port
    public static final String HOST = "127.0.0.1";
    public static final String DEVICE_SN = "BP-SIM-0001";
    static final int KEY = 0x5A, MASK = 0x8000;
    static final int START = 100, STOP = 101, FINAL_DATA = 102, REAL_DATA = 103, DISCOVERY = 104, BIND_DEVICE = 105;

    private static MonitorServer instance;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Random random = new Random();
    private final int[] uids = new int[3];
    private final String[] names = {"", "", ""};
    private int sequence;
    private volatile String wifiConfig;
    /** While true, a TCP request is read and the connection closed with no reply. */
    public volatile boolean mute;
    private DatagramSocket udp;
    private ServerSocket tcp, softap;

    public static synchronized MonitorServer start() {
        if (instance == null) {
            MonitorServer m = new MonitorServer();
            try {
                InetAddress local = InetAddress.getByName(HOST);
                m.udp = new DatagramSocket(new InetSocketAddress(local, DISCOVERY_PORT));
                m.tcp = new ServerSocket(TCP_PORT, 50, local);
                m.softap = new ServerSocket(SOFTAP_PORT, 50, local);
            } catch (IOException e) {
                m.stop();
                throw new RuntimeException("monitor stand-in: cannot open its ports", e);
            }
            m.udpLoop();
            m.accept(m.tcp, false);
            m.accept(m.softap, true);
            instance = m;
            log("listening on " + HOST + ": udp " + DISCOVERY_PORT + ", tcp " + TCP_PORT + ", softap tcp " + SOFTAP_PORT);
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.sleep(Long.MAX_VALUE);
    }

    public void stop() {
        synchronized (MonitorServer.class) {
            if (instance == this) instance = null;
        }
        for (java.io.Closeable c : new java.io.Closeable[]{udp, tcp, softap}) {
            try {
                if (c != null) c.close();
            } catch (IOException e) {
            }
        }
    }

    /** Sets slot 1 or 2 to uid and name; uid 0 and "" clear it. */
    public synchronized void bind(int slot, int uid, String name) {
        uids[slot] = uid;
        names[slot] = name == null ? "" : name;
    }

    public synchronized int getUid(int slot) {
        return uids[slot];
    }

    /** "ssid:password" of the last SoftAP configuration packet, or null. */
    public String getWifiConfig() {
        return wifiConfig;
    }

    static void log(String s) {
        System.out.println("[monitor] " + s);
    }

    static byte[] xor(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) buf[i] ^= KEY;
        return buf;
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "monitor-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private Map<String, Object> msg(int cmd, Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("start_flag", 0xBB);
        m.put("cmd", cmd);
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private byte[] encode(Map<String, Object> m) throws IOException {
        byte[] b = mapper.writeValueAsBytes(m);
        log("send " + new String(b, "UTF-8"));
        return xor(b, 0, b.length);
    }

    private static int num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private synchronized Map<String, Object> discoveryResponse() {
        return msg(MASK | DISCOVERY, "device_sn", DEVICE_SN, "device_type", "BP", "device_name", "BP Monitor",
                "device_ver", "1.0", "ip", HOST, "tcp_port", TCP_PORT, "udp_port", DISCOVERY_PORT, "did", 1,
                "user_name1", names[1], "user_id1", uids[1], "user_name2", names[2], "user_id2", uids[2]);
    }

    private void udpLoop() {
        daemon(new Runnable() {
            public void run() {
                byte[] buf = new byte[1024];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        xor(buf, 0, p.getLength());
                        Map<?, ?> m = mapper.readValue(new String(buf, 0, p.getLength(), "UTF-8"), Map.class);
                        log("udp " + m);
                        if (m.get("cmd") instanceof Number && ((Number) m.get("cmd")).intValue() == DISCOVERY) {
                            byte[] out = encode(discoveryResponse());
                            udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        if (!udp.isClosed()) log("udp: " + e);
                    }
                }
            }
        });
    }

    private void accept(final ServerSocket server, final boolean isSoftap) {
        daemon(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        daemon(new Runnable() {
                            public void run() {
                                try {
                                    if (isSoftap) softap(s);
                                    else serve(s);
                                } catch (Exception e) {
                                    log("connection: " + e);
                                } finally {
                                    try {
                                        s.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        if (!server.isClosed()) log("accept: " + e);
                    }
                }
            }
        });
    }

    /** WifiSettingFragment's 76 bytes: cmd 10006, wifi cmd 20006, length, then "ssid:password" XORed with 'Z'. */
    private void softap(Socket s) throws IOException {
        byte[] buf = new byte[76];
        new DataInputStream(s.getInputStream()).readFully(buf);
        DataInputStream head = new DataInputStream(new java.io.ByteArrayInputStream(buf));
        int cmd = head.readInt(), wifiCmd = head.readInt(), len = Math.max(0, Math.min(head.readInt(), 64));
        char[] c = new String(buf, 12, len, "UTF-8").toCharArray();
        for (int i = 0; i < c.length; i++) c[i] ^= 'Z';
        wifiConfig = new String(c);
        log("softap cmd " + cmd + "/" + wifiCmd + " config " + wifiConfig);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(cmd); // the app only waits for some reply bytes: the command and status 0
        out.writeInt(0);
        out.flush();
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket s) throws IOException {
        s.setTcpNoDelay(true);
        final OutputStream out = s.getOutputStream();
        final AtomicInteger run = new AtomicInteger();
        InputStream in = new FilterInputStream(s.getInputStream()) {
            public int read() throws IOException {
                int b = super.read();
                return b < 0 ? b : (b ^ KEY);
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) xor(b, off, n);
                return n;
            }
        };
        JsonParser p = mapper.getJsonFactory().createJsonParser(in);
        while (p.nextToken() == JsonToken.START_OBJECT) {
            Map<String, Object> m = mapper.readValue(p, Map.class);
            log("tcp " + m);
            if (mute) return;
            int cmd = num(m, "cmd");
            if (cmd == BIND_DEVICE) {
                int slot = num(m, "user_id");
                if (slot == 1 || slot == 2) {
                    if (num(m, "action") == 1) bind(slot, num(m, "uid"), (String) m.get("user_name"));
                    else if (num(m, "action") == 2) bind(slot, 0, "");
                }
                send(out, msg(MASK | BIND_DEVICE, "user_id", slot));
            } else if (cmd == START) {
                send(out, msg(MASK | START));
                measure(out, num(m, "user"), run, run.incrementAndGet());
            } else if (cmd == STOP) {
                run.incrementAndGet();
                send(out, msg(MASK | STOP));
            }
        }
    }

    private void send(OutputStream out, Map<String, Object> m) throws IOException {
        byte[] b = encode(m);
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }

    /** Pushes a few REAL_DATA pressures ~200 ms apart, then FINAL_DATA, unless a StopMesure comes first. */
    private void measure(final OutputStream out, int user, final AtomicInteger run, final int me) {
        final int slot = user == 1 || user == 2 ? user : 0;
        daemon(new Runnable() {
            public void run() {
                int sys = 105 + random.nextInt(40), dia = 65 + random.nextInt(25), pulse = 58 + random.nextInt(35);
                try {
                    for (int p = 30; p <= sys + 30; p += 40) {
                        Thread.sleep(200);
                        if (run.get() != me) return;
                        send(out, msg(REAL_DATA, "device_sn", DEVICE_SN, "pressure", p));
                    }
                    Thread.sleep(200);
                    Map<String, Object> result;
                    synchronized (MonitorServer.this) {
                        if (run.get() != me) return;
                        result = msg(FINAL_DATA, "account", names[slot], "uid", uids[slot], "did", 1,
                                "identity", DEVICE_SN, "systolic", sys, "diastolic", dia, "pulse", pulse,
                                "arrhythmia", random.nextInt(5) == 0 ? 1 : 0,
                                "rdatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                                "sequence", ++sequence);
                    }
                    send(out, result);
                } catch (Exception e) {
                    log("measure: " + e);
                }
            }
        });
    }
}

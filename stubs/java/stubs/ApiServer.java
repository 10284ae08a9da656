// Stands in for the app's API server (http://api.example/) and its update file server (http://update.example/).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.synoria.smartbp.common.ServiceErrorEnum;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import static com.synoria.smartbp.common.ServiceErrorEnum.*;

public class ApiServer {
    static final int KEY = 0x5A;
    static final String[] FIELDS = {"nickname", "realname", "gender", "birthday", "province", "city", "tall", "weight"};

    private static ApiServer instance;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Random random = new Random();
    private final Map<String, String> sms = new HashMap<>();
    private int current = 1, minimum = 1;
    private String currentMessage = "A new version of SmartBP is available.";
    private String minimumMessage = "This version of SmartBP is no longer supported, please update.";

    private final Map<Integer, ObjectNode> accounts = new HashMap<>();
    private final Set<Integer> active = new HashSet<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Map<Integer, Link>> friends = new HashMap<>();
    private final Map<Integer, Request> requests = new HashMap<>();
    private final TreeMap<Integer, ObjectNode> logs = new TreeMap<>();
    private final TreeMap<Integer, ObjectNode> records = new TreeMap<>();
    private final Map<Integer, JsonNode> pushes = new HashMap<>();
    private int nextId;

    /** One side of a friendship: how I name the friend and whether I let them see my readings. */
    static class Link {
        String markname;
        boolean access = true;
    }

    /** A friend request; state 0 waiting, 1 agreed, 2 rejected. */
    static class Request {
        int from, to, state;
    }

    static class Fail extends RuntimeException {
        final ServiceErrorEnum error;

        Fail(ServiceErrorEnum error) {
            super(error.getMsg());
            this.error = error;
        }
    }

    public static synchronized ApiServer start() {
        if (instance == null) {
            ApiServer s = new ApiServer();
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                server.createContext("/", s::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "api-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                // started from a daemon thread, so its dispatcher thread is a daemon too and ends with the JVM
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException("API stand-in: cannot listen on 127.0.0.1:80", e);
            }
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start();
        if (args.length >= 2) {
            s.setVersions(Integer.parseInt(args[0]), s.currentMessage, Integer.parseInt(args[1]), s.minimumMessage);
        }
        System.out.println("API stand-in listening on 127.0.0.1:80");
        Thread.currentThread().join();
    }

    public synchronized String lastSms(String phone) {
        return sms.get(phone);
    }

    public synchronized void setVersions(int current, String currentMessage, int minimum, String minimumMessage) {
        this.current = current;
        this.currentMessage = currentMessage;
        this.minimum = minimum;
        this.minimumMessage = minimumMessage;
    }

    public synchronized void reset() {
        for (Map<?, ?> m : new Map<?, ?>[]{sms, accounts, codes, tokens, friends, requests, logs, records, pushes}) {
            m.clear();
        }
        active.clear();
    }

    public synchronized void expireTokens() {
        tokens.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type;
        try {
            if (path.equals("/app/smartbp_android.txt")) {
                out = updateFile();
                type = "text/plain; charset=utf-8";
            } else if (path.equals("/knowledge")) {
                out = knowledge(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (path.startsWith("/account/") && ex.getRequestMethod().equals("POST")) {
                byte[] in = ex.getRequestBody().readAllBytes();
                xor(in);
                out = mapper.writeValueAsBytes(api(path.substring("/account/".length()), in));
                xor(out);
                type = "application/octet-stream";
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    static void xor(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            b[i] ^= KEY;
        }
    }

    private synchronized byte[] updateFile() throws IOException {
        ObjectNode r = mapper.createObjectNode();
        ObjectNode cur = r.putObject("currentVersion"), min = r.putObject("minimumVersion");
        cur.put("versionNumber", String.valueOf(current));
        cur.put("message", currentMessage);
        min.put("versionNumber", String.valueOf(minimum));
        min.put("message", minimumMessage);
        return mapper.writeValueAsBytes(r);
    }

    private synchronized String knowledge(String query) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Knowledge</title></head><body>");
        Integer uid = tokens.get(q.get("token"));
        if (uid != null && String.valueOf(uid).equals(q.get("uid"))) {
            int n = 0;
            for (ObjectNode r : records.values()) {
                if (r.path("uid").asInt() == uid) n++;
            }
            sb.append("<p>Hello ").append(html(name(accounts.get(uid)))).append(", you have ").append(n).append(" readings on the server.</p>");
        }
        sb.append("<h1>Blood pressure</h1><p>Blood pressure is given as systolic over diastolic pressure in mmHg."
                + " The higher of the two readings decides the class.</p><table border=\"1\">"
                + "<tr><th>Class</th><th>Systolic</th><th>Diastolic</th></tr>"
                + "<tr><td>Optimal</td><td>&lt;120</td><td>&lt;80</td></tr>"
                + "<tr><td>Normal</td><td>120-129</td><td>80-84</td></tr>"
                + "<tr><td>High normal</td><td>130-139</td><td>85-89</td></tr>"
                + "<tr><td>Grade 1 hypertension</td><td>140-159</td><td>90-99</td></tr>"
                + "<tr><td>Grade 2 hypertension</td><td>160-179</td><td>100-109</td></tr>"
                + "<tr><td>Grade 3 hypertension</td><td>&ge;180</td><td>&ge;110</td></tr></table>"
                + "<p>Measure seated after five minutes of rest, at the same times each day.</p></body></html>");
        return sb.toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private ObjectNode api(String name, byte[] in) {
        ObjectNode r = mapper.createObjectNode();
        ObjectNode error = r.putObject("error");
        ServiceErrorEnum result = SUCESS;
        try {
            JsonNode b;
            try {
                b = mapper.readTree(new String(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new Fail(JSON_ERROR);
            }
            if (b == null || !b.isObject()) throw new Fail(JSON_ERROR);
            synchronized (this) {
                call(name, b, r);
            }
        } catch (Fail f) {
            result = f.error;
        }
        error.put("code", result.getCode());
        error.put("msg", result.getMsg());
        System.out.println("API account/" + name + " -> " + result.getCode());
        return r;
    }

    private void call(String name, JsonNode b, ObjectNode r) {
        JsonNode acc = b.has("account") ? b.get("account") : b;
        int uid;
        switch (name) {
            case "register": {
                String phone = text(acc, "phone"), password = text(acc, "password");
                if (phone == null || phone.isEmpty()) throw new Fail(INVALID_PHONENUMBER);
                if (password == null || password.isEmpty()) throw new Fail(INVALID_PASSWORD);
                if (byPhone(phone) != null) throw new Fail(EXISTED_ACCOUNT);
                ObjectNode a = mapper.createObjectNode();
                a.put("uid", uid = ++nextId);
                a.put("phone", phone);
                a.put("password", password.toLowerCase());
                a.put("atype", acc.path("atype").asInt());
                for (String f : FIELDS) {
                    if (acc.has(f) && !acc.get(f).isNull()) a.put(f, acc.get(f));
                }
                accounts.put(uid, a);
                newCode(phone);
                r.put("uid", uid);
                break;
            }
            case "active/newcode":
                uid = b.path("uid").asInt();
                if (active.contains(uid)) throw new Fail(ACCOUNT_HAS_ACTIVE);
                newCode(account(uid).get("phone").asText());
                r.put("uid", uid);
                break;
            case "active": {
                uid = b.path("uid").asInt();
                ObjectNode a = account(uid);
                if (active.contains(uid)) throw new Fail(ACCOUNT_HAS_ACTIVE);
                if (b.path("activetype").asInt() != 0) throw new Fail(INVALID_ACTIVE_TYPE);
                String phone = a.get("phone").asText();
                if (codes.get(phone) == null || !codes.get(phone).equals(b.path("code").asText().trim())) {
                    throw new Fail(INVALID_ACTIVE_CODE);
                }
                codes.remove(phone);
                active.add(uid);
                log(uid, 0, 4, "Welcome to SmartBP, " + name(a) + "!");
                r.put("token", newToken(uid));
                r.put("account", pub(a));
                break;
            }
            case "login": {
                ObjectNode a = byPhone(text(acc, "phone"));
                String password = text(acc, "password");
                if (a == null || password == null || !password.equalsIgnoreCase(a.get("password").asText())) {
                    throw new Fail(NOT_FOUND_ACCOUNT);
                }
                uid = a.get("uid").asInt();
                r.put("account", pub(a));
                if (!active.contains(uid)) throw new Fail(ACCOUNT_NEED_ACTIVE);
                r.put("token", newToken(uid));
                break;
            }
            case "forget": {
                ObjectNode a = byPhone(text(acc, "phone"));
                if (a == null) throw new Fail(NOT_FOUND_ACCOUNT);
                StringBuilder password = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    password.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
                }
                a.put("password", md5(password.toString()));
                sendSms(a.get("phone").asText(), "Your new password is " + password);
                break;
            }
            case "logout":
                auth(b);
                tokens.remove(b.path("token").asText());
                break;
            case "update": {
                ObjectNode a = account(auth(b));
                for (String f : FIELDS) {
                    if (acc.has(f)) a.put(f, acc.get(f));
                }
                r.put("account", pub(a));
                break;
            }
            case "modifypassword": {
                ObjectNode a = account(auth(b));
                String oldPassword = text(b, "oldpassword"), newPassword = text(b, "newpassword");
                if (oldPassword == null || !oldPassword.equalsIgnoreCase(a.get("password").asText())) throw new Fail(INVALID_PASSWORD);
                if (newPassword == null || newPassword.isEmpty()) throw new Fail(INVALID_PASSWORD);
                a.put("password", newPassword.toLowerCase());
                break;
            }
            case "search": {
                uid = auth(b);
                int other;
                if (b.path("fid").asInt() > 0) {
                    Request q = requests.get(b.path("fid").asInt());
                    if (q == null || (q.from != uid && q.to != uid)) throw new Fail(INVALID_FRIEND_REQUEST);
                    other = q.from == uid ? q.to : q.from;
                } else {
                    ObjectNode a = byPhone(text(b, "phone"));
                    if (a == null || !active.contains(a.get("uid").asInt())) throw new Fail(NOT_FOUND_ACCOUNT);
                    other = a.get("uid").asInt();
                    if (other == uid) throw new Fail(SAME_ACCOUNT);
                }
                r.put("friend", link(uid, other) != null);
                r.put("information", friend(uid, other));
                break;
            }
            case "friend/request": {
                uid = auth(b);
                int other = b.path("acc_id").asInt();
                if (other == uid) throw new Fail(SAME_ACCOUNT);
                ObjectNode a = account(other);
                if (!active.contains(other)) throw new Fail(NOT_FOUND_ACCOUNT);
                if (link(uid, other) != null) throw new Fail(IS_FRIEND_RELATIONSHIP);
                Request q = new Request();
                q.from = uid;
                q.to = other;
                int fid = ++nextId;
                requests.put(fid, q);
                log(uid, fid, 1, "You asked " + name(a) + " to be your friend.");
                log(other, fid, 2, name(accounts.get(uid)) + " asks to be your friend.");
                break;
            }
            case "friend/response": {
                uid = auth(b);
                int reply = b.path("reply").asInt(), fid = b.path("fid").asInt();
                if (reply != 1 && reply != 2) throw new Fail(INVALID_REPLY);
                Request q = requests.get(fid);
                if (q == null || q.to != uid || q.state != 0) throw new Fail(INVALID_FRIEND_REQUEST);
                q.state = reply;
                if (reply == 1 && link(q.from, q.to) == null) {
                    friends.computeIfAbsent(q.from, k -> new HashMap<>()).put(q.to, new Link());
                    friends.computeIfAbsent(q.to, k -> new HashMap<>()).put(q.from, new Link());
                }
                log(q.from, fid, 3, name(accounts.get(uid)) + (reply == 1 ? " accepted" : " declined") + " your friend request.");
                break;
            }
            case "friend/list": {
                uid = auth(b);
                ArrayNode list = r.putArray("list");
                for (int other : friends.getOrDefault(uid, new HashMap<>()).keySet()) {
                    list.add(friend(uid, other));
                }
                break;
            }
            case "friend/update": {
                uid = auth(b);
                int other = b.path("acc_id").asInt();
                Link l = link(uid, other);
                r.put("friend", l != null);
                if (l != null) {
                    l.markname = text(b, "markname");
                    l.access = b.path("access").asBoolean();
                    r.put("information", friend(uid, other));
                }
                break;
            }
            case "friend/delete": {
                uid = auth(b);
                int other = b.path("acc_id").asInt();
                friends.getOrDefault(uid, new HashMap<>()).remove(other);
                friends.getOrDefault(other, new HashMap<>()).remove(uid);
                break;
            }
            case "notice":
                uid = auth(b);
                page(logs, uid, b, r.putArray("list"));
                break;
            case "notice/delete": {
                uid = auth(b);
                int lid = b.path("lid").asInt();
                ObjectNode l = logs.get(lid);
                if (l != null && l.get("uid").asInt() != uid) throw new Fail(UNAUTHORIZATION);
                logs.remove(lid);
                r.put("lid", lid);
                break;
            }
            case "record/upload": {
                uid = auth(b);
                if (!b.path("record").isObject()) throw new Fail(JSON_ERROR);
                ObjectNode record = mapper.createObjectNode();
                record.putAll((ObjectNode) b.get("record"));
                try {
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    f.setLenient(false);
                    f.parse(record.path("rdatetime").asText());
                } catch (ParseException e) {
                    throw new Fail(INVALID_DATETIME);
                }
                record.put("rid", ++nextId);
                record.put("uid", uid);
                records.put(nextId, record);
                r.put("uid", uid);
                r.put("record", record);
                break;
            }
            case "record/list": {
                uid = auth(b);
                int other = b.path("acc_id").asInt() > 0 ? b.path("acc_id").asInt() : uid;
                if (other != uid && (link(other, uid) == null || !link(other, uid).access)) throw new Fail(NO_ACCESS_HEATHY_DATA);
                r.put("uid", uid);
                r.put("acc_id", other);
                page(records, other, b, r.putArray("records"));
                break;
            }
            case "record/delete": {
                uid = auth(b);
                ObjectNode record = records.get(b.path("rid").asInt());
                if (record != null && record.path("uid").asInt() != uid) throw new Fail(UNAUTHORIZATION);
                records.remove(b.path("rid").asInt());
                break;
            }
            case "device/register": {
                uid = auth(b);
                if (text(b, "platformtoken") == null || text(b, "platformtoken").isEmpty()) throw new Fail(INVALID_PLATFORM_TOKEN);
                ObjectNode push = mapper.createObjectNode();
                push.putAll((ObjectNode) b);
                push.remove("token");
                pushes.put(uid, push);
                break;
            }
            case "device/unregister":
                pushes.remove(auth(b));
                break;
            default:
                throw new Fail(UNSUPPORT_ENDPOINT);
        }
    }

    /** The uid the request speaks for (top level, or inside its account); its token must belong to it. */
    private int auth(JsonNode b) {
        int uid = b.has("uid") ? b.path("uid").asInt() : b.path("account").path("uid").asInt();
        Integer owner = tokens.get(b.path("token").asText());
        if (owner == null || owner != uid) throw new Fail(TOKEN_EXPIRED);
        return uid;
    }

    private ObjectNode account(int uid) {
        ObjectNode a = accounts.get(uid);
        if (a == null) throw new Fail(NOT_FOUND_ACCOUNT);
        return a;
    }

    private ObjectNode byPhone(String phone) {
        for (ObjectNode a : accounts.values()) {
            if (a.get("phone").asText().equals(phone)) return a;
        }
        return null;
    }

    private Link link(int from, int to) {
        return friends.getOrDefault(from, new HashMap<>()).get(to);
    }

    /** The account without its password. */
    private ObjectNode pub(ObjectNode a) {
        ObjectNode p = mapper.createObjectNode();
        p.putAll(a);
        p.remove("password");
        return p;
    }

    /** Friend JSON of other as seen by uid. */
    private ObjectNode friend(int uid, int other) {
        ObjectNode f = pub(account(other));
        f.put("uid", uid);
        f.put("acc_id", other);
        Link mine = link(uid, other), theirs = link(other, uid);
        if (mine != null && mine.markname != null) f.put("markname", mine.markname);
        f.put("access", mine != null && mine.access);
        f.put("acc_access", theirs != null && theirs.access);
        return f;
    }

    static String name(ObjectNode a) {
        for (String k : new String[]{"nickname", "realname", "phone"}) {
            String s = text(a, k);
            if (s != null && !s.isEmpty()) return s;
        }
        return "";
    }

    static String text(JsonNode b, String key) {
        JsonNode n = b.path(key);
        return n.isValueNode() && !n.isNull() ? n.asText() : null;
    }

    /** Items of owner, newest first: director true above index, false below it (index <= 0: no bound); at most count. */
    private static void page(TreeMap<Integer, ObjectNode> items, int owner, JsonNode b, ArrayNode out) {
        boolean director = b.path("director").asBoolean();
        int index = b.path("index").asInt(), count = b.path("count").asInt();
        for (Map.Entry<Integer, ObjectNode> e : items.descendingMap().entrySet()) {
            if (count > 0 && out.size() >= count) break;
            if (e.getValue().path("uid").asInt() != owner) continue;
            if (index > 0 && (director ? e.getKey() <= index : e.getKey() >= index)) continue;
            out.add(e.getValue());
        }
    }

    private void log(int uid, int fid, int ltype, String content) {
        ObjectNode l = mapper.createObjectNode();
        l.put("lid", ++nextId);
        l.put("uid", uid);
        l.put("fid", fid);
        l.put("content", content);
        l.put("ltype", ltype);
        l.put("ltime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        logs.put(nextId, l);
    }

    private String newToken(int uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, uid);
        return token;
    }

    private void newCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        sendSms(phone, "Your code is " + code);
    }

    private void sendSms(String phone, String text) {
        // Nothing is sent to the phone: the text is only kept for lastSms and printed, unlike a
        // real SMS service, so codes and new passwords are read from here.
        sms.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

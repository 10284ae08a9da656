/*
 * Defines the JSON messages exchanged with a blood pressure device. Outgoing commands implement
 * ToJson and serialise their getters with Jackson in a fixed key order. Incoming messages
 * implement ToMessage and fill their fields from an org.json JSONObject through the Utils opt
 * helpers, which supply defaults for missing keys. A reply to a command carries the command code
 * ORed with RESPONSE_MASK, while measurement results and live pressure use the bare code.
 * responseHash maps each expected incoming cmd value to the fully qualified class name of the type
 * that parses it.
 */
package com.synoria.smartbp.message;

import com.synoria.smartbp.common.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class BPMessage {
    /**
     * User slot numbers; BindDevice declares its own copies with the same values.
     */
    public static final int USER1 = 1;
    public static final int USER2 = 2;
    /**
     * Command codes placed in each message's cmd field.
     */
    public static final int START = 100;
    public static final int STOP = 101;
    public static final int FINAL_DATA = 102;
    public static final int REAL_DATA = 103;
    public static final int DISCOVERY = 104;
    public static final int BIND_DEVICE = 105;
    public static final int DEVICE_REGISTER = 106;
    /**
     * Bit 15 marks a reply: the reply to START is 0x8000 | 100 = 32868.
     */
    public static final int RESPONSE_MASK = 0x8000;
    /**
     * The 0xBB that every message class puts in start_flag.
     */
    public static final int start_flag = 187;
    /**
     * Both are zero, which is also the default for a missing int key, so a field that parses to 0
     * cannot be told apart from a missing one.
     */
    public static final int INVALID = 0;
    public static final int FAILED = 0;

    public interface ToJson {
        String toJson();
    }

    /**
     * Public, mutable and static, so any caller can change it. DEVICE_REGISTER has no entry, and
     * HashMap.get returns null for any code that is not mapped.
     */
    public static Map<Integer, String> responseHash = new HashMap<Integer, String>();

    static {
        // Keys for START and STOP replies include the mask, while FINAL_DATA and REAL_DATA are
        // keyed by their bare codes.
        responseHash.put(RESPONSE_MASK | START, StartMesureResponse.class.getName());
        responseHash.put(RESPONSE_MASK | STOP, StopMesureResponse.class.getName());
        responseHash.put(FINAL_DATA, MeasureResultResponse.class.getName());
        responseHash.put(REAL_DATA, RealPresureResponse.class.getName());
        responseHash.put(RESPONSE_MASK | DISCOVERY, DiscoveryResponse.class.getName());
        responseHash.put(RESPONSE_MASK | BIND_DEVICE, BindResponse.class.getName());
    }

    /**
     * Implementors report the start flag and cmd, and load their own fields from the parsed object
     * in toMessage.
     */
    public interface ToMessage {
        int getStart_flag();
        int getCmd();
        void toMessage(JSONObject jsonObject);
    }

    /**
     * Jackson writes the keys from the getters in this order, so a Discovery serialises as
     * {"start_flag":187,"cmd":104}.
     */
    @JsonPropertyOrder({"start_flag", "cmd"})
    static final public class Discovery implements ToJson {
        private int start_flag = BPMessage.start_flag;
        private int cmd = DISCOVERY;

        public int getCmd() {
            return cmd;
        }

        public int getStart_flag() {
            return start_flag;
        }

        public Discovery() {

        }

        @Override
        public String toJson() {
            // Builds a new ObjectMapper on each call; on an IOException the stack trace is printed
            // and null is returned, so callers must handle a null string.
            ObjectMapper mapper = new ObjectMapper();
            String json = null;
            try {
                json = mapper.writeValueAsString(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Field defaults hold the expected flag and reply code, but toMessage overwrites every field
     * with values taken from the parsed object.
     */
    static final public class DiscoveryResponse implements ToMessage {
        int start_flag = BPMessage.start_flag;
        int cmd = RESPONSE_MASK | DISCOVERY;
        String device_sn;
        String device_type;
        String device_name;
        String device_ver;
        String ip;
        int tcp_port;
        int udp_port;
        int did;
        String user_name1;
        int user_id1;
        String user_name2;
        int user_id2;

        @Override
        public int getStart_flag() {
            return start_flag;
        }

        @Override
        public int getCmd() {
            return cmd;
        }

        public String getDevice_sn() {
            return device_sn;
        }

        public String getDevice_type() {
            return device_type;
        }

        public String getDevice_name() {
            return device_name;
        }

        public String getDevice_ver() {
            return device_ver;
        }

        public String getIp() {
            return ip;
        }

        public int getTcp_port() {
            return tcp_port;
        }

        public int getUdp_port() {
            return udp_port;
        }

        public int getDid() {
            return did;
        }

        public String getUser_name1() {
            return user_name1;
        }

        public int getUser_id1() {
            return user_id1;
        }

        public String getUser_name2() {
            return user_name2;
        }

        public int getUser_id2() {
            return user_id2;
        }

        /**
         * The two user ids are the only fields that can be changed outside toMessage.
         */
        public void setUser_id1(int user_id1) {
            this.user_id1 = user_id1;
        }

        public void setUser_id2(int user_id2) {
            this.user_id2 = user_id2;
        }

        public DiscoveryResponse() {

        }


        @Override
        public void toMessage(JSONObject jsonObject) {
            // Uses JSONObject.optInt directly, so a missing start_flag or cmd becomes 0 rather
            // than keeping the defaults above.
            start_flag = jsonObject.optInt("start_flag");
            cmd = jsonObject.optInt("cmd");
            this.device_sn = Utils.optString(jsonObject, "device_sn", null);
            device_type = Utils.optString(jsonObject, "device_type", null);
            device_name = Utils.optString(jsonObject, "device_name", null);
            device_ver = Utils.optString(jsonObject, "device_ver", null);
            ip = Utils.optString(jsonObject, "ip", null);
            tcp_port = Utils.optInt(jsonObject, "tcp_port", INVALID);
            udp_port = Utils.optInt(jsonObject, "udp_port", INVALID);
            did = Utils.optInt(jsonObject, "did", INVALID);
            user_name1 = Utils.optString(jsonObject, "user_name1", null);
            user_id1 = Utils.optInt(jsonObject, "user_id1", INVALID);
            user_name2 = Utils.optString(jsonObject, "user_name2", null);
            user_id2 = Utils.optInt(jsonObject, "user_id2", INVALID);
        }


    }

    /**
     * Serialises six keys in this order; action takes BIND_ACTION (1) or UNBIND_ACTION (2), and
     * user_id takes a slot number.
     */
    @JsonPropertyOrder({"start_flag", "cmd", "user_name", "uid", "action", "user_id"})
    static final public class BindDevice implements ToJson {
        public static final int BIND_ACTION = 1;
        public static final int UNBIND_ACTION = 2;
        // These shadow the outer USER1 and USER2 with the same values.
        public static final int USER1 = 1;
        public static final int USER2 = 2;
        int start_flag = BPMessage.start_flag;
        int cmd = BIND_DEVICE;
        String user_name;
        int uid;
        int action;
        int user_id;

        public int getStart_flag() {
            return start_flag;
        }

        public int getCmd() {
            return cmd;
        }
        public void setUser_name(String user_name){
            this.user_name=user_name;
        }

        public void setUid(int uid){
            this.uid=uid;
        }

        public void setAction(int action){
            this.action=action;
        }

        public void setUser_id(int user_id){
            this.user_id=user_id;
        }

        public String getUser_name() {
            return user_name;
        }

        public int getUid() {
            return uid;
        }

        public int getAction() {
            return action;
        }

        public int getUser_id() {
            return user_id;
        }

        public BindDevice() {

        }

        @Override
        public String toJson() {
            ObjectMapper objectMapper = new ObjectMapper();
            String json = null;
            try {
                json = objectMapper.writeValueAsString(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * toMessage reads only user_id, so start_flag and cmd always keep their defaults, here 0x8000
     * | 105 = 32873.
     */
    static final public class BindResponse implements ToMessage {
        int start_flag = BPMessage.start_flag;
        int cmd = BIND_DEVICE | RESPONSE_MASK;
        int user_id;

        public int getUser_id() {
            return user_id;
        }

        public BindResponse() {

        }


        @Override
        public int getStart_flag() {
            return start_flag;
        }

        @Override
        public int getCmd() {
            return cmd;
        }

        @Override
        public void toMessage(JSONObject jsonObject) {
            user_id = Utils.optInt(jsonObject, "user_id", INVALID);
        }
    }

    /**
     * Unlike the other command classes this one is not final; it serialises only the flag, the
     * command and the user slot.
     */
    @JsonPropertyOrder({"start_flag", "cmd", "user"})
    static public class StartMeasure implements ToJson {

        int start_flag = BPMessage.start_flag;
        int cmd = START;
        int user;

        public int getStart_flag() {
            return start_flag;
        }

        public int getCmd() {
            return cmd;
        }

        public int getUser() {
            return user;
        }

        public void setUser(int user) {
            this.user = user;
        }

        public StartMeasure() {

        }

        @Override
        public String toJson() {
            ObjectMapper mapper = new ObjectMapper();
            String json = null;
            try {
                json = mapper.writeValueAsString(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    static public class StartMesureResponse implements ToMessage {
        int start_flag = BPMessage.start_flag;
        int cmd = START | RESPONSE_MASK;

        /**
         * The reply carries no fields that are read, so an instance only reports its preset flag
         * and the reply code for START.
         */
        @Override
        public void toMessage(JSONObject jsonObject) {

        }

        @Override
        public int getStart_flag() {
            return start_flag;
        }

        @Override
        public int getCmd() {
            return cmd;
        }

    }

    @JsonPropertyOrder({"start_flag", "cmd", "user"})
    static public final class StopMesure implements ToJson {

        int start_flag = BPMessage.start_flag;
        int cmd = STOP;
        int user;

        public int getStart_flag() {
            return start_flag;
        }

        public int getCmd() {
            return cmd;
        }

        public int getUser() {
            return user;
        }

        public void setUser(int user) {
            this.user = user;
        }

        public StopMesure() {

        }

        @Override
        public String toJson() {
            ObjectMapper objectMapper = new ObjectMapper();
            String json = null;
            try {
                json = objectMapper.writeValueAsString(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    static public class StopMesureResponse implements ToMessage {
        int start_flag = BPMessage.start_flag;
        int cmd = STOP | RESPONSE_MASK;

        /**
         * Like the START reply, nothing is parsed, and the preset flag and STOP reply code are
         * what it reports.
         */
        @Override
        public void toMessage(JSONObject jsonObject) {

        }

        @Override
        public int getStart_flag() {
            return start_flag;
        }

        @Override
        public int getCmd() {
            return cmd;
        }

    }

    /**
     * Has no field defaults, so the flag and cmd are 0 until toMessage runs. device_sn defaults to
     * an empty string instead of null, unlike the other response classes.
     */
    static public final class RealPresureResponse implements ToMessage {
        private int start_flag;
        private int cmd;
        private String device_sn;
        private int pressure;

        public String getDevice_sn() {
            return device_sn;
        }

        public int getPressure() {
            return pressure;
        }

        public RealPresureResponse() {

        }


        @Override
        public void toMessage(JSONObject jsonObject) {
            this.start_flag = Utils.optInt(jsonObject, "start_flag", INVALID);
            this.cmd = Utils.optInt(jsonObject, "cmd", INVALID);
            device_sn = Utils.optString(jsonObject, "device_sn", "");
            pressure = Utils.optInt(jsonObject, "pressure", INVALID);
        }

        @Override
        public int getStart_flag() {
            return start_flag;
        }

        @Override
        public int getCmd() {
            return cmd;
        }

    }

    /**
     * Every field comes from the parsed object: missing ints become 0 and missing strings become
     * null. Unlike the replies, cmd is not preset with the mask.
     */
    static public final class MeasureResultResponse implements ToMessage {
        int start_flag;
        int cmd;
        String account;
        int uid;
        int did;
        String identity;
        int systolic;
        int diastolic;
        int pulse;
        int arrhythmia;
        String rdatetime;
        int sequence;

        public int getStart_flag() {
            return start_flag;
        }

        public int getCmd() {
            return cmd;
        }

        public String getAccount() {
            return account;
        }

        public int getUid() {
            return uid;
        }

        public int getDid() {
            return did;
        }

        public String getIdentity() {
            return identity;
        }

        public int getSystolic() {
            return systolic;
        }

        public int getDiastolic() {
            return diastolic;
        }

        public int getPulse() {
            return pulse;
        }

        public int getArrhythmia() {
            return arrhythmia;
        }

        public String getRdatetime() {
            return rdatetime;
        }

        public int getSequence() {
            return sequence;
        }

        public MeasureResultResponse() {

        }


        @Override
        public void toMessage(JSONObject jsonObject) {
            start_flag = Utils.optInt(jsonObject, "start_flag", INVALID);
            cmd = Utils.optInt(jsonObject, "cmd", INVALID);
            account = Utils.optString(jsonObject, "account", null);
            uid = Utils.optInt(jsonObject, "uid", INVALID);
            did = Utils.optInt(jsonObject, "did", INVALID);
            identity = Utils.optString(jsonObject, "identity", null);
            systolic = Utils.optInt(jsonObject, "systolic", INVALID);
            diastolic = Utils.optInt(jsonObject, "diastolic", INVALID);
            pulse = Utils.optInt(jsonObject, "pulse", INVALID);
            arrhythmia = Utils.optInt(jsonObject, "arrhythmia", INVALID);
            rdatetime = Utils.optString(jsonObject, "rdatetime", null);
            sequence = Utils.optInt(jsonObject, "sequence", INVALID);
        }
    }

}

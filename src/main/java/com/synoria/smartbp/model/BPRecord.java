/*
 * Blood-pressure reading with two roles. Static helpers grade a systolic/diastolic pair into
 * MeasureCheckerResult and map the grade to a colour and a string resource through arrays indexed
 * by the grade's code. Instances hold one reading and convert it to ContentValues and to and from
 * JSON, using the column names as keys.
 */
package com.synoria.smartbp.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.synoria.smartbp.R;
import com.synoria.smartbp.common.IJson;
import com.synoria.smartbp.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the record table at BPRECORD, carried as JSON to and from the server.
 */
public class BPRecord implements IJson, BaseColumns {

    public static final Uri BPRECORD = Uri.parse("content://com.synoria.smartbp/record");

    public static final String RID = "rid";
    public static final String UID = "uid";
    public static final String DID = "did";
    public static final String IDENTITY = "identity";
    public static final String SYSTOLIC = "systolic";
    public static final String DIASTOLIC = "diastolic";
    public static final String PULSE = "pulse";
    public static final String ARRHYTHMIA = "arrhythmia";
    public static final String SEQUENCE = "sequence";
    public static final String RDATETIME = "rdatetime";
    public static final String[] Columns = {_ID, RID, UID, DID, IDENTITY, SYSTOLIC, DIASTOLIC,
            PULSE, ARRHYTHMIA, SEQUENCE, RDATETIME};

    /**
     * Adult grading; the higher class of the two readings decides. The code indexes six counters.
     */
    public enum MeasureCheckerResult {
        /**
         * Each code equals the constant's ordinal, and valueOfCode and the two arrays below rely
         * on that. Reordering or adding constants means updating all of them.
         */
        OPTIMAL(0), NORMAL(1), HIGH_NORMAL(2), GRADE_1(3), GRADE_2(4), GRADE_3(5);

        private final int code;

        MeasureCheckerResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static MeasureCheckerResult valueOfCode(int code) {
            // A code outside 0..5 throws ArrayIndexOutOfBoundsException.
            return values()[code];
        }
    }

    /**
     * Indexed by MeasureCheckerResult code, so the entries must stay in enum order and there must
     * be six of them.
     */
    private static final int[] RESULT_COLORS = {0xFF4FC3F7, 0xFF81C784, 0xFFFFF176, 0xFFFFB74D,
            0xFFFF8A65, 0xFFEF5350};

    private static final int[] RESULT_STRINGS = {R.string.bp_optimal, R.string.bp_normal,
            R.string.bp_high_normal, R.string.bp_grade1, R.string.bp_grade2, R.string.bp_grade3};

    public static MeasureCheckerResult checkResult(int systolic, int diastolic) {
        // Each step needs both readings below its limits, so failing either one moves on to the
        // next step. For 135/78, 135 fails the first two steps and the third passes, giving
        // HIGH_NORMAL. For 125/95, the diastolic fails until the fourth step, giving GRADE_1.
        if (systolic < 120 && diastolic < 80) {
            return MeasureCheckerResult.OPTIMAL;
        } else if (systolic < 130 && diastolic < 85) {
            return MeasureCheckerResult.NORMAL;
        } else if (systolic < 140 && diastolic < 90) {
            return MeasureCheckerResult.HIGH_NORMAL;
        } else if (systolic < 160 && diastolic < 100) {
            return MeasureCheckerResult.GRADE_1;
        } else if (systolic < 180 && diastolic < 110) {
            return MeasureCheckerResult.GRADE_2;
        }
        // Reached when systolic is 180 or more or diastolic is 110 or more.
        return MeasureCheckerResult.GRADE_3;
    }

    public static int getRecordDataColor(MeasureCheckerResult result) {
        return RESULT_COLORS[result.getCode()];
    }

    public static String getResultString(Context context, MeasureCheckerResult result) {
        return context.getString(RESULT_STRINGS[result.getCode()]);
    }

    private int rid;
    private int uid;
    private int did;
    private String identity;
    private int systolic;
    private int diastolic;
    private int pulse;
    private int arrhythmia;
    private int sequence;
    private String rdatetime;

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public int getArrhythmia() {
        return arrhythmia;
    }

    public void setArrhythmia(int arrhythmia) {
        this.arrhythmia = arrhythmia;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getRdatetime() {
        return rdatetime;
    }

    public void setRdatetime(String rdatetime) {
        this.rdatetime = rdatetime;
    }

    /**
     * _ID is left out, so these values carry no row id. A null identity or rdatetime is put as a
     * null value.
     */
    public ContentValues getContenValues() {
        ContentValues values = new ContentValues();
        values.put(RID, rid);
        values.put(UID, uid);
        values.put(DID, did);
        values.put(IDENTITY, identity);
        values.put(SYSTOLIC, systolic);
        values.put(DIASTOLIC, diastolic);
        values.put(PULSE, pulse);
        values.put(ARRHYTHMIA, arrhythmia);
        values.put(SEQUENCE, sequence);
        values.put(RDATETIME, rdatetime);
        return values;
    }

    @Override
    public String toJson() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(RID, rid);
        json.put(UID, uid);
        json.put(DID, did);
        // putOpt drops the key when identity is null, and the same holds for rdatetime below. The
        // numeric fields are always written, as 0 when unset.
        json.putOpt(IDENTITY, identity);
        json.put(SYSTOLIC, systolic);
        json.put(DIASTOLIC, diastolic);
        json.put(PULSE, pulse);
        json.put(ARRHYTHMIA, arrhythmia);
        json.put(SEQUENCE, sequence);
        json.putOpt(RDATETIME, rdatetime);
        return json;
    }

    @Override
    public BPRecord jsonFromString(String json) throws JSONException {
        // Text that is not a JSON object throws JSONException before any field changes.
        return jsonFromJsonObject(new JSONObject(json));
    }

    @Override
    public BPRecord jsonFromJsonObject(JSONObject json) {
        rid = Utils.optInt(json, RID, 0);
        uid = Utils.optInt(json, UID, 0);
        did = Utils.optInt(json, DID, 0);
        identity = Utils.optString(json, IDENTITY, null);
        systolic = Utils.optInt(json, SYSTOLIC, 0);
        diastolic = Utils.optInt(json, DIASTOLIC, 0);
        pulse = Utils.optInt(json, PULSE, 0);
        arrhythmia = Utils.optInt(json, ARRHYTHMIA, 0);
        sequence = Utils.optInt(json, SEQUENCE, 0);
        rdatetime = Utils.optString(json, RDATETIME, null);
        return this;
    }
}

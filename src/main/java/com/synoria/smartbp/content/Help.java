/*
 * Plain data holder for one help-table row, addressed through the HELP content URI. The fields map
 * to the listed columns, with min and max stored as min_row and max_row.
 */
package com.synoria.smartbp.content;

import android.net.Uri;

/**
 * One row of the help table: the paging bounds and last sync time of a uid for one type
 * (1 messages, 2 records, 3 friend list).
 */
public class Help {

    public static final Uri HELP = Uri.parse("content://com.synoria.smartbp/help");

    /**
     * This is the projection order, so cursor index 0 is _id and index 5 is max_row.
     */
    public static final String[] Columns = {"_id", "uid", "type", "timespan", "min_row", "max_row"};

    // A new Help has no _id (null inserts a new row) and a min above every id, so the first page lowers it.
    private Long id;
    private int uid;
    private int type;
    private long timespan;
    private int min = Integer.MAX_VALUE;
    private int max;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimespan() {
        return timespan;
    }

    public void setTimespan(long timespan) {
        this.timespan = timespan;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}

/*
 * Lets layouts inflate the pull-to-refresh list through the two-argument constructor that XML
 * inflation calls.
 */
package com.synoria.smartbp.widget;

import android.content.Context;
import android.util.AttributeSet;

import eu.erikw.PullToRefreshListView;

public class MyListView extends PullToRefreshListView {

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

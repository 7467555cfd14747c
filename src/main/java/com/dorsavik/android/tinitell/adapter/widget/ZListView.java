/*
 * ListView subclass that only passes its constructor arguments to ListView.
 */
package com.dorsavik.android.tinitell.adapter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The device list; its rows are ZSwipeItem views.
 */
public class ZListView extends ListView {

	public ZListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Adapter base for swipeable list rows. getView builds a row only when no recycled view is
 * offered, and binds data every time.
 */
package com.dorsavik.android.tinitell.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for rows that hold a ZSwipeItem. A new row is made by generateView and set up once by
 * initialize; fillValues binds it to a position every time it is shown.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    /**
     * @return the id of the ZSwipeItem inside the row at this position
     */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public void initialize(View convertView, int position) {
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
            initialize(v, position);
        }
        fillValues(position, v);
        return v;
    }
}

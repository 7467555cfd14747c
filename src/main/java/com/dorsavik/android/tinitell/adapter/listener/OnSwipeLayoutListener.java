package com.dorsavik.android.tinitell.adapter.listener;

import com.dorsavik.android.tinitell.adapter.widget.ZSwipeItem;

/**
 * Listener to listen ZSwipeItem have been initialized yet and listener can do something to it.
 */
public interface OnSwipeLayoutListener {
    /**
     * Layout has created. You can get list of child and do something.
     *
     * @param layout
     */
    public void onLayout(ZSwipeItem layout);
}

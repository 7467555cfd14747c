/*
 * Provides empty SwipeListener methods for subclasses to override selectively.
 */
package com.dorsavik.android.tinitell.adapter.listener;

import com.dorsavik.android.tinitell.adapter.widget.ZSwipeItem;

/**
 * A SwipeListener that does nothing, so callers override only the events they need.
 */
public class SimpleSwipeListener implements SwipeListener {

    @Override
    public void onStartOpen(ZSwipeItem layout) {
    }

    @Override
    public void onOpen(ZSwipeItem layout) {
    }

    /**
     * ZSwipeItem passes the surface's new left as leftOffset and always 0 as topOffset.
     */
    @Override
    public void onUpdate(ZSwipeItem layout, int leftOffset, int topOffset) {
    }

    @Override
    public void onStartClose(ZSwipeItem layout) {
    }

    @Override
    public void onClose(ZSwipeItem layout) {
    }

    @Override
    public void onHandRelease(ZSwipeItem layout, float xvel, float yvel) {
    }
}

package com.dorsavik.android.tinitell.adapter.listener;

import com.dorsavik.android.tinitell.adapter.widget.ZSwipeItem;

/**
 * Listener to listen the events of layout
 */
public interface SwipeListener {

    /**
     * Indicate layout have recently started to open.
     * @param layout
     */
    void onStartOpen(ZSwipeItem layout);

    /**
     * Indicate layout have just been opened.
     * @param layout
     */
    void onOpen(ZSwipeItem layout);

    /**
     * Indicate the position of the layout has been updated.
     *
     * @param layout
     * @param left - surfaceX
     * @param top - surfaceY
     */
    void onUpdate(ZSwipeItem layout, int left, int top); //top presents Y of surface, and left presents X of surface.

    /**
     * Indicate layout have recently started to close.
     * @param layout
     */
    void onStartClose(ZSwipeItem layout);

    /**
     * Indicate layout have just completely closed.
     * @param layout
     */
    void onClose(ZSwipeItem layout);

    /**
     * When user's hand released the layout. Velocities of vertical and horizontal direction are provided.<br>
     * <br>
     * velocityX is positive --> released at right direction<br>
     * velocityX is negative -->released at left direction<br>
     * velocityY is positive --> released at bottom direction<br>
     * velocityY is negative --> released at top direction<br>
     *
     * @param layout
     * @param xvel   velocity at X
     * @param yvel   velocity at Y
     */
    void onHandRelease(ZSwipeItem layout, float xvel, float yvel);
}

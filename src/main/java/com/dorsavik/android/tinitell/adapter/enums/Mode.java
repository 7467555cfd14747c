package com.dorsavik.android.tinitell.adapter.enums;

/**
 * Enumeration which defines how swipe layouts in a list or other container behave.
 * <p/>
 * <h3>Mode.Single</h3> only one layout is kept open at a time.
 * <p/>
 * <h3>Mode.Multiple</h3> result in every layout will behave independent you could open as many as
 * you want open layout at an instance.
 */
public enum Mode {
    /**
     * Ordinals follow declaration order, so Single is 0 and Multiple is 1.
     */
    Single,
    Multiple
}

package com.dorsavik.android.tinitell.adapter.enums;

/**
 * Enumeration which define how bottom view will show with {@link com.dorsavik.android.tinitell.adapter.widget.ZSwipeItem}.
 * <p/>
 * ShowMode.LayDown - make bottom view lay down
 * <p/>
 * ShowMode.PullOut - bottom view will pull out like there is spring
 */
public enum ShowMode {
    /**
     * Ordinals follow declaration order: LayDown is 0, PullOut is 1.
     */
    LayDown,
    PullOut
}

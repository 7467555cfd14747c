package com.dorsavik.android.tinitell.adapter.enums;

/**
 * Enumeration for what edge is - Left,Right,Top,Bottom
 *
 */
public enum DragEdge {
	/**
	 * Ordinals follow declaration order: Left 0, Right 1, Top 2, Bottom 3.
	 */
	Left, Right, Top, Bottom
}

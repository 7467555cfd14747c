/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): a support
 * FragmentActivity with a sliding menu behind its content.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Creates one SlidingMenu on first use and adds it over the content, full-size; setting the menu
 * layout and toggling both go through that instance.
 */
public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu mSlidingMenu;

	/** The menu is part of the window from the start, so fragments can be put into it at once. */
	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
			addContentView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	/**
	 * The platform sends a layout's &lt;fragment&gt; tags to its own fragments; the support library
	 * of this build reads them only in the three-argument form.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			return onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}
}

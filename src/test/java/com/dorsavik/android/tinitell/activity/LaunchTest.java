/*
 * Checks the launch path. The application records a start of BleProfileService before any activity
 * exists. The first splash shows one view and hands over to MainActivity, finishing itself, after
 * 900 to 1100 ms of looper time. A second splash built later in the same test shows no content and
 * hands over at once.
 */
package com.dorsavik.android.tinitell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.dorsavik.android.tinitell.service.BleProfileService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstStartShowsTheSplashThenTheMainScreenLaterStartsGoStraightOn() {
        // the app starts its Bluetooth service as it starts
        assertEquals(BleProfileService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        StartFlashActivity first = Robolectric.buildActivity(StartFlashActivity.class).setup().get();
        ViewGroup content = first.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // At 900 ms nothing has started. The next 200 ms must start MainActivity, which places the
        // hand-off between 900 and 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(first).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Built after the first splash with no reset in between; a plain idle, with no time
        // advanced, is enough for its hand-off.
        StartFlashActivity later = Robolectric.buildActivity(StartFlashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) later.findViewById(android.R.id.content)).getChildCount());
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}

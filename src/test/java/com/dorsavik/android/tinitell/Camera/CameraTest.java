/*
 * Checks the camera screen opened from the main screen while a tag is connected. While the screen
 * is open, a battery notification with value 0x80 and a shutter click each add a picture, and the
 * alarm flag stays off. After the screen is destroyed, the same notification sets the alarm flag
 * and adds no picture. A second case runs with no camera registered and expects a message on a
 * screen that stays open. Each test builds a fresh Session and destroys its service afterwards.
 */
package com.dorsavik.android.tinitell.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.widget.TextView;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.Phone.Session;
import com.dorsavik.android.tinitell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final String ADDRESS = "C0:11:22:33:44:41";

    private Session session;

    @Before
    public void connectAndSelectATag() {
        session = new Session(ADDRESS, "ORBIT", null);
    }

    @After
    public void tearDown() {
        session.service.destroy();
    }

    /**
     * Clicks the camera button, then pauses and stops the main screen as a real launch would. It
     * builds the camera activity from the intent the click started, and the short idle lets the
     * activity's posted start-up work run.
     */
    private ActivityController<CameraActivity> openCamera() {
        session.main.get().findViewById(R.id.prox_camera_button).performClick();
        session.main.pause().stop();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(session.main.get()).getNextStartedActivity()).setup();
        Phone.idle(10);
        return camera;
    }

    /**
     * Counts the entries in the public pictures folder. When list() returns null because the
     * folder does not exist yet, the count is zero.
     */
    private int pictures() {
        String[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void whileTheCameraIsOpenTheTagsButtonTakesAPictureInsteadOfRinging() {
        // Registers one camera with id 0, so the activity finds a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<CameraActivity> camera = openCamera();

        // With the camera open, this notification yields the first picture instead of setting the
        // alarm flag.
        session.tag.notify(session.tag.battery, 0x80);
        assertEquals(1, pictures());
        assertFalse(session.service.get().isAlarmFlag(ADDRESS));
        camera.get().findViewById(R.id.camera_shutter).performClick();
        assertEquals(2, pictures());

        // Once the camera screen is gone, the same notification rings again, and the picture count
        // stays at 2.
        camera.pause().stop().destroy();
        Phone.idle(10);
        session.tag.notify(session.tag.battery, 0x80);
        assertTrue(session.service.get().isAlarmFlag(ADDRESS));
        assertEquals(2, pictures());
    }

    @Test
    public void withoutACameraTheScreenSaysSoAndStaysOpen() {
        // No cameras are registered, so opening one fails and the screen must show its message.
        ShadowCamera.clearCameraInfo();
        CameraActivity camera = openCamera().get();
        assertEquals(camera.getString(R.string.no_camera),
                ((TextView) camera.findViewById(R.id.camera_message)).getText().toString());
        assertFalse(camera.isFinishing());
    }
}

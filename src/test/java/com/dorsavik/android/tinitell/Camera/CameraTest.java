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
import com.dorsavik.android.tinitell.Phone.Tag;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.activity.MainActivity;
import com.dorsavik.android.tinitell.service.BleProfileService;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final String ADDRESS = "C0:11:22:33:44:41";

    private ServiceController<BleProfileService> service;
    private ActivityController<MainActivity> main;
    private Tag tag;

    @Before
    public void connectAndSelectATag() {
        Session session = new Session(ADDRESS, "ORBIT", null);
        service = session.service;
        main = session.main;
        tag = session.tag;
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private ActivityController<CameraActivity> openCamera() {
        main.get().findViewById(R.id.prox_camera_button).performClick();
        main.pause().stop();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        Phone.idle(10);
        return camera;
    }

    private int pictures() {
        String[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void whileTheCameraIsOpenTheTagsButtonTakesAPictureInsteadOfRinging() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<CameraActivity> camera = openCamera();

        tag.notify(tag.battery, 0x80);
        assertEquals(1, pictures());
        assertFalse(service.get().isAlarmFlag(ADDRESS));
        camera.get().findViewById(R.id.camera_shutter).performClick();
        assertEquals(2, pictures());

        camera.pause().stop().destroy();
        Phone.idle(10);
        tag.notify(tag.battery, 0x80);
        assertTrue(service.get().isAlarmFlag(ADDRESS));
        assertEquals(2, pictures());
    }

    @Test
    public void withoutACameraTheScreenSaysSoAndStaysOpen() {
        ShadowCamera.clearCameraInfo();
        CameraActivity camera = openCamera().get();
        assertEquals(camera.getString(R.string.no_camera),
                ((TextView) camera.findViewById(R.id.camera_message)).getText().toString());
        assertFalse(camera.isFinishing());
    }
}

/*
 * Shows a live camera preview and saves JPEG pictures to the shared Pictures folder. The camera is
 * opened in onResume and released in onPause, while the preview surface comes and goes through the
 * SurfaceHolder callbacks. The preview starts from whichever of the two events happens second, so
 * both the camera and the holder must be set. A picture can come from the on-screen shutter or
 * from the capture broadcast. The same JPEG callback saves each picture under a timestamped name
 * and then restarts the preview.
 */
package com.dorsavik.android.tinitell.Camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.utility.Constant;
import com.dorsavik.android.tinitell.utility.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera preview with a shutter. While this screen is in front, BleProfileService is in camera
 * mode and turns a press of the selected tag's button into BROADCAST_RTRIVR_CAMERA_CAPTURE, which
 * takes a picture like the shutter button does.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "CameraActivity";

	/**
	 * Null when the device has no camera, when opening it failed, or between onPause and the next
	 * onResume; every use checks for null first.
	 */
	private Camera mCamera;
	/**
	 * Set only between surfaceCreated and surfaceDestroyed, so a non-null value means the preview
	 * has a live surface to draw on.
	 */
	private SurfaceHolder mHolder;
	private TextView mMessage;

	/**
	 * Registered with registerReceiver in onResume and unregistered in onPause, so captures only
	 * arrive while the screen is in front.
	 */
	private final BroadcastReceiver mCaptureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			takePicture();
		}
	};

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			// The quoted parts are literal text, giving IMG_ then date_time_milliseconds then
			// .jpg; the milliseconds keep two shots taken in the same second from sharing a name.
			String name = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss_SSS'.jpg'", Locale.US).format(new Date());
			try {
				FileOutputStream out = new FileOutputStream(new File(dir, name));
				out.write(data);
				out.close();
			} catch (IOException e) {
				DebugLogger.e(TAG, "picture not saved", e);
			}
			// Android's Camera stops the preview when it takes a picture, so the preview must be
			// restarted here or the next shot would have no live preview.
			camera.startPreview();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		mMessage = (TextView) findViewById(R.id.camera_message);
		((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open throws a RuntimeException when the camera is busy or can't be reached;
			// that case is treated the same as having no camera.
			mCamera = Camera.getNumberOfCameras() > 0 ? Camera.open(0) : null;
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			mMessage.setText(R.string.no_camera);
		} else if (mHolder != null) {
			startPreview();
		}
		registerReceiver(mCaptureReceiver, new IntentFilter(Constant.BROADCAST_RTRIVR_CAMERA_CAPTURE));
		// The receiver is registered before camera mode is switched on, so a capture sent in
		// camera mode always finds a registered receiver.
		setCameraMode(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This reverses onResume: camera mode goes off before the receiver is removed. The camera
		// is released so other apps can open it while this screen is hidden.
		setCameraMode(false);
		unregisterReceiver(mCaptureReceiver);
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/** Tells BleProfileService whether the tag's button works as the shutter. */
	private void setCameraMode(boolean open) {
		Intent intent = new Intent(Constant.BROADCAST_CAMERA);
		intent.putExtra(Constant.BROADCAST_CAMERA_STATE, open);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			DebugLogger.e(TAG, "no preview", e);
		}
	}

	private void takePicture() {
		if (mCamera != null) {
			// Only the JPEG callback is given, with no shutter or raw callback. Without a camera,
			// a press of the button or the tag does nothing.
			mCamera.takePicture(null, null, mJpegCallback);
		}
	}

	/**
	 * The shutter takes a picture and the back button closes the screen; any other view id is
	 * ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_shutter:
			takePicture();
			break;
		case R.id.camera_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// When the camera is already open, for example after onResume, the preview starts here
		// because onResume found no holder.
		mHolder = holder;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder stops the next onResume from starting a preview on a destroyed
		// surface; the camera itself is released in onPause.
		mHolder = null;
	}
}

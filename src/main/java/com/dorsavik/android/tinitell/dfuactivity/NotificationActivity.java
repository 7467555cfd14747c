/*
 * Serves as the target of the firmware update notification and finishes as soon as it is created.
 * When it is the root of its task, it first starts MainActivity in a new task.
 */
package com.dorsavik.android.tinitell.dfuactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorsavik.android.tinitell.activity.MainActivity;

/**
 * Opened from the firmware update notification: brings the app forward, starting the main screen
 * when the app has no screen open.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As the root of its task, no other screen of the app is open.
		if (isTaskRoot()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		// It finishes in both cases, so this screen is never left on the back stack.
		finish();
	}
}

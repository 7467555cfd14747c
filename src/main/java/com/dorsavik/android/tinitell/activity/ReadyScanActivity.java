/*
 * Shows pairing instructions. Its start button opens ConnectingActivity and the back button closes
 * the screen.
 */
package com.dorsavik.android.tinitell.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorsavik.android.tinitell.R;

/**
 * Asks the user to switch the tag on and hold it near the phone before the pairing scan starts.
 */
public class ReadyScanActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readyscan);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.readyscan_start:
			// This screen closes as the connecting screen opens, so going back from the connecting
			// screen skips these instructions.
			startActivity(new Intent(this, ConnectingActivity.class));
			finish();
			break;
		case R.id.readyscan_back:
			finish();
			break;
		default:
			break;
		}
	}
}

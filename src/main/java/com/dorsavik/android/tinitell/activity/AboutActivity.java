/*
 * Shows the version name from the package manager in the R.string.version format and closes when
 * the back button is tapped.
 */
package com.dorsavik.android.tinitell.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorsavik.android.tinitell.R;

/**
 * Shows the app's name and the version name the package manager reports.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// If the lookup throws, the name stays empty, and the version text shows the format with
		// nothing filled in.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the running package is always found
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, versionName));
	}

	public void onClick(View v) {
		if (v.getId() == R.id.about_back) {
			finish();
		}
	}
}

/*
 * Sends app launch on to MainActivity, showing a splash layout for one second only on the first
 * start. Every launch reads the first-start flag from shared preferences and then sets it to true,
 * so later launches forward at once with no layout shown. On both paths MainActivity starts
 * without a transition animation and this activity finishes itself.
 */
package com.dorsavik.android.tinitell.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.utility.Constant;

public class StartFlashActivity extends Activity {
    private static final int DELAY = 1000;
    private static boolean isTrue = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SharedPreferences sharedPreferences = getSharedPreferences(Constant.SZEUREKA_BLEInstall,Context.MODE_PRIVATE);
        // Defaults to false when the key is absent, which is the case on the first launch.
        isTrue = sharedPreferences.getBoolean(Constant.SZEUREKA_BLEFirstStart, false);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Constant.SZEUREKA_BLEFirstStart,true);
        // Saved before the delay, so a launch interrupted during the splash still counts as done.
        editor.commit(); // 提交

        if(isTrue) {
            // Even a zero delay posts to the message queue, so the switch happens only after
            // onCreate returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(StartFlashActivity.this,MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();

                }

            }, 0);
        }
        else {
            setContentView(R.layout.activity_splashscreen);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(StartFlashActivity.this,MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                }

            }, DELAY);
        }
    }



}

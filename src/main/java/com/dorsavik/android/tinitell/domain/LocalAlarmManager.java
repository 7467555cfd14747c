/*
 * Drives the phone-side alarm for one device slot: a looping sound through MediaPlayer, a
 * vibration pattern, or a short notification sound, plus flags for the local alarm, the remote
 * find request and the Zoon alarm. openAlarm and onDisconnectAlarm start a long alarm only when
 * none is running and arm a Timer that ends it after 30 seconds; closeLocalAlarm ends it early.
 * Either way closeAlarm clears the flags, stops output and reports the slot index to
 * OnAlarmCloseListener.
 */
package com.dorsavik.android.tinitell.domain;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.dorsavik.android.tinitell.utility.DebugLogger;

import java.util.Timer;
import java.util.TimerTask;

public class LocalAlarmManager {
	private static final String TAG = "LocalAlarmManager";
	
	/**
	 * Static, so every instance shares one Vibrator handle: starting or closing vibration in any
	 * instance cancels vibration another instance started.
	 */
	private static Vibrator mVibrator   = null;
	private MediaPlayer mMediaPlayer = null;							// 资源播放对象
	private Ringtone mRingtoneNotification;
	Context mContext;													// 上下文变量
	private boolean mLocalAlarmFlag;									// 本地报警标识
	private boolean mFindRemoteFlag;									// 查找远端报警标识
    private boolean mZoonAlarmFlag;									    // Zoon Alarm
	private Timer timer;
	/**
	 * Android patterns alternate wait and buzz times in ms: wait 100, buzz 10, pause 100, buzz
	 * 1000; the alarm repeats it from index 0 until cancelled, while the notification pattern
	 * plays once (repeat -1).
	 */
	private long[] onAlarmVibrator = {100, 10, 100, 1000};
	private long[] onNotiVibrator  = {10, 100, 20, 200};
	
	public static int FIND_ALARM       = 0;
	public static int DISCONNECT_ALARM = 1;

	public static int CLEAR_SETFLAG    = 0;
	public static int CONVERT_SETFLAG  = 1;
	public static int FIND_SETFLAG     = 2;
	
	private OnAlarmCloseListener onCloseListener;
    private int index;

	public interface OnAlarmCloseListener {
		void onListener(int index);
	}
	
	public LocalAlarmManager(Context context, int index, OnAlarmCloseListener onCloseListener) {
		mContext = context;
		this.index = index;
		this.onCloseListener = onCloseListener;

		mLocalAlarmFlag = false;
		mFindRemoteFlag = false;
        mZoonAlarmFlag = false;
	}
	
	/**
	 * Replaces any previous player. A path that cannot be used falls back to the default phone
	 * ringtone, and with no default ringtone the alarm stays silent. Output goes to the DTMF
	 * stream, whose volume is set to its maximum before playback.
	 */
	private void ReadyAlarm(String path) {

		// The previous player is released before being replaced, so each instance has at most one
		// looping sound.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
	        
		}
		mMediaPlayer = new MediaPlayer();
		Uri uri = Uri.parse(path);
		try {
			mMediaPlayer.setDataSource(mContext, uri);
		} catch (Exception e) {
			mMediaPlayer.release();
			Uri defaultUri = getSystemDefaultRingtoneUri();
			mMediaPlayer = defaultUri == null ? null : MediaPlayer.create(mContext, defaultUri);
		}
		if (mMediaPlayer == null) {
			return;
		}
		
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        final int volInt = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
    	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_DTMF);     // 主意按键音无法调到最大
    	mMediaPlayer.setLooping(true);                             	    // 设置循环播放
		audioManager.setStreamVolume(AudioManager.STREAM_DTMF, volInt, AudioManager.FLAG_PLAY_SOUND);
		audioManager.adjustStreamVolume(AudioManager.STREAM_DTMF, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
		try {
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			try {

				mMediaPlayer.prepare();
			} catch (Exception e1) {
				e.printStackTrace();
			}
		}
		mMediaPlayer.start();
		
	}
	
	/**
	 * Returns true whenever isOpen, even if ReadyAlarm ended with no player.
	 */
	private boolean openPlayRingtone(String path, boolean isOpen) {
		if (!isOpen)
			return false;
		ReadyAlarm(path);
		return true;
	}
	
	private boolean openNotiRingtone(boolean isOpen) {
		if (!isOpen)
			return false;
		// The notification ringtone is looked up again on each call, then played once.
		initializeNotification(mContext);
		mRingtoneNotification.play();
		return true;
	}
	
	private Uri getSystemDefaultRingtoneUri() {
		return RingtoneManager.getActualDefaultRingtoneUri(mContext,
                RingtoneManager.TYPE_RINGTONE);
	}
	
	private void initializeNotification(Context context) {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mRingtoneNotification = RingtoneManager.getRingtone(context, uri);
	}

	private boolean closeRingtone() {
		if (mMediaPlayer != null)
		    mMediaPlayer.release();
		return true;
	}
	
	/**
	 * Any running vibration is cancelled first, so passing false stops vibration and returns
	 * false.
	 */
	private boolean openAlarmVibrator(boolean isOpen) {
		if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
		}
		
		if (!isOpen)
			return false;
		
		mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		mVibrator.vibrate(this.onAlarmVibrator, 0);
		return true;
	}
	
	private boolean openNotiVibrator(boolean isOpen) {
		if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
		}
		
		if (!isOpen)
			return false;

		mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		mVibrator.vibrate(this.onNotiVibrator, -1);
		return true;
	}
	
	private boolean closeVibrator() {
		if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
		}
		
		return true;
	}
	
	/**
	 * Ignored while the local flag is set. Example: phoneAlarm=false, vibrator=true gives false
	 * from the sound step, then true || false, so the flag ends true. The timer is armed even if
	 * neither output starts, so the listener still fires after 30 s.
	 */
	public void openAlarm(String path, boolean phoneAlarm, boolean vibrator) {
		if (!mLocalAlarmFlag) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            timer = new Timer();
            CloseTimerTask timerTask = new CloseTimerTask();
            timer.schedule(timerTask, 30000);

            setLocalAlarm(openPlayRingtone(path, phoneAlarm));
			setLocalAlarm(openAlarmVibrator(vibrator) || mLocalAlarmFlag);

            return;
        }

	}
	
	/**
	 * Same sequence as openAlarm with one switch for both sound and vibration; it also clears the
	 * remote-find flag.
	 */
	public void onDisconnectAlarm(String path, boolean open) {
		if (!mLocalAlarmFlag) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            timer = new Timer();
            CloseTimerTask timerTask = new CloseTimerTask();
            timer.schedule(timerTask, 30000);
            mFindRemoteFlag = false;
            setLocalAlarm(openPlayRingtone(path, open));
			setLocalAlarm(openAlarmVibrator(open) || mLocalAlarmFlag);
		}
	}
	
	/**
	 * Runs regardless of the local flag and clears it; its vibration cancels any alarm vibration,
	 * while a looping alarm sound and the close timer are left as they are.
	 */
	public void onNotiAlarm(boolean open) {
        mFindRemoteFlag = false;
        openNotiRingtone(open);
        openNotiVibrator(open);
		setLocalAlarm(false);
	}
	
	private void closeAlarm() {
        mFindRemoteFlag = false;
		setLocalAlarm(false);
		mZoonAlarmFlag = false;
		closeRingtone();
		closeVibrator();
		onCloseListener.onListener(index);
    }
    /**
     * Cancelling the timer first keeps a pending CloseTimerTask from calling closeAlarm a second
     * time.
     */
    public void closeLocalAlarm() {
        if(timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        closeAlarm();
    }

	/**
	 * Runs on the Timer's own thread, so closeAlarm and the listener callback run there too.
	 */
	private class CloseTimerTask extends TimerTask {

		@Override
		public void run() {
			DebugLogger.i(TAG, "CloseTimerTask  run");	
			closeAlarm();
		}
		
	}
	
	public synchronized boolean getLocalAlarm() {
		return mLocalAlarmFlag;
    }
    public synchronized void setLocalAlarm(boolean alarm) {
        mLocalAlarmFlag = alarm;
        
    }
	
	/**
	 * CLEAR sets false, CONVERT toggles (false becomes true, true becomes false), FIND sets true,
	 * and any other value leaves it; returns the resulting flag.
	 */
	public boolean setRemoteAlarm(int flag) {
		if (flag == CLEAR_SETFLAG)
			mFindRemoteFlag = false;
		else if (flag == CONVERT_SETFLAG) {
			if (mFindRemoteFlag)
				mFindRemoteFlag = false;
			else
				mFindRemoteFlag = true;
		}
		else if (flag == FIND_SETFLAG) {
			mFindRemoteFlag = true;
		}
		
		return mFindRemoteFlag;
	}
	
	public boolean getRemoteAlarm() {
		return mFindRemoteFlag;
	}

    public boolean getZoonAlarmFlag() {
        return mZoonAlarmFlag;
    }

    public void setZoonAlarmFlag(boolean flag) {
        mZoonAlarmFlag = flag;
    }
}

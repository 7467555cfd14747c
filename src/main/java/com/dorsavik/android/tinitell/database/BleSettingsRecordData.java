/*
 * Plain holder for one device's settings as read from or written to the settings table, with a
 * getter and setter per column. Flags kept as integers in the table are booleans here, except
 * safetime_enable, which stays an int expected to be 0 or 1.
 */
package com.dorsavik.android.tinitell.database;

public class BleSettingsRecordData {
	private String address;
	private boolean rtrivrNotification;
	private boolean mobileNotification;
	private boolean mobileVibrator;
	private boolean mobileLight;
	private boolean antilostZoonEnable;
	private int antilostLevel;
	private String mobileAlarmSrc;
	private String safezoon_wifi;
	private String remind_wifi;
	private int safetime_start;
	private int safetime_stop;
	private int safetime_enable;

	/**
	 * The flag defaults and the antilost level of 6 match the row inserted by saveNewSettings. The
	 * alarm source is empty rather than the phone ringtone, and both quiet-time bounds are -1
	 * rather than 1320 and 480, so an object built here and never loaded from a row carries -1
	 * times.
	 */
	public BleSettingsRecordData() {
		super();
		this.setAddress(null);
		this.setRtrivrNotification(false);
		this.setMobileNotification(true);
		this.setMobileVibrator(true);
		this.setMobileLight(false);
		this.setAntilostZoonEnable(false);
		this.setAntilostLevel(6);
		this.setMobileAlarmSrc("");
		this.setSafezoon_wifi("");
		this.setRemind_wifi("");
		this.setSafetime_start(-1);
		this.setSafetime_stop(-1);
		this.setSafetime_enable(0);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isRtrivrNotification() {
		return rtrivrNotification;
	}

	public void setRtrivrNotification(boolean rtrivrNotification) {
		this.rtrivrNotification = rtrivrNotification;
	}

	/**
	 * Returns the same field as isRtrivrNotification; the two getters are interchangeable.
	 */
	public boolean getRtrivrNotification() {
		return rtrivrNotification;
	}

	public boolean isMobileNotification() {
		return mobileNotification;
	}

	public void setMobileNotification(boolean mobileNotification) {
		this.mobileNotification = mobileNotification;
	}

	public boolean isMobileVibrator() {
		return mobileVibrator;
	}

	public void setMobileVibrator(boolean mobileVibrator) {
		this.mobileVibrator = mobileVibrator;
	}

	public boolean isMobileLight() {
		return mobileLight;
	}

	public void setMobileLight(boolean mobileLight) {
		this.mobileLight = mobileLight;
	}

	public boolean isAntilostZoonEnable() {
		return antilostZoonEnable;
	}

	public void setAntilostZoonEnable(boolean antilostZoonEnable) {
		this.antilostZoonEnable = antilostZoonEnable;
	}

	public int getAntilostLevel() {
		return antilostLevel;
	}

	public void setAntilostLevel(int antilostLevel) {
		this.antilostLevel = antilostLevel;
	}

	public String getMobileAlarmSrc() {
		return mobileAlarmSrc;
	}

	public void setMobileAlarmSrc(String mobileAlarmSrc) {
		this.mobileAlarmSrc = mobileAlarmSrc;
	}

	public String getSafezoon_wifi() {
		return safezoon_wifi;
	}

	public void setSafezoon_wifi(String safezoon_wifi) {
		this.safezoon_wifi = safezoon_wifi;
	}

	public String getRemind_wifi() {
		return remind_wifi;
	}

	public void setRemind_wifi(String remind_wifi) {
		this.remind_wifi = remind_wifi;
	}

	/**
	 * Minutes after midnight as loaded from the table, for example 1320 for 22:00, or -1 on a
	 * freshly built object.
	 */
	public int getSafetime_start() {
		return safetime_start;
	}

	public void setSafetime_start(int safetime_start) {
		this.safetime_start = safetime_start;
	}

	public int getSafetime_stop() {
		return safetime_stop;
	}

	public void setSafetime_stop(int safetime_stop) {
		this.safetime_stop = safetime_stop;
	}

	/**
	 * Expected to be 0 or 1; queryDevAddress turns any other stored value into 0 before setting it
	 * here, but this setter accepts any int.
	 */
	public int getSafetime_enable() {
		return safetime_enable;
	}

	public void setSafetime_enable(int safetime_enable) {
		this.safetime_enable = safetime_enable;
	}

	@Override
	public String toString() {
		// Lists every field on one line, printing the address as null when it is unset.
		return "BleSettingsRecordData [address=" + address
				+ ", rtrivrNotification=" + rtrivrNotification
				+ ", mobileNotification=" + mobileNotification
				+ ", mobileVibrator=" + mobileVibrator + ", mobileLight="
				+ mobileLight + ", antilostZoonEnable=" + antilostZoonEnable
				+ ", antilostLevel=" + antilostLevel + ", mobileAlarmSrc="
				+ mobileAlarmSrc + ", safezoon_wifi=" + safezoon_wifi
				+ ", remind_wifi=" + remind_wifi + ", safetime_start="
				+ safetime_start + ", safetime_stop=" + safetime_stop
				+ ", safetime_enable=" + safetime_enable + "]";
	}
}

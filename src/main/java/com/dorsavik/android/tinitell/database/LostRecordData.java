/*
 * Holds one loss record: the device address and name, the place and area where it was lost, the
 * time as a string, and the latitude and longitude. LostRecordDBManager builds it from table rows
 * and reads it back when writing. It implements Parcelable so it can be passed between Android
 * components. The no-arg constructor and clear both reset it to empty strings and 0.0 coordinates.
 */
package com.dorsavik.android.tinitell.database;

import android.os.Parcel;
import android.os.Parcelable;

public class LostRecordData implements Parcelable {
	private String devAddress;
	private String name;
	private String lostAddress;
	private String subAdminArea;
	private String lostTime;
	/**
	 * The coordinates are boxed Doubles. writeToParcel unboxes them, so they must be non-null when
	 * the object is parceled.
	 */
	private Double latitude;
	private Double longitude;

	public LostRecordData() {
		super();
		devAddress = "";
		name = "";
		lostAddress = "";
		subAdminArea = "";
		lostTime = "";
		latitude = 0.0;
		longitude = 0.0;
	}
	
	/**
	 * Reads five strings and then two doubles in exactly the order writeToParcel writes them.
	 * Changing the order in one place but not the other would shift values into the wrong fields.
	 */
	public LostRecordData(Parcel source) {
		devAddress = source.readString();
		name = source.readString();
		lostAddress = source.readString();
		subAdminArea = source.readString();
		lostTime = source.readString();
		latitude = source.readDouble();
		longitude = source.readDouble();
	}
	
	/**
	 * Android uses this to rebuild instances from a Parcel and to allocate typed arrays of them.
	 */
	public static Creator<LostRecordData> CREATOR = new Creator<LostRecordData>() {

		@Override
		public LostRecordData[] newArray(int size) {
			return new LostRecordData[size];
		}

		@Override
		public LostRecordData createFromParcel(Parcel source) {
			return new LostRecordData(source);
		}
	};

	public LostRecordData(String devAddress, String name, String lostAddress, String subAdminArea, String lostTime,
			Double latitude, Double longitude) {
		super();
		this.devAddress = devAddress;
		this.name = name;
		this.lostAddress = lostAddress;
		this.subAdminArea = subAdminArea;
		this.lostTime = lostTime;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getDevAddress() {
		return devAddress;
	}

	public void setDevAddress(String devAddress) {
		this.devAddress = devAddress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLostAddress() {
		return lostAddress;
	}

	public void setLostAddress(String lostAddress) {
		this.lostAddress = lostAddress;
	}

	public String getSubAdminArea() {
		return subAdminArea;
	}

	public void setSubAdminArea(String subAdminArea) {
		this.subAdminArea = subAdminArea;
	}

	public String getLostTime() {
		return lostTime;
	}

	public void setLostTime(String lostTime) {
		this.lostTime = lostTime;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}


	/**
	 * Resets every field to the same values the no-arg constructor sets.
	 */
	public void clear() {
		devAddress = "";
		lostAddress = "";
		name = "";
		lostTime = "";
		longitude = 0.0;
		latitude = 0.0;
		subAdminArea = "";
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(devAddress);
		dest.writeString(name);
		dest.writeString(lostAddress);
		dest.writeString(subAdminArea);
		dest.writeString(lostTime);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	
	}

	@Override
	public String toString() {
		return "LostRecordData [devAddress=" + devAddress + ", name=" + name + ", lostAddress=" + lostAddress
				+ ", subAdminArea=" + subAdminArea + ", lostTime=" + lostTime + ", latitude=" + latitude
				+ ", longitude=" + longitude + "]";
	}



}

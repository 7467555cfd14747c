/*
 * Carries one BLE device's address, name, connection state, alarm flag, timestamp and battery
 * fields, and moves them between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order, and CREATOR is the hook Android uses to rebuild
 * instances from a Parcel. Both plain constructors start every number at zero.
 */
package com.dorsavik.android.tinitell.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class BleConnStateData implements Parcelable {
    private String address;
    private String name;
    private int connState ;             // 0 无设备   2 开始连接状态   4 连接成功状态
    private int alarmFlag ;             // 报警标识
    private long timeStamp;
    private int  batteryPercent;    //电池电量的百分比
    private int  readBattery;        //是否读取电量

    public BleConnStateData(){
        this.address = null;
        this.name = null;
        this.connState = 0;
        this.alarmFlag = 0;
        this.timeStamp = 0;
        this.batteryPercent = 0;
        this.readBattery = 0;
    }

    /**
     * Sets only the identity; state, alarm, timestamp and battery fields start at zero as in the
     * no-argument constructor.
     */
    public BleConnStateData(String address,String name){
        this.address = address;
        this.name = name;
        this.connState = 0;
        this.alarmFlag = 0;
        this.timeStamp = 0;
        this.batteryPercent = 0;
        this.readBattery = 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (two strings, two ints, a
     * long, two ints); any mismatch shifts every later value, so add or reorder fields on both
     * sides together.
     */
    public BleConnStateData(Parcel source){
        this.address = source.readString();
        this.name = source.readString();
        this.connState = source.readInt();
        this.alarmFlag = source.readInt();
        this.timeStamp = source.readLong();
        this.batteryPercent = source.readInt();
        this.readBattery = source.readInt();
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getConnState() {
        return this.connState;
    }

    public void setConnState(int connState) {
        this.connState = connState;
    }

    public int getAlarmFlag() {
        return this.alarmFlag;
    }

    public void setAlarmFlag(int alarmFlag) {
        this.alarmFlag = alarmFlag;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public int getReadBattery() {
        return readBattery;
    }

    public void setReadBattery(int readBattery) {
        this.readBattery = readBattery;
    }

    /**
     * Android calls createFromParcel to rebuild an object and newArray to allocate typed arrays;
     * both always produce this base class, so a subclass instance comes back as a plain
     * BleConnStateData.
     */
    public static Parcelable.Creator<BleConnStateData> CREATOR = new Parcelable.Creator<BleConnStateData>(){
        @Override
        public BleConnStateData[] newArray(int size) {
            return new BleConnStateData[size];
        }

        @Override
        public BleConnStateData createFromParcel(Parcel source) {
            return new BleConnStateData(source);
        }
    };

    @Override
    public String toString() {
        return "BleConnStateData [address=" + address + ", name=" + name + ", connState=" + connState + ", alarmFlag="
                + alarmFlag + ", timeStamp=" + timeStamp + ", batteryPercent=" + batteryPercent + ", readBattery="
                + readBattery + "]";
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the layout the Parcel constructor reads back.
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeInt(connState);
        dest.writeInt(alarmFlag);
        dest.writeLong(timeStamp);
        dest.writeInt(batteryPercent);
        dest.writeInt(readBattery);
    }
}

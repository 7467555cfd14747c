package com.dorsavik.android.tinitell.service;

/**
 * Holds mutable RSSI sampling state in public fields; clearRssiValue resets lastRssi and
 * newRSSIBack to BleProfileService.RSSI_DEFAULT_VALUE and rssiindex, newRSSICnt and all three
 * buffer slots to zero, leaving nowZoonLevel and setZoonLevel unchanged.
 */
class RssiManager {

    public int lastRssi = 0;//最后一次的RSSI
    public int[] rssiBuffer = new int[3];
    public int rssiindex = 0;
    public int newRSSIBack = BleProfileService.RSSI_DEFAULT_VALUE;
    public int newRSSICnt = 0;
    public int nowZoonLevel;
    public int setZoonLevel;

    public RssiManager() {
    }

    void clearRssiValue() {
        lastRssi = BleProfileService.RSSI_DEFAULT_VALUE;
        rssiindex=0;
        newRSSICnt =0;
        newRSSIBack= BleProfileService.RSSI_DEFAULT_VALUE;
        for(int i=0;i<rssiBuffer.length;i++){
            rssiBuffer[i]=0;
        }
    }
}

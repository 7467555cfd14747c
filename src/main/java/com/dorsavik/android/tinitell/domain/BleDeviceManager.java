/*
 * Tracks one device slot's runtime state on top of BleConnStateData: connection state, cached GATT
 * characteristics, firmware-update and charging flags, and per-device settings. The slot moves
 * through three steps: the constructor marks it removed, setBleDevice binds a BluetoothDevice,
 * marks it disconnected and loads its saved settings from the database, and removeBleDevice marks
 * it removed again and drops the characteristics. getBleDeviceExist and isConnected are derived
 * only from the inherited connection state.
 */
package com.dorsavik.android.tinitell.domain;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dorsavik.android.tinitell.database.BleSettingsRecordDBManager;
import com.dorsavik.android.tinitell.database.BleSettingsRecordData;
import com.dorsavik.android.tinitell.database.LostRecordData;
import com.dorsavik.android.tinitell.utility.Constant;

/**
 * Only the seven inherited fields go through writeToParcel and the inherited CREATOR, so the
 * flags, characteristics, settings and context held here are not carried across a Parcel.
 */
public class BleDeviceManager extends BleConnStateData{

    private final String TAG = "BleDeviceManager";

	private boolean isAutoConnect;                      //是否启动扫描链接
	private int connectCount;
	private int disconnType;                                //断开类型
    private boolean settingsEnable;
    private int rtrivrSettings;				//闹钟提醒的类型
    private boolean isCameraOpen;				//是否打开了相机
    private boolean isCandfu;               //是否可以升级
    private boolean isDFUing;               //是否正在升级
    private boolean isRecharge;             //是否正在充电   Ture  正在充电   False 没有充电
    private boolean isRechargeNotifi;       //是否正在等待充满通知
    private long    disconnecttimeStamp;   //断开连接的时间戳  如果== 0 代表还没 断开连接
    private String  productName;            //设备名称
    private int     versionInfo;            //设备版本号
    private LostRecordData lostData;
	private BleSettingsRecordData settingsValue;
	/**
	 * Used by setBleDevice to open the settings database.
	 */
	private Context context;
	/**
	 * Cached GATT characteristic handles; all five start null and are nulled again by resetChara.
	 */
	private BluetoothGattCharacteristic versionChara = null;    //版本号
	private BluetoothGattCharacteristic productChara = null;    //设备名称
	private BluetoothGattCharacteristic battaryChara = null;    //电池电量
	private BluetoothGattCharacteristic immediateChara = null;  //立即报警
	private BluetoothGattCharacteristic settingChara   = null;

    public static final String ORBIT_NAME = "ORBIT";
    public static final String ORBIT_WALLET_NAME = "Orbit Wallet";    //钱包名称
    public static final int RECCON_MAX = 10;
	
	/**
	 * A new manager stands for an empty slot: STATE_REMOVE, a default BleSettingsRecordData with
	 * nothing read from the database yet, and -1 for both version and battery percent.
	 */
	public BleDeviceManager(Context context) {
		super();
		this.context = context;
		super.setConnState(Constant.STATE_REMOVE);
		setCameraOpen(false);
		setAutoConnect(false);
		settingsValue = new BleSettingsRecordData();

        setVersionInfo(-1);
        setBatteryPercent(-1);
        setProductName("");
        setCandfu(false);
        setDFUing(false);
        setRecharge(false);
        setRechargeNotifi(false);
        setDisconnecttimeStamp(0);
	}

	/**
	 * Binds a device to the slot: copies its address and name, moves the state to
	 * STATE_DISCONNECTED, clears the runtime flags and replaces settingsValue with the record
	 * stored for that address.
	 */
	public synchronized void setBleDevice(BluetoothDevice bleDevice) {
		super.setAddress(bleDevice.getAddress());
		super.setName(bleDevice.getName());
		super.setConnState(Constant.STATE_DISCONNECTED);     // 开始连接

		setCameraOpen(false);
		setAutoConnect(false);
        setVersionInfo(-1);
        setBatteryPercent(-1);
        setCandfu(false);
        setDFUing(false);
        setRecharge(false);
        setRechargeNotifi(false);
        setProductName("");
        // The database manager lives only for this one read and is closed right after it.
        BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(context);
        settingsValue = mDBmanager.readSettingsData(bleDevice.getAddress());
        mDBmanager.closeDB();
        setDisconnecttimeStamp(0);
	}

	/**
	 * True for every state except STATE_REMOVE, so a bound but disconnected device still counts as
	 * existing.
	 */
	public boolean getBleDeviceExist() {
		if (this.getConnState() == Constant.STATE_REMOVE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Marks the slot empty but leaves address, name, settingsValue, batteryPercent and the
	 * auto-connect flag as they were.
	 */
	public void removeBleDevice() {
		super.setConnState(Constant.STATE_REMOVE);
		resetChara();
        setProductName("");
        setCandfu(false);
        setDFUing(false);
        setRecharge(false);
        setRechargeNotifi(false);
        setDisconnecttimeStamp(0);
	}

	public boolean isConnected() {
        return this.getConnState() == Constant.STATE_CONNECTED;
	}
	
	public boolean getAutoConnect() {
		return isAutoConnect;
	}
	
	/**
	 * Cleared by the constructor and by setBleDevice; removeBleDevice leaves it unchanged.
	 */
	public void setAutoConnect(boolean autoConnect) {
		this.isAutoConnect = autoConnect;
	}
	
	public int getDisconnType() {
		return disconnType;
	}
	
	public void setDisconnType(int disconnType) {
		this.disconnType = disconnType;
	}

    public void setSettingsEnable(boolean enable) {
        this.settingsEnable = enable;
    }

    public boolean getSettingsEnable() {
        return settingsEnable;
    }

    public int getRtrivrSettings() {
        return rtrivrSettings;
    }

    public void setRtrivrSettings(int settings) {
        this.rtrivrSettings = settings;
    }

    public boolean isCameraOpen() {
        return isCameraOpen;
    }

    public void setCameraOpen(boolean isCameraOpen) {
        this.isCameraOpen = isCameraOpen;
    }

	public BleSettingsRecordData getSettingsValue() {
		return settingsValue;
	}


	public void setSettingsValue(BleSettingsRecordData settingsValue) {
		this.settingsValue = settingsValue;
	}

	public LostRecordData getLostData() {
		return lostData;
	}

	public void setLostData(LostRecordData lostData) {
		this.lostData = lostData;
	}

    /**
     * Forgets all cached characteristics and resets the values read through them: versionInfo goes
     * back to -1 and both charging flags to false.
     */
    public void resetChara() {
        setVersionInfo(-1);
        this.versionChara = null;
        this.productChara = null;
        this.battaryChara = null;
        this.immediateChara = null;
        this.settingChara = null;
        setRecharge(false);
        setRechargeNotifi(false);
    }

    public BluetoothGattCharacteristic getversionChara() {
    	return versionChara;
    }
    
    public void setversionChara(BluetoothGattCharacteristic chara) {
    	this.versionChara = chara;
    }
    
    public BluetoothGattCharacteristic getProductChara() {
    	return productChara;
    }
    
    public void setProductChara(BluetoothGattCharacteristic chara) {
    	this.productChara = chara;
    }
    
    public BluetoothGattCharacteristic getBattaryChara() {
    	return battaryChara;
    }
    
    public void setBattaryChara(BluetoothGattCharacteristic chara) {
    	this.battaryChara = chara;
    }
    
    public BluetoothGattCharacteristic getImmediateChara() {
    	return immediateChara;
    }
    
    public void setImmediateChara(BluetoothGattCharacteristic chara) {
    	this.immediateChara = chara;
    }

	public BluetoothGattCharacteristic getSettingChara() {
		return settingChara;
	}

	public void setSettingChara(BluetoothGattCharacteristic chara) {
		this.settingChara = chara;
	}

    public int getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(int versionInfo) {
        this.versionInfo = versionInfo;
    }



    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }


    public boolean isCandfu() {
        return isCandfu;
    }

    public void setCandfu(boolean isCandfu) {
        this.isCandfu = isCandfu;
    }

    public boolean isRecharge() {
        return isRecharge;
    }

    public void setRecharge(boolean isRecharge) {
        this.isRecharge = isRecharge;
    }

    public boolean isRechargeNotifi() {
        return isRechargeNotifi;
    }

    public void setRechargeNotifi(boolean isRechargeNotifi) {
        this.isRechargeNotifi = isRechargeNotifi;
    }

    public long getDisconnecttimeStamp() {
        return disconnecttimeStamp;
    }

    public void setDisconnecttimeStamp(long disconnecttimeStamp) {
        this.disconnecttimeStamp = disconnecttimeStamp;
    }

    public boolean isDFUing() {
        return isDFUing;
    }

    public void setDFUing(boolean isDFUing) {
        this.isDFUing = isDFUing;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    /**
     * Adds one to connectCount; setConnectCount is the only way to lower or reset it.
     */
    public void incConnectCount() {
        this.connectCount++;
    }

}

/*
 * Holds one device's identity, connection state and status readings, and turns the raw values into
 * display text. The MAC address is the identity: equals compares MACs, and getLocalName looks up a
 * name stored under the MAC before falling back to the name the device reports. Battery, shutdown
 * time and connection status are stored as numbers, and their getters format them.
 */
package com.torvevel.lyprint.ui.home.bean;

import com.blankj.utilcode.util.ObjectUtils;
import com.torvevel.lyprint.ApexmicApp;

public class DeviceBean {

    /**
     * Values of connectStatus. getConnectStatusInfo maps 1 and 2 to their labels and any other
     * value to the not-connected label.
     */
    public static final int STATUS_NOCONNECT = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;


    private String deviceMac;
    private String deviceName;
    private int connectStatus;
    private boolean isMy;
    /**
     * Raw reading, mapped to a percentage band by getRemainderBattery.
     */
    private float remainderBattery;
    private String versionInfo;
    /**
     * Counted in units of ten minutes, since getAutoShutdownTime multiplies it by 10.
     */
    private int autoShutdownTime;
    private int printDensity;
    private boolean isCharging;


    /**
     * If the stored name is missing or empty, deviceName is used instead, so a stored name takes
     * priority over the reported one.
     */
    public String getLocalName() {
        String localName = ApexmicApp.sp().getString(deviceMac);
        return ObjectUtils.isEmpty(localName) ? deviceName : localName;
    }


    public boolean isCharging() {
        return isCharging;
    }

    public void setCharging(boolean charging) {
        isCharging = charging;
    }

    public int getPrintDensity() {
        return printDensity;
    }

    public void setPrintDensity(int printDensity) {
        this.printDensity = printDensity;
    }

    /**
     * Shows the stored count as minutes; for example, 3 becomes "30分钟".
     */
    public String getAutoShutdownTime() {
        return (autoShutdownTime * 10) + "分钟";
    }

    public void setAutoShutdownTime(int autoShutdownTime) {
        this.autoShutdownTime = autoShutdownTime;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }

    /**
     * Picks a band from one of two threshold tables, and the charging table's thresholds are
     * higher. Each band includes its lower bound. For example, 8.0 gives "60%" while charging
     * (7.875 up to 8.065) and "70%" otherwise (7.885 up to 8.02). Any reading below the lowest
     * threshold gives "1%".
     */
    public String getRemainderBattery() {
        if (isCharging) {
            if (remainderBattery >= 8.380) {
                return "100%";
            } else if (remainderBattery >= 8.325 && remainderBattery < 8.380) {
                return "90%";
            } else if (remainderBattery >= 8.20 && remainderBattery < 8.325) {
                return "80%";
            } else if (remainderBattery >= 8.065 && remainderBattery < 8.20) {
                return "70%";
            } else if (remainderBattery >= 7.875 && remainderBattery < 8.065) {
                return "60%";
            } else if (remainderBattery >= 7.53 && remainderBattery < 7.875) {
                return "50%";
            } else if (remainderBattery >= 7.415 && remainderBattery < 7.53) {
                return "40%";
            } else if (remainderBattery >= 7.33 && remainderBattery < 7.415) {
                return "30%";
            } else if (remainderBattery >= 7.24 && remainderBattery < 7.33) {
                return "20%";
            } else if (remainderBattery >= 7.115 && remainderBattery < 7.24) {
                return "10%";
            } else if (remainderBattery >= 7.0 && remainderBattery < 7.115) {
                return "5%";
            } else if (remainderBattery >= 6.88 && remainderBattery < 7.0) {
                return "2%";
            } else if (remainderBattery < 6.88) {
                return "1%";
            }
        } else {
            if (remainderBattery >= 8.210) {
                return "100%";
            } else if (remainderBattery >= 8.155 && remainderBattery < 8.210) {
                return "90%";
            } else if (remainderBattery >= 8.02 && remainderBattery < 8.155) {
                return "80%";
            } else if (remainderBattery >= 7.885 && remainderBattery < 8.02) {
                return "70%";
            } else if (remainderBattery >= 7.695 && remainderBattery < 7.885) {
                return "60%";
            } else if (remainderBattery >= 7.48 && remainderBattery < 7.695) {
                return "50%";
            } else if (remainderBattery >= 7.32 && remainderBattery < 7.48) {
                return "40%";
            } else if (remainderBattery >= 7.175 && remainderBattery < 7.32) {
                return "30%";
            } else if (remainderBattery >= 7.085 && remainderBattery < 7.175) {
                return "20%";
            } else if (remainderBattery >= 6.98 && remainderBattery < 7.085) {
                return "10%";
            } else if (remainderBattery >= 6.84 && remainderBattery < 6.98) {
                return "5%";
            } else if (remainderBattery >= 6.665 && remainderBattery < 6.84) {
                return "2%";
            } else if (remainderBattery < 6.665) {
                return "1%";
            }
        }
        // Reached only when every comparison fails, which for a float means NaN.
        return "100%";
    }

    public void setRemainderBattery(float remainderBattery) {
        this.remainderBattery = remainderBattery;
    }

    public DeviceBean() {
    }


    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }

    public boolean getIsMy() {
        return isMy;
    }

    public void setIsMy(boolean my) {
        isMy = my;
    }

    /**
     * Any status other than connecting or connected is shown as not connected.
     */
    public String getConnectStatusInfo() {
        if (connectStatus == STATUS_CONNECTING) {
            return "连接中";
        } else if (connectStatus == STATUS_CONNECTED) {
            return "已连接";
        } else {
            return "未连接";
        }
    }


    @Override
    public String toString() {
        return "DeviceBean{" +
                "deviceMac='" + deviceMac + '\'' +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }

    //以 MAC 地址判断是否为同一设备
    @Override
    public boolean equals(Object obj) {
        // Two beans with the same MAC are equal whatever their name or status, so list methods
        // such as contains and indexOf match by MAC.
        if (obj instanceof DeviceBean) {
            return ((DeviceBean) obj).getDeviceMac().equals(deviceMac);
        }
        // For any other type this falls back to identity comparison, which gives false.
        return super.equals(obj);
    }
}

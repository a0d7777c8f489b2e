/*
 * Holds printer details parsed from an info frame: ids, battery, charge, mileage, temperature,
 * hardware version and print density. getDensityMsg turns the raw density byte into a label.
 */
package com.torvevel.lyprint.utils.print;

/**
 * 打印机信息（0x5F 信息帧解析结果）
 */
public class DeviceInfo {
    byte mask;
    String brand;
    String type;
    public String deviceId;
    /** 电量等级 0-5 */
    public int battery;
    int chargeStatus;
    /** 打印里程，单位米 */
    double printMiles;
    double totalMiles;
    boolean temperatureIsNormal;
    public String hardVersion;
    byte density;

    public double getPrintMiles() {
        return printMiles;
    }

    /**
     * 浓度文字：设备详情发 1/5/10，打印预览发 2/6/9，按就近归为 偏淡/适中/偏浓；未收到浓度时为空
     */
    public String getDensityMsg() {
        // The byte is signed, so a value above 127 reads as negative and also gives an empty
        // string.
        if (density <= 0) return "";
        // The boundaries are 3 and 7: values 1 to 3 are light, 4 to 7 medium, and 8 and up heavy.
        return density <= 3 ? "偏淡" : density <= 7 ? "适中" : "偏浓";
    }

    @Override
    public String toString() {
        // Prints every field except mask.
        return "DeviceInfo{brand=" + brand + ", type=" + type + ", deviceId=" + deviceId + ", battery=" + battery
                + ", chargeStatus=" + chargeStatus + ", printMiles=" + printMiles + ", totalMiles=" + totalMiles
                + ", temperatureIsNormal=" + temperatureIsNormal + ", hardVersion=" + hardVersion + ", density=" + density + "}";
    }
}

/*
 * Groups integer codes for printer information fields: brand, model, battery, print count,
 * temperature, software and hardware versions, and density. All are package-private instance
 * fields.
 */
package com.torvevel.lyprint.utils.print;

public class PrinterInfoMask {

    int Brand = 128;
    /**
     * 型号
     */
    int PrinterType = 144;

    /**
     * 电量
     */
    int Electricity =160;

    /**
     * 印张数
     */
    int PrintMiles = 176;

    /**
     * 温度
     */
    int Temperature = 192;


    /**
     * 软件版本号
     */
    int SoftVersion = 224;

    /**
     * 硬件版本号
     */
    int HardVersion = 160;

    /**
     * 打印浓度
     */
    int Density = 192;


}

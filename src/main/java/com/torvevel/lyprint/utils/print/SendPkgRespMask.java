/*
 * Names the bit values of a packet-send response as package-private instance fields; note that
 * 0x60 spans two bits.
 */
package com.torvevel.lyprint.utils.print;

public class SendPkgRespMask {

    /**
     * 正常
     */
    int Normal = 0x0;
    /**
     * PN校验错误
     */
    int PnError = 0x02;
    /**
     * CRC32校验错误
     */
    int CRC32Error = 0x04;
    /**
     * 电量不足
     */
    int BatteryError = 0x08;
    /**
     * 分片号错误
     */
    int MergeError = 0x60;
    /**
     * 继续发送重传包
     */
    int ResendPkg = 0x80;

}

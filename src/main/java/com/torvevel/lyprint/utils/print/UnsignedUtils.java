/*
 * Widens signed primitives to a larger type and masks off the sign extension, so byte -1 becomes
 * 255 and int -1 becomes 4294967295.
 */
package com.torvevel.lyprint.utils.print;

public class UnsignedUtils {

    /**
     * 将int转为无符号数
     */
    public static long getUnsignedInt(int data) { // 将int转为无符号数
        return data & 0x0FFFFFFFFL;
    }

    /**
     * 将short转为无符号数
     */
    public static int getUnsignedShort(short data) { // 将short转为无符号数
        return data & 0x0FFFF;
    }

    /**
     * 将byte转为无符号数
     */
    public static int getUnsignedByte(byte data) { // 将byte转为无符号数
        return data & 0x0FF;
    }

}

package com.torvevel.lyprint.utils.print;

/**
 * 打印机指令与校验表
 */
public class PrintConstants {

    /**
     * 指令头（十六进制字符串，参数由 PrinterUtil 追加）。ESC/POS 有的指令沿用 ESC/POS 的字节；
     * 打印机自有指令以 1F 开头：1F xx 后四个字节留给分包时写入的包数与长度
     */
    public static class Comand {
        /** ESC \ nL nH 相对横向位置 */
        public static final String SetRelativeHorizontalPosition = "1B5C";
        /** ESC * m nL nH d1...dk 位图模式 */
        public static final String ChooseBitmapMode = "1B2A";
        /** ESC J n 打印并走纸 n 点 */
        public static final String PrintAndMovePaper = "1B4A";
        /** CAN 取消打印数据 */
        public static final String CanclePrint = "18";
        /** DLE EOT n 实时状态 */
        public static final String PrinterRealTimeStatus = "1004";
        /** GS I n 打印机信息，应答为 0x5F 信息帧 */
        public static final String QueryPrinterInfo = "1D49";
        /** 页开始/结束，后接 00 / 01 */
        public static final String PagePrepare = "1F7000000000";
        /** 自动关机时间，后接分钟数/10 */
        public static final String CloseTime = "1F7100000000";
        /** 打印浓度，后接浓度值 */
        public static final String SetupFontDensity = "1F7200000000";
    }

    /**
     * CRC-32（多项式 0x04C11DB7，高位在前）查表，crc32 按最高字节索引
     */
    public static final long[] CRC32_TABLE = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long crc = (long) i << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04C11DB7L) : (crc << 1);
            }
            CRC32_TABLE[i] = crc & 0xFFFFFFFFL;
        }
    }
}

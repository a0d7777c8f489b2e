/*
 * Carries the result for a block of rows: its start row, plus either merged bitmap bytes or the
 * print commands built from them.
 */
package com.torvevel.lyprint.utils.print;

import java.util.List;

/**
 * 一段行的处理结果：index 为起始行，data 为合并后的位图字节，comands 为转换出的打印指令
 */
public class RowData {
    int index;
    byte[] data;
    List<byte[]> comands;

    /**
     * Sets only data; comands stays null.
     */
    public RowData(int index, byte[] data) {
        this.index = index;
        this.data = data;
    }

    /**
     * Sets only comands; data stays null.
     */
    public RowData(int index, List<byte[]> comands) {
        this.index = index;
        this.comands = comands;
    }

    public byte[] getData() {
        return data;
    }
}

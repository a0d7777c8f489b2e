/*
 * Holds the outcome of one printer packet exchange: a status code whose bits flag fault
 * conditions, the raw result bytes and a decoded value. isSuccess, canPrint and descripton all
 * read the same code field, so code must be set before they are called.
 */
package com.torvevel.lyprint.utils.print;

/**
 * 获取数据包返回数据
 **/
public class PackageResponse {


    public int type;

    /** 错误码 0--成功
     */
    public int code = 0;

    public byte[] result;

    public Object value;

    public boolean isSuccess() {
        return code == 0;
    }


    public boolean canPrint() {
        // Printing is blocked when any of bits 0x80, 0x08 or 0x20 is set; for example, code 0x40
        // (only the low-power bit) still returns true.
        return (code & 0x80) == 0
                && (code & 0x08) == 0
                && (code & 0x20) == 0;
    }

    public byte[] getResult() {
        return result;
    }

    public void setResult(byte[] result) {
        this.result = result;
    }


    public String descripton() {
        StringBuffer buffer = new StringBuffer();
        if (code > 0) {
            if ((code & 0x80) > 0) {
                value = "打印机硬件异常~";
                buffer.append(value);
            }
            if ((code & 0x08) > 0) {
                buffer.append("打印机盖子没有合上");
            }
            if ((code & 0x20) > 0) {
                buffer.append("缺纸~");
            }
            if ((code & 0x10) > 0) {
                buffer.append("打印头过热");
            }
            if ((code & 0x40) > 0) {
                buffer.append("打印机电量不足");
            }
            if ((code & 0x01) > 0) {
                buffer.append("分片号错误");
            }
            if ((code & 0x02) > 0) {
                buffer.append("CRC校验失败");
            }
        }
        return buffer.toString();
    }
}

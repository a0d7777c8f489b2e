/*
 * Read-only result code and message of a response. handleResult reads them to build a
 * ResultException.
 */
package com.core.http.response;

/**
 * 返回头，ret为0表示成功
 */
public class CoreHeader {
    private int ret;
    private String msg;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }
}

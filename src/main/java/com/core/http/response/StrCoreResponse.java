/*
 * A reply envelope that keeps only the head and judges success by a ret of 0.
 */
package com.core.http.response;

/**
 * 只解析返回头的返回结果，不含data
 */
public class StrCoreResponse {
    private CoreHeader head;

    public CoreHeader getHead() {
        return head;
    }

    public void setHead(CoreHeader head) {
        this.head = head;
    }

    public boolean isSuccess() {
        return head != null && head.getRet() == 0;
    }
}

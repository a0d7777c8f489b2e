/*
 * A generic reply envelope: a head whose ret code gives the status, plus a typed data payload,
 * serialised back to JSON by toString.
 */
package com.core.http.response;

import com.core.util.CoreJsonUtil;

/**
 * 标准返回結果
 */
public class CoreResponse<T> {
    private CoreHeader head;
    private T data;

    public CoreResponse() {
    }

    public CoreResponse(CoreHeader head, T data) {
        this.head = head;
        this.data = data;
    }

    public CoreHeader getHead() {
        return head;
    }

    public void setHead(CoreHeader head) {
        this.head = head;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * A null head counts as failure; only ret 0 counts as success.
     */
    public boolean isSuccess() {
        return head != null && head.getRet() == 0;
    }

    @Override
    public String toString() {
        return CoreJsonUtil.toString(this);
    }
}

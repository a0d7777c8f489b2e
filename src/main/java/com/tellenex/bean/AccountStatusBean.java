package com.tellenex.bean;

/**
 * 账号状态，客户端未使用其内容
 */
public class AccountStatusBean {
}

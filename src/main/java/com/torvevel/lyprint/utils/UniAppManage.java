/*
 * Declares an empty placeholder class in the utils package.
 */
package com.torvevel.lyprint.utils;

public class UniAppManage {}

// Pending stand-in for PrintPreviewActivity (issue 7) on javac's -sourcepath: only the cancel flag PrinterDeviceUtil reads; the real file wins once it compiles.
package com.torvevel.lyprint.ui.home;

public class PrintPreviewActivity {
    public static boolean isCanclePrint = false;
}

/*
 * Robolectric tests drive the app's printer screens and link utility while the test itself plays
 * the printer at the far end of a shadowed Bluetooth socket. Bytes the app sends are read from the
 * socket's output sink with take, and printer replies are pushed into its input feeder with reply.
 * The helpers poll with short sleeps and keep running the main looper, so the app's background
 * read thread and its UI callbacks both make progress. Results are read back from dialogs, toasts,
 * list rows and shared preferences. Bitmap encoding is checked on its own by replaying the packets
 * with ESC/POS meaning and recomputing each packet's CRC.
 */
package com.torvevel.lyprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.core.util.CoreJsonUtil;
import com.feasycom.controler.FscSppApiImp;
import com.torvevel.lyprint.ui.TestActivity;
import com.torvevel.lyprint.ui.home.DeviceDetailActivity;
import com.torvevel.lyprint.ui.home.DeviceListActivity;
import com.torvevel.lyprint.ui.home.DeviceNameUpdateActivity;
import com.torvevel.lyprint.ui.home.PrintPreviewActivity;
import com.torvevel.lyprint.ui.home.bean.DeviceBean;
import com.torvevel.lyprint.utils.CommonUtils;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.torvevel.lyprint.server.BackendServer;
import com.torvevel.lyprint.utils.print.PrinterUtil;
import com.torvevel.lyprint.widget.CommonListItem;
import com.torvevel.lyprint.widget.ErrorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Printer: the test answers as the printer through the Bluetooth socket streams.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * Every helper that builds a device, socket, saved entry or preference key uses this one
     * address, so the tests agree on which printer they mean.
     */
    private static final String MAC = "00:11:22:33:AA:BB";
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Stays null until connect or a connecting click has run; take, reply and tearDown all go
     * through it.
     */
    private ShadowBluetoothSocket socket;
    /**
     * Collects what each send callback reports, in arrival order: a Boolean for callback and the
     * String for onError, so one list shows both success and failure outcomes.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        // 单例在同一沙箱的测试间保留，各测试从新的 Application 与主线程重新创建
        ReflectionHelpers.setStaticField(PrinterDeviceUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(FscSppApiImp.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The tests assume Bluetooth is on and every permission the screens ask for is granted, so
        // no grant prompt stands between a click and the link.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Location mode is set to high accuracy so code that reads this setting finds location
        // switched on before it starts a scan.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Preferences persist across tests, and saved device lists or names would otherwise leak
        // from one test into the next.
        ApexmicApp.sp().clear();
        // These static fields hold the debug log and a cancel flag, which outlive the activities
        // and must be reset by hand.
        TestActivity.receiveMsg = "";
        TestActivity.sendMsg = "";
        PrintPreviewActivity.isCanclePrint = false;
    }

    @After
    public void tearDown() throws IOException {
        if (socket != null) socket.getInputStreamFeeder().close();   // 结束读线程
    }

    // ---- command encoding ----

    @Test
    public void printPicPacketsMatchDarkPixelsAndCrc() {
        // The image is 400 by 250 pixels: rows 0 to 247 carry a diagonal pattern, row 248 stays
        // blank and row 249 holds five isolated dots.
        Bitmap bitmap = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Set<Point> dark = new HashSet<>();
        // (x + y) % 5 == 0 marks one pixel in five along each row. For example, row 0 gets x = 0,
        // 5, 10, and row 1 gets x = 4, 9, 14.
        for (int x = 0; x < 400; x++) for (int y = 0; y < 248; y++) if ((x + y) % 5 == 0) dark.add(new Point(x, y));
        for (int x : new int[]{3, 19, 40, 47, 60}) dark.add(new Point(x, 249));   // 单行尾部：一字节与两字节的空隙
        for (Point p : dark) bitmap.setPixel(p.x, p.y, Color.BLACK);

        // Each element is one packet to send. The loop below checks each packet's framing and then
        // replays its drawing commands in order.
        List<byte[]> packets = PrinterUtil.printPic(bitmap);

        // The whole image is expected to fit in exactly two packets.
        assertEquals(2, packets.size());
        Set<Point> printed = new HashSet<>();
        int[] at = {0, 0};
        for (int i = 0; i < packets.size(); i++) {
            byte[] p = packets.get(i);
            // Bytes 4 and 5 hold the packet length minus 4, low byte first. A 1000-byte packet
            // would carry 996 there, as 0xE4 then 0x03.
            assertEquals(p.length - 4, (p[4] & 0xFF) | (p[5] & 0xFF) << 8);
            // The CRC covers everything from byte 2 up to the four CRC bytes, which close the
            // packet in big-endian order.
            assertEquals(crc(p, 2, p.length - 4), readInt(p, p.length - 4));
            // The first seven bytes form a fixed header, and the only varying part is the length
            // copied from bytes 4 and 5.
            assertArrayEquals(new byte[]{0x1F, 0x70, 2, 0, p[4], p[5], 0}, Arrays.copyOfRange(p, 0, 7));
            boolean last = i == packets.size() - 1;
            // Only the final packet carries this fixed seven-byte trailer just before its CRC, so
            // its replay must stop 11 bytes from the end rather than 4.
            if (last) assertArrayEquals(PrinterUtil.hexToBytes("1F700000000001"), Arrays.copyOfRange(p, p.length - 11, p.length - 4));
            // The at array carries the drawing position from one packet into the next, since the
            // image's commands run on across packet borders.
            replay(p, 7, p.length - (last ? 11 : 4), at, printed);
        }
        // Set equality fails on a missing dot and on an extra dot alike.
        assertEquals(dark, printed);
    }

    // ---- link and job transport ----

    @Test
    public void sendDataAdvancesResendsFinishesAndReportsDrop() throws Exception {
        Activity host = Robolectric.buildActivity(TestActivity.class).setup().get();
        connect();
        byte[] p1 = {0x1B, 0x40, 1}, p2 = {0x1B, 0x40, 2};
        // The job holds two packets. Before any packet goes out, the app has to pass two status
        // queries.
        PrinterDeviceUtil.getInstance().sendData(new ArrayList<>(Arrays.asList(p1, p2)), callback());

        answerStatusQueries();
        assertArrayEquals(p1, take(3));
        // An A5 01 00 acknowledgement moves the job on to the next packet.
        reply(0xA5, 0x01, 0x00);
        assertArrayEquals(p2, take(3));
        reply(0xA5, 0x01, 0x80);                     // 重传位
        assertArrayEquals(p2, take(3));
        reply(0xA5, 0x01, 0x00);
        // Acknowledging the last packet must not complete the job; only the C0 reply that follows
        // does.
        assertFalse(results.contains(true));
        reply(0xC0);                                 // 页打印完成
        waitFor(() -> results.contains(true));

        // A second job on the same link shows the utility can run again after a finished job, and
        // that a one-packet job also waits for C0.
        PrinterDeviceUtil.getInstance().sendData(new ArrayList<>(Arrays.asList(p1)), callback());
        answerStatusQueries();
        assertArrayEquals(p1, take(3));
        reply(0xA5, 0x01, 0x00);                     // 末包的应答不算失败，C0 才算完成
        reply(0xC0);
        waitFor(() -> results.size() > 1);
        assertEquals(Arrays.asList(true, true), results);

        PrinterDeviceUtil.getInstance().sendData(new ArrayList<>(Arrays.asList(p1)), callback());
        // The status queries here are answered by hand because the second one gets a different
        // reply.
        assertArrayEquals(new byte[]{0x10, 0x04, 0x02}, take(3));
        reply(0x12);
        assertArrayEquals(new byte[]{0x10, 0x04, 0x03}, take(3));
        reply(0x16);                                 // 第二段查询：不能打印，任务报失败、不发包
        waitFor(() -> results.size() > 2);
        // Index 2 is the third job's result, since the first two jobs each added true.
        assertEquals(false, results.get(2));

        PrinterDeviceUtil.getInstance().sendData(new ArrayList<>(Arrays.asList(p1)), callback());
        answerStatusQueries();
        assertArrayEquals(p1, take(3));
        // Closing the feeder ends the app's input stream while a job is still waiting for its
        // acknowledgement.
        socket.getInputStreamFeeder().close();       // 链路断开
        waitFor(() -> results.contains("蓝牙连接断开"));
        waitFor(() -> !PrinterDeviceUtil.getInstance().isConnected());
        idle();
        // Once the link drops, the disconnected message also shows in a dialog over the host
        // activity.
        assertTrue(dialogText().contains(host.getString(R.string.blue_dis_connected)));
    }

    @Test
    public void framesSplitAcrossReadsAreJoined() {
        Robolectric.buildActivity(TestActivity.class).setup();
        PrinterDeviceUtil util = PrinterDeviceUtil.getInstance();
        List<String> frames = new ArrayList<>();
        // Only a receive listener is installed here, and no link is needed because the test calls
        // doWhenReceivedData directly. Every frame the utility assembles arrives as a hex string.
        util.sendData(new byte[0], data -> frames.add(PrinterDeviceUtil.byteToHex(data)));
        // The reads are cut on purpose: the first read stops inside the A5 frame, and later reads
        // finish one frame and start the next.
        util.doWhenReceivedData(new byte[]{(byte) 0xA5, 0x01});
        util.doWhenReceivedData(new byte[]{0x00, 0x5F, (byte) 0x84});
        util.doWhenReceivedData(new byte[]{0x02, 0x03});
        util.doWhenReceivedData(new byte[]{0x00, 0x10, 0x00, 0x00, 0x00, (byte) 0xC0});
        assertEquals(Arrays.asList("A50100", "5F84020300", "10000000", "C0"), frames);
    }

    // ---- find and connect ----

    @Test
    public void findingPrinterListsItAndConnectingSavesIt() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Reporting request code 100 as granted lets the activity start scanning. The short idle
        // that follows covers any delay before discovery begins.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(adapter.isDiscovering());
        // Three devices are announced, with different names and one with no name at all, and only
        // the first is expected in the scan list.
        found("AP01-1234", MAC);
        found("XP02", "00:11:22:33:AA:CC");
        found(null, "00:11:22:33:AA:DD");
        RecyclerView scan = activity.findViewById(R.id.recyclerView_scan_device);
        layout(scan);
        assertEquals(1, scan.getAdapter().getItemCount());
        assertEquals("AP01-1234", ((TextView) scan.getChildAt(0).findViewById(R.id.text_device_name)).getText().toString());

        // Tapping the row starts a connection. socketOf returns the socket the app is using, so
        // the test can answer as the printer.
        scan.getChildAt(0).performClick();
        socket = shadowOf(socketOf());
        // The MAC shows up in the saved device list only after the connection succeeds, so the
        // test polls for it.
        waitFor(() -> ApexmicApp.sp().getString("MY_DEVICE_LIST").contains(MAC));
        RecyclerView mine = activity.findViewById(R.id.recyclerView_my_device);
        layout(mine);
        assertEquals(1, mine.getAdapter().getItemCount());
        // Once saved, the printer moves from the scan list to the my-devices list and is shown as
        // connected.
        assertEquals(0, scan.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, mine.getChildAt(0).findViewById(R.id.view_connected).getVisibility());
    }

    @Test
    public void savedPrinterConnectedBeforeTheListOpensItsDetails() throws Exception {
        Robolectric.buildActivity(TestActivity.class).setup();
        connect();
        // The saved entry is written after the link is up and before the list opens, so the list
        // must learn the connected state when it is created.
        ApexmicApp.sp().put("MY_DEVICE_LIST", "[{\"deviceMac\":\"" + MAC + "\",\"deviceName\":\"AP01-1234\",\"isMy\":true}]");
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView mine = activity.findViewById(R.id.recyclerView_my_device);
        layout(mine);
        View row = mine.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_connected).getVisibility());
        assertTrue(row.isEnabled());
        // Tapping the row of a connected saved printer opens the detail screen. The test then
        // builds that activity itself from the started intent.
        row.performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null
                && DeviceDetailActivity.class.getName().equals(next[0].getComponent().getClassName()));
        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, next[0]).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.text_disconnect).getVisibility());   // 已连接：可断开，并查询设备信息
        // Opening details while connected sends a three-byte device information query.
        assertArrayEquals(new byte[]{0x1D, 0x49, (byte) 0xE6}, take(3));
    }

    // ---- device details ----

    @Test
    public void deviceDetailsShowTheInfoReply() throws Exception {
        DeviceDetailActivity activity = openDetail();
        assertArrayEquals(new byte[]{0x1D, 0x49, (byte) 0xE6}, take(3));
        infoReply();
        // Power level 3 in the reply is shown as 60%. Polling here also waits out the reply being
        // split across two reads.
        waitFor(() -> "60%".equals(more(activity, R.id.view_power)));
        assertEquals("00000001", more(activity, R.id.view_device_version));
        assertEquals("0A0B0C0DABCD", more(activity, R.id.view_device_num));
        assertEquals("适中", more(activity, R.id.view_print_density));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_disconnect).getVisibility());
    }

    @Test
    public void powerOffTimeAndDensitySendTheirCommands() throws Exception {
        DeviceDetailActivity activity = openDetail();
        // Discards the information query sent when the screen opened, so the next take sees only
        // the command under test.
        take(3);
        activity.findViewById(R.id.view_close_time).performClick();
        // Wheel index 1 is the 30-minute choice. Confirming it sends an 11-byte command: a 7-byte
        // body followed by a 4-byte CRC over bytes 2 to 6.
        pick(1);
        byte[] cmd = take(11);
        assertArrayEquals(PrinterUtil.hexToBytes("1F710100070003"), Arrays.copyOfRange(cmd, 0, 7));
        assertEquals(crc(cmd, 2, 7), readInt(cmd, 7));
        assertEquals("30分钟", more(activity, R.id.view_close_time));

        // The density row is clicked only after an information reply has made it visible.
        infoReply();
        waitFor(() -> activity.findViewById(R.id.view_print_density).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.view_print_density).performClick();
        pick(2);
        // The density command is 7 bytes with no CRC, unlike the power-off command above.
        assertArrayEquals(PrinterUtil.hexToBytes("1F72000000000A"), take(7));
        assertEquals("偏浓", more(activity, R.id.view_print_density));
    }

    @Test
    public void firmwareUpdateDownloadsAndSendsTheFile() throws Exception {
        // The local backend serves the firmware file, and its files map gives the test the exact
        // bytes it expects to receive.
        BackendServer server = TestServer.start();
        DeviceDetailActivity activity = openDetail();
        take(3);
        infoReply();
        waitFor(() -> "00000001".equals(more(activity, R.id.view_device_version)));
        // Version 00000001 is shown by then, and tapping it leads to the upgrade prompt.
        activity.findViewById(R.id.view_device_version).performClick();
        waitFor(() -> dialogText().contains("是否将固件升级到最新版？"));
        clickText(ShadowDialog.getLatestDialog(), "好");
        // The app must forward the downloaded file unchanged, byte for byte, over the socket.
        byte[] firmware = server.files.get("firmware/AP01-2.bin");
        assertArrayEquals(firmware, take(firmware.length));
        // Eleven seconds of main-looper time pass after the transfer, and the link must be down
        // after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> !PrinterDeviceUtil.getInstance().isConnected());
    }

    @Test
    public void renamingNeedsANameAndKeepsIt() {
        Intent intent = new Intent(app, DeviceNameUpdateActivity.class).putExtra("name", "AP01-1234").putExtra("mac", MAC);
        DeviceNameUpdateActivity activity = Robolectric.buildActivity(DeviceNameUpdateActivity.class, intent).setup().get();
        EditText edit = activity.findViewById(R.id.edit_device_name);
        // An empty name must show a tip toast and keep the screen open.
        edit.setText("");
        activity.findViewById(R.id.title_right).performClick();
        assertEquals(activity.getString(R.string.device_edit_tip), toast());
        assertFalse(activity.isFinishing());
        edit.setText("客厅打印机");
        activity.findViewById(R.id.title_right).performClick();
        // A valid name is stored in preferences under the device's MAC as the key.
        assertEquals("客厅打印机", ApexmicApp.sp().getString(MAC));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disconnectAndForget() throws Exception {
        DeviceDetailActivity activity = openDetail();
        take(3);
        // Disconnect shows a toast, closes the screen and drops the link.
        activity.findViewById(R.id.text_disconnect).performClick();
        assertEquals("设备已断开", toast());
        assertTrue(activity.isFinishing());
        waitFor(() -> !PrinterDeviceUtil.getInstance().isConnected());

        // A saved custom name must replace the bean's name on the detail screen.
        ApexmicApp.sp().put(MAC, "客厅打印机");
        DeviceDetailActivity again = Robolectric.buildActivity(DeviceDetailActivity.class, detailIntent(DeviceBean.STATUS_NOCONNECT)).setup().get();
        assertEquals("客厅打印机", more(again, R.id.view_device_name));
        again.findViewById(R.id.text_remove).performClick();
        assertEquals("设备已忽略", toast());
        // Forgetting empties the saved list, which openDetail had filled, and clears the custom
        // name stored under the MAC.
        assertEquals("[]", ApexmicApp.sp().getString("MY_DEVICE_LIST"));
        assertEquals("", ApexmicApp.sp().getString(MAC));
    }

    @Test
    public void closedDeviceDetailsTakeNoMoreReplies() throws Exception {
        DeviceDetailActivity open = openDetail();
        take(3);
        // The second detail screen also sends its own information query when it opens, and the
        // take below consumes it.
        ActivityController<DeviceDetailActivity> closed = Robolectric.buildActivity(DeviceDetailActivity.class, detailIntent(DeviceBean.STATUS_CONNECTED)).setup();
        take(3);
        // Once destroyed, the second screen must not react to the reply that follows, while the
        // first one still does.
        closed.pause().stop().destroy();
        infoReply();
        waitFor(() -> "60%".equals(more(open, R.id.view_power)));
        assertEquals("", more(closed.get(), R.id.view_power));
    }

    // ---- connect prompt, status errors, debug log ----

    @Test
    public void goConnectPromptOpensTheDeviceList() {
        Activity host = Robolectric.buildActivity(TestActivity.class).setup().get();
        // With no printer connected, toDeviceConnect returns false and shows a prompt instead.
        assertFalse(CommonUtils.toDeviceConnect(true));
        assertTrue(dialogText().contains(host.getString(R.string.device_connect_dialog_msg)));
        clickText(ShadowDialog.getLatestDialog(), host.getString(R.string.go_to_connect));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(DeviceListActivity.class.getName(), next[0].getComponent().getClassName());
        // The device list is opened with a form extra of dialog.
        assertEquals("dialog", next[0].getStringExtra("form"));
    }

    @Test
    public void paperOutStatusOpensTheErrorDialog() throws Exception {
        Activity host = Robolectric.buildActivity(TestActivity.class).setup().get();
        connect();
        // This four-byte frame arrives with no job running, so the error dialog is driven by
        // incoming status alone.
        reply(0x10, 0x00, 0x0C, 0x00);               // 4字节状态：缺纸
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.getString(R.string.out_of_paper), ((TextView) dialog.findViewById(R.id.text_msg)).getText().toString());
    }

    @Test
    public void debugLogShowsAndClearsTheHexLog() throws Exception {
        Robolectric.buildActivity(TestActivity.class).setup();
        connect();
        // The status query goes out through the single-array form of sendData. It and the 5A
        // answer must both land in the static debug logs.
        PrinterDeviceUtil.getInstance().sendData(PrinterUtil.queryPrinterRealTime((byte) 2).get(0));
        take(3);
        reply(0x5A);
        waitFor(() -> TestActivity.receiveMsg.contains("5A"));
        // A fresh TestActivity shows logs gathered before it existed, because the logs live in
        // static fields.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        TextView send = activity.findViewById(R.id.text_send), receive = activity.findViewById(R.id.text_receive);
        assertTrue(send.getText().toString().contains("100402"));
        assertTrue(receive.getText().toString().contains("5A"));
        // Clearing empties both views and the static send log.
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("", send.getText().toString());
        assertEquals("", receive.getText().toString());
        assertEquals("", TestActivity.sendMsg);
    }

    // ---- the printer's side ----

    private void connect() {
        // The utility singleton is created before the link is opened, and the method returns only
        // once it reports a connection.
        PrinterDeviceUtil.getInstance();
        FscSppApiImp.getInstance().connect(MAC);
        socket = shadowOf(socketOf());
        waitFor(() -> PrinterDeviceUtil.getInstance().isConnected());
    }

    /**
     * Callers use this to get the app's socket. Its shadow gives the test the feeder and sink that
     * make up the printer's side of the link.
     */
    private BluetoothSocket socketOf() {
        try {
            return adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(FscSppApiImp.SPP_UUID);   // 所有设备共用的同一个
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Leaves a connected detail screen that has just sent its information query, which callers
     * usually consume with take(3).
     */
    private DeviceDetailActivity openDetail() {
        Robolectric.buildActivity(TestActivity.class).setup();
        connect();
        // The saved entry has no isMy field, unlike the one in
        // savedPrinterConnectedBeforeTheListOpensItsDetails.
        ApexmicApp.sp().put("MY_DEVICE_LIST", "[{\"deviceMac\":\"" + MAC + "\",\"deviceName\":\"AP01-1234\"}]");
        return Robolectric.buildActivity(DeviceDetailActivity.class, detailIntent(DeviceBean.STATUS_CONNECTED)).setup().get();
    }

    /**
     * The detail screen takes its device as a JSON DeviceBean in the device extra, and status
     * chooses between connected and not-connected behaviour.
     */
    private Intent detailIntent(int status) {
        DeviceBean bean = new DeviceBean();
        bean.setDeviceMac(MAC);
        bean.setDeviceName("AP01-1234");
        bean.setConnectStatus(status);
        bean.setIsMy(true);
        return new Intent(app, DeviceDetailActivity.class).putExtra("device", CoreJsonUtil.toString(bean));
    }

    /** 0xE6 查询的 0x5F 信息帧：设备号（末两字节 ≥ 0x80）、电量 3 级、版本 00000001、浓度 5，分两次读到 */
    private void infoReply() throws IOException {
        // The frame is written in two separate reads, so each test that uses it also checks that
        // the parts are joined.
        reply(0x5F, 0xE6, 0x07, 0x02, 0x08, 0x01, 0x0A, 0x0B, 0x0C, 0x0D);
        reply(0xAB, 0xCD, 0x00, 0x03, 0x00, 0x01, 0x02, 0x03, 0x04, 0x00, 0x00, 0x00, 0x01, 0x05);
    }

    /**
     * Both status queries come before the first job packet, and answering both with 0x12 lets the
     * job go ahead.
     */
    private void answerStatusQueries() throws Exception {
        assertArrayEquals(new byte[]{0x10, 0x04, 0x02}, take(3));
        reply(0x12);
        assertArrayEquals(new byte[]{0x10, 0x04, 0x03}, take(3));
        reply(0x12);
    }

    /**
     * Both the shadow device and the broadcast extra carry the name. The idle delivers the
     * ACTION_FOUND broadcast to the activity's receiver.
     */
    private void found(String name, String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name));
        idle();
    }

    /**
     * Each int is written as its low byte, and the flush makes the data visible to the app's read
     * thread.
     */
    private void reply(int... bytes) throws IOException {
        for (int b : bytes) socket.getInputStreamFeeder().write(b);
        socket.getInputStreamFeeder().flush();
    }

    /** 读取 App 发出的 n 个字节，等待期间让主线程运行 */
    private byte[] take(int n) throws IOException {
        // Reads exactly n bytes that the app sent, leaving any later bytes for the next call. For
        // example, with n = 11, four available bytes and then seven are read in two passes, and it
        // fails after 5 seconds without the full count.
        InputStream sink = socket.getOutputStreamSink();
        byte[] out = new byte[n];
        int got = 0;
        long end = System.currentTimeMillis() + 5000;
        while (got < n) {
            assertTrue("printer waited for " + n + " bytes, got " + got, System.currentTimeMillis() < end);
            if (sink.available() > 0) got += sink.read(out, got, Math.min(n - got, sink.available()));
            else pause();
        }
        return out;
    }

    /**
     * Polls for up to 5 seconds. The final idle runs UI work posted by the step that made the
     * condition true, so assertions right after see its effects.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause();
        }
        idle();
    }

    /**
     * Runs the main looper, then sleeps 5 ms so the link's background threads can move.
     */
    private void pause() {
        idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Runs every task currently due on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call makes a new callback object, while all of them append to the shared results list.
     */
    private PrinterDeviceUtil.OnSendCallback callback() {
        return new PrinterDeviceUtil.OnSendCallback() {
            @Override
            public void callback(boolean isSuccess) {
                results.add(isSuccess);
            }

            @Override
            public void onError(String msg) {
                results.add(msg);
            }
        };
    }

    /**
     * Sets the wheel in the latest dialog to the given index and confirms it, then runs the UI
     * work the click posts.
     */
    private void pick(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wheelview)).setCurrentItem(index);
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle();
    }

    /** blankj 的 Toast 带自己的视图 */
    private static String toast() {
        // The idle lets a toast posted from a click actually be shown before the latest one is
        // read.
        idle();
        View view = ShadowToast.getLatestToast().getView();
        return view instanceof TextView ? ((TextView) view).getText().toString()
                : ((TextView) view.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads the right-hand value text that a CommonListItem row shows.
     */
    private static String more(Activity activity, int id) {
        return ((CommonListItem) activity.findViewById(id)).getMoreString();
    }

    private static String dialogText() {
        StringBuilder text = new StringBuilder();
        // Returns an empty string when no dialog has been shown, so contains checks fail instead
        // of throwing.
        if (ShadowDialog.getLatestDialog() == null) return "";
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Walks the view tree depth first and appends each TextView's text on its own line, so
     * contains checks work no matter which view in the dialog holds the text.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), text);
    }

    /**
     * Clicks the first view in the dialog whose text contains the label. It throws
     * IndexOutOfBoundsException when none matches.
     */
    private static void clickText(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private static void layout(RecyclerView view) {
        // A RecyclerView creates its child rows only during layout, so getChildAt would return
        // null without this measure at 1080 wide with up to 1920 high.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** ESC/POS 语义回放一包的位图指令，位置 at 跨包延续；指令不得跨包 */
    private static void replay(byte[] p, int from, int to, int[] at, Set<Point> dots) {
        // at[0] is the x and at[1] the y of the drawing position. Each command must start with
        // 0x1B.
        int i = from;
        while (i < to) {
            assertEquals(0x1B, p[i]);
            int c = p[i + 1];
            // For ESC *, mode m decides the layout. With m == 34 each data byte is one vertical
            // column of 8 dots and x moves on by 1; with any other m each byte is 8 dots across
            // and x moves on by 8. Bits are read most significant first. For example, byte 0xA0 at
            // x = 16 in across mode marks x = 16 and 18, and x becomes 24.
            if (c == 0x2A) {
                int m = p[i + 2], n = (p[i + 3] & 0xFF) | (p[i + 4] & 0xFF) << 8;
                for (int k = 0; k < n; k++, at[0] += m == 34 ? 1 : 8)
                    for (int bit = 0; bit < 8; bit++)
                        if ((p[i + 5 + k] & (0x80 >> bit)) != 0) dots.add(m == 34 ? new Point(at[0], at[1] + bit) : new Point(at[0] + bit, at[1]));
                i += 5 + n;
            } else if (c == 0x4A) {
                at[1] += p[i + 2] & 0xFF;
                at[0] = 0;
                i += 3;
            } else {
                // The only other command allowed is ESC \, which moves x forward by a
                // little-endian 16-bit amount, for example 0x10 0x00 for 16 dots.
                assertEquals(0x5C, c);
                at[0] += (p[i + 2] & 0xFF) | (p[i + 3] & 0xFF) << 8;
                i += 4;
            }
        }
        // Ending exactly at to proves the last command ended at the packet's border, with none cut
        // off.
        assertEquals(to, i);
    }

    /** CRC-32/MPEG-2 式逐位计算，每个字节作为一个 32 位字输入 */
    private static long crc(byte[] p, int from, int to) {
        // Starts from all ones. The mask after every shift keeps the value within 32 bits inside
        // the long, so it compares directly with readInt's unsigned result.
        long crc = 0xFFFFFFFFL;
        for (int i = from; i < to; i++) {
            crc ^= p[i] & 0xFF;
            for (int b = 0; b < 32; b++) crc = ((crc & 0x80000000L) != 0 ? (crc << 1) ^ 0x04C11DB7L : crc << 1) & 0xFFFFFFFFL;
        }
        return crc;
    }

    /**
     * Reads four bytes as one unsigned big-endian value. For example, 00 00 01 02 gives 258.
     */
    private static long readInt(byte[] p, int at) {
        return (p[at] & 0xFFL) << 24 | (p[at + 1] & 0xFFL) << 16 | (p[at + 2] & 0xFFL) << 8 | (p[at + 3] & 0xFFL);
    }
}

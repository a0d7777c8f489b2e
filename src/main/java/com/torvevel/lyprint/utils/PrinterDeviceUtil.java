/*
 * Keeps one shared link to a Bluetooth SPP printer through the Feasycom API: it scans for devices
 * whose names contain AP01, tracks the connected device in currentDevice, and relays scan,
 * connection and data events over RxBus. Incoming packets are joined into whole frames by
 * doWhenReceivedData, which parses each frame, posts it and hands it to the one listener stored by
 * the latest sendData(byte[], listener) call. A print job first runs checkPrinter (status queries
 * 2 then 3), then sends its packets one at a time, each step started by the reply to the one
 * before. The receive buffer, the current job and the listener field are shared by all requests,
 * and PrintPreviewActivity.isCanclePrint stops a job at each step.
 */
package com.torvevel.lyprint.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.rxjava.RxBus;
import com.core.util.CoreJsonUtil;
import com.core.widget.CommonAlertDialog;
import com.feasycom.bean.BluetoothDeviceWrapper;
import com.feasycom.controler.FscSppApi;
import com.feasycom.controler.FscSppApiImp;
import com.feasycom.controler.FscSppCallbacksImp;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.TestActivity;
import com.torvevel.lyprint.ui.home.PrintPreviewActivity;
import com.torvevel.lyprint.ui.home.bean.DeviceBean;
import com.torvevel.lyprint.utils.print.PackageResponse;
import com.torvevel.lyprint.utils.print.PrinterUtil;
import com.torvevel.lyprint.utils.print.UnsignedUtils;
import com.torvevel.lyprint.widget.ErrorDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.Arrays;
import java.util.List;

public class PrinterDeviceUtil {
    public static final String TAG = "PrinterDeviceUtil";
    /**
     * A name passes isFilter only if it contains every entry here.
     */
    private static final List<String> FILTER_NAMES = Arrays.asList("AP01");

    /**
     * Passed unchanged to every sppApi.startScan call.
     */
    private static final int SCAN_TIMEOUT = 20000;
    private static PrinterDeviceUtil instance;
    private FscSppApi sppApi;
    private DeviceBean currentDevice;
    private boolean isInited = false;
    /**
     * Bytes of a frame that is not yet complete, kept between packetReceived calls; set to null on
     * connect, on disconnect and once the buffer is fully used.
     */
    private byte[] receivedData;
    /**
     * The running multi-packet job; sppDisconnected reports an error to its callback, and the C0
     * reply sets it back to null.
     */
    private SendCmd sendCmd;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that first calls
     * getInstance; the delayed scan and all polling retries run there.
     */
    private Handler mHandler;
    private CommonAlertDialog mCommonAlertDialog;
    private ErrorDialog errorDialog;
    /**
     * Gets every complete frame until the next sendData(byte[], listener) replaces it; nothing
     * here sets it back to null.
     */
    private OnBlePacketReceivedBack onBlePacketReceivedBack;

    /**
     * Double-checked locking; the first call also runs init, which registers the SPP callbacks.
     */
    public static PrinterDeviceUtil getInstance() {
        if (instance == null) {
            synchronized (PrinterDeviceUtil.class) {
                if (instance == null) {
                    instance = new PrinterDeviceUtil();
                }
            }
        }
        return instance;
    }

    private PrinterDeviceUtil() {
        mHandler = new Handler();
        init();
    }

    /**
     * The isInited guard means later calls do not register the callbacks or initialize the API a
     * second time.
     */
    public void init() {
        if (isInited) {
            return;
        }
        sppApi = FscSppApiImp.getInstance();
        sppApi.setCallbacks(mFscSppCallbacksImp);
        sppApi.initialize();
        isInited = true;
    }

    /**
     * The top activity is cast to FragmentActivity for RxPermissions, so it must be one.
     */
    public void startScan() {
        new RxPermissions((FragmentActivity) ActivityUtils.getTopActivity()).request(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe(granted -> {
            // A denial only shows a toast; the scan code below still runs.
            if (!granted) {
                ToastUtils.showShort("请开启蓝牙相关权限");
            }
            if (sppApi.isBtEnabled()) {
                // Stopping first restarts any scan already running, so the timeout counts from
                // now.
                sppApi.stopScan();
                sppApi.startScan(SCAN_TIMEOUT);
            } else {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // With no adapter on the device, nothing is scanned and no event is posted.
                if (ObjectUtils.isNotEmpty(adapter)) {
                    // enable() returns before the adapter is on, so the scan waits instead of
                    // starting at once.
                    adapter.enable();
                    // 打开蓝牙后延迟1秒再扫描
                    mHandler.postDelayed(() -> {
                        sppApi.stopScan();
                        sppApi.startScan(SCAN_TIMEOUT);
                    }, 1000);
                }
            }
        });
    }

    public void stopScan() {
        sppApi.stopScan();
    }

    public void disconnect() {
        sppApi.disconnect();
    }


    public FscSppApi getSppApi() {
        return sppApi;
    }

    /**
     * Receives the library's events; each override calls super first and then relays the event
     * over RxBus.
     */
    private FscSppCallbacksImp mFscSppCallbacksImp = new FscSppCallbacksImp() {
        @Override
        public void sppDeviceFound(BluetoothDeviceWrapper device, int rssi) {
            super.sppDeviceFound(device, rssi);
            String deviceName = device.getName();
            LogUtils.e(TAG, "sppDeviceFound", deviceName, "localName:" + device.getCompleteLocalName());
            // Rejected names are only logged, so subscribers see just matching devices.
            if (isFilter(deviceName)) {
                LogUtils.e(TAG, "sppDeviceFound", deviceName + "不符合条件被过滤");
                return;
            }
            DeviceBean deviceBean = new DeviceBean();
            deviceBean.setDeviceMac(device.getAddress());
            deviceBean.setDeviceName(deviceName);
            // Each found device is posted with connect status 2, as a JSON string that subscribers
            // must parse back.
            deviceBean.setConnectStatus(2);
            RxBus.post("DEVICE_FOUND", CoreJsonUtil.toString(deviceBean));
        }

        @Override
        public void startScan() {
            // Scan start and stop are posted as RxBus events with no payload.
            super.startScan();
            LogUtils.e(TAG, "startScan");
            RxBus.post("DEVICE_START_SCAN");
        }

        @Override
        public void stopScan() {
            super.stopScan();
            LogUtils.e(TAG, "stopScan");
            RxBus.post("DEVICE_STOP_SCAN");
        }


        @Override
        public void sppConnected(BluetoothDevice device) {
            // Any partial frame left from an earlier link is dropped so it is not joined to this
            // link's data.
            super.sppConnected(device);
            LogUtils.e(TAG, "sppConnected");
            DeviceBean deviceBean = toDeviceBean(device);
            deviceBean.setConnectStatus(DeviceBean.STATUS_CONNECTED);
            receivedData = null;
            currentDevice = deviceBean;
            ActivityUtils.getTopActivity().runOnUiThread(() -> {
                RxBus.post("DEVICE_CONNECTED", CoreJsonUtil.toString(deviceBean));
            });
        }

        @Override
        public void sppDisconnected(BluetoothDevice device) {
            // The dialog shows only if the stored device was connected, so a disconnect reported
            // while not connected shows none.
            super.sppDisconnected(device);
            LogUtils.e(TAG, "sppDisconnected");
            if (ObjectUtils.isNotEmpty(currentDevice) && currentDevice.getConnectStatus() == DeviceBean.STATUS_CONNECTED) {
                showCommonDialog();
            }

            if (ObjectUtils.isNotEmpty(sendCmd) && ObjectUtils.isNotEmpty(sendCmd.sendCallback)) {
                // A job that is still running learns of the lost link through onError rather than
                // callback(false).
                sendCmd.sendCallback.onError("蓝牙连接断开");
            }
            receivedData = null;
            DeviceBean deviceBean = toDeviceBean(device);
            deviceBean.setConnectStatus(DeviceBean.STATUS_NOCONNECT);
            currentDevice = deviceBean;
            ActivityUtils.getTopActivity().runOnUiThread(() -> {
                RxBus.post("DEVICE_DISCONNECTED", CoreJsonUtil.toString(deviceBean));
            });
        }

        @Override
        public void connectProgressUpdate(BluetoothDevice device, int percent) {
            super.connectProgressUpdate(device, percent);
        }

        @Override
        public void sendPacketProgress(BluetoothDevice device, int status, byte[] bytes) {
            super.sendPacketProgress(device, status, bytes);
        }

        @Override
        public void packetReceived(byte[] bytes, String uuid, String mac) {
            // Appends a timestamped hex dump to TestActivity.receiveMsg before the bytes are
            // reassembled.
            super.packetReceived(bytes, uuid, mac);
            TestActivity.receiveMsg += new StringBuffer().append(TimeUtils.getNowString()).append("------\r\n").append(byteToHex(bytes)).append("\r\n").toString();
            doWhenReceivedData(bytes);
        }

        @Override
        public void otaProgressUpdate(int status, int percent) {
            super.otaProgressUpdate(status, percent);
        }

        @Override
        public void atCommandCallBack(String type, String command, String uuid) {
            super.atCommandCallBack(type, command, uuid);
        }

    };


    /**
     * Dismisses any earlier dialog first so only one is on screen; an exception from that dismiss
     * is printed and ignored.
     */
    private void showCommonDialog() {
        Activity activity = ActivityUtils.getTopActivity();
        if (ObjectUtils.isNotEmpty(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ObjectUtils.isNotEmpty(mCommonAlertDialog)) {
                        try {
                            mCommonAlertDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.blue_dis_connected));
                    builder.setLeftBtn(activity.getString(R.string.cancel));
                    builder.setRightBtn(activity.getString(R.string.confirm), (dialog, which) -> dialog.dismiss());
                    mCommonAlertDialog = builder.show();
                }
            });
        }
    }

    /**
     * Reuses the current error dialog when its activity is in the same task as the top activity;
     * otherwise replaces it with one on the top activity, then shows the given response code.
     */
    private void showErrorDialog(int tag) {
        Activity activity = ActivityUtils.getTopActivity();
        if (ObjectUtils.isNotEmpty(activity)) {
            activity.runOnUiThread(() -> {
                if (ObjectUtils.isNotEmpty(errorDialog)) {
                    Activity currentActivity = errorDialog.getCurrentActivity();
                    boolean isEqual = false;
                    if (ObjectUtils.isNotEmpty(currentActivity) && ObjectUtils.equals(currentActivity.getTaskId(), activity.getTaskId())) {
                        isEqual = true;
                    }
                    if (!isEqual) {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }
                }
                if (ObjectUtils.isEmpty(errorDialog)) {
                    errorDialog = new ErrorDialog(activity);
                }
                errorDialog.showError(tag);
            });
        }
    }

    /**
     * If dismiss throws, the field keeps the old dialog.
     */
    private void dismissErrorDialog() {
        try {
            if (ObjectUtils.isNotEmpty(errorDialog)) {
                errorDialog.dismiss();
                errorDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies only name and MAC; callers set the status.
     */
    private DeviceBean toDeviceBean(BluetoothDevice bluetoothDevice) {
        DeviceBean bean = new DeviceBean();
        bean.setDeviceName(bluetoothDevice.getName());
        bean.setDeviceMac(bluetoothDevice.getAddress());
        return bean;
    }


    /**
     * Returns true to reject. "AP01-12" is kept; "XP02", null and "" are rejected.
     */
    private boolean isFilter(String deviceName) {
        // 名称为空或不包含指定名称的设备被过滤
        if (ObjectUtils.isEmpty(deviceName)) {
            return true;
        }

        for (String filter_name : FILTER_NAMES) {
            if (!deviceName.contains(filter_name)) {
                return true;
            }
        }
        return false;
    }

    public DeviceBean getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(DeviceBean currentDevice) {
        this.currentDevice = currentDevice;
    }

    /**
     * True only for a bean marked as the user's whose MAC matches the stored device, and only
     * while that device is connected.
     */
    public boolean isConnected(DeviceBean deviceBean) {
        return deviceBean.getIsMy()
                && ObjectUtils.isNotEmpty(currentDevice)
                && deviceBean.getDeviceMac().equals(currentDevice.getDeviceMac())
                && DeviceBean.STATUS_CONNECTED == currentDevice.getConnectStatus();
    }

    /**
     * Ignores which device it is; any stored device in the connected state counts.
     */
    public boolean isConnected() {
        return ObjectUtils.isNotEmpty(currentDevice) && DeviceBean.STATUS_CONNECTED == currentDevice.getConnectStatus();
    }

    /**
     * Needs at least one byte in the buffer or the new input, because the first byte is read
     * unconditionally. The first byte picks the frame length: 0xA5 gives 3, 0x5F gives a variable
     * length, a byte matching the 0x93 mask test gives 4, and any other byte gives 1.
     */
    public void doWhenReceivedData(byte[] bytes) {
        int newLength = ObjectUtils.isEmpty(bytes) ? 0 : bytes.length;
        byte[] totalData = ObjectUtils.isEmpty(receivedData) ? new byte[0] : receivedData;
        if (newLength > 0) {
            totalData = ArrayUtils.add(totalData, bytes);
        }
        boolean isTotal = true;
        int lengthOfCmd = 1;
        if (totalData[0] == (byte) 0xA5) {
            lengthOfCmd = 3;
            isTotal = totalData.length >= 3;
        } else if (totalData[0] == 0x5F) {
            // Header of 2 bytes, then one length byte per set bit of byte 1 minus one, then the
            // bodies. Byte 1 = 0x07 (three bits) gives totalLength 4; length bytes 0x05 and 0x03
            // give 4 + 8 = 12.
            lengthOfCmd = 2;
            isTotal = totalData.length >= 2;
            if (isTotal) {
                int totalLength = getCountOfBitOne(UnsignedUtils.getUnsignedByte(totalData[1])) - 1 + 2;
                isTotal = totalData.length >= totalLength;
                if (isTotal) {
                    int lenOfBody = 0;
                    // Each length byte is read unsigned, so 0xFF counts as 255.
                    for (int i = 2; i < totalLength; i++) {
                        lenOfBody += UnsignedUtils.getUnsignedByte(totalData[i]);
                    }
                    lengthOfCmd = totalLength + lenOfBody;
                    isTotal = lengthOfCmd <= totalData.length;
                }
            }
        } else if ((totalData[0] & 0x93) == 0x10) {
            // For example 0x14 & 0x93 = 0x10, so a frame starting with 0x14 is 4 bytes long.
            lengthOfCmd = 4;
            isTotal = totalData.length >= lengthOfCmd;
        }

        // A short frame waits in the buffer for the next packet.
        if (!isTotal) {
            receivedData = totalData;
        } else {
            byte[] resultData = ArrayUtils.subArray(totalData, 0, lengthOfCmd);
            LogUtils.e("接收到完整的数据,开始解析", byteToHex(resultData), "长度为" + lengthOfCmd);
            PackageResponse response = PrinterUtil.parseResponse(resultData, 0);
            response.result = resultData;

            // Any frame with a nonzero code opens the error dialog, whether or not a request is
            // waiting for it.
            if (response.code != 0) {
                showErrorDialog(response.code);
            }

            // The RxBus post goes to the UI thread, but the listener below runs on the thread that
            // received the data.
            ActivityUtils.getTopActivity().runOnUiThread(() -> {
                RxBus.post("BLUE_RECEIVED_DATA", response);
            });

            // The listener gets every frame, not just the reply it waits for, so listeners skip
            // frames of other types.
            if(ObjectUtils.isNotEmpty(onBlePacketReceivedBack)){
                onBlePacketReceivedBack.callback(resultData);
            }

            // Extra bytes are stored first and then parsed by a call with null input. A 3-byte
            // 0xA5 frame followed by two bytes of a 0x14 frame posts the first and leaves the two
            // bytes buffered.
            int remaining = totalData.length - lengthOfCmd;
            if (remaining > 0) {
                receivedData = ArrayUtils.subArray(totalData, lengthOfCmd, lengthOfCmd + remaining);
                doWhenReceivedData(null);
            } else {
                receivedData = null;
            }
        }
    }

    /**
     * Two uppercase hex digits per byte with no separators: {0x0A, (byte) 0xFF} gives "0AFF"; an
     * empty array gives "".
     */
    public static String byteToHex(byte[] bytes) {
        String strHex = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < bytes.length; n++) {
            strHex = Integer.toHexString(bytes[n] & 0xFF);
            sb.append((strHex.length() == 1) ? "0" + strHex : strHex);
        }
        return sb.toString().toUpperCase().trim();
    }

    /**
     * 发送报文
     */
    public void sendData(byte[] data) {
        // Hex longer than 200 characters (over 100 bytes) is logged as a short note instead of the
        // full dump.
        StringBuffer sb = new StringBuffer();
        String sendString = byteToHex(data);
        TestActivity.sendMsg += sb.append(TimeUtils.getNowString()).
                append("------\r\n").append(sendString.length() > 200 ? "发送了打印数据" : sendString).append("\r\n").toString();
        LogUtils.e("sendData 发送数据", sendString.length() > 200 ? "发送了打印数据" : sendString);
        FscSppApiImp.getInstance().send(data);
    }

    /**
     * 在尝试发送之前，确定下当前打印机的状态，如果不能打印，则进入轮询，无限查下去
     * 发送完毕会有一个callback
     *
     * @param data         发送的内容
     * @param sendCallback 回调
     */
    public void sendData(List<byte[]> data, OnSendCallback sendCallback) {
        // The caller's list is used as is, and it is cleared once the last packet gets a reply.
        checkPrinter(new OnCheckPrinterCallback() {
            @Override
            public void check(boolean canPrint) {
                // When the printer cannot print, the job is never recorded and callback(false) is
                // the only outcome.
                if (!canPrint) {
                    sendCallback.callback(false);
                    return;
                }
                dismissErrorDialog();
                SendCmd sendCmd = new SendCmd();
                sendCmd.data = data;
                sendCmd.sendCallback = sendCallback;
                // Stored so that a disconnect during the job reaches this callback through
                // onError.
                PrinterDeviceUtil.this.sendCmd = sendCmd;
                sendData(sendCmd.data, 0, sendCallback);
            }
        });
    }

    /**
     * 确定打印机状态轮询
     *
     * @param callback 触发级联回调
     */
    public void checkPrinter(OnCheckPrinterCallback callback) {
        // Once the print is cancelled, no check callback fires at all. Query 2 failing retries
        // every 500 ms with no limit; query 3 failing ends with check(false).
        if (PrintPreviewActivity.isCanclePrint) {
            return;
        }
        sendData(PrinterUtil.queryPrinterRealTime((byte) 2).get(0), bytes -> {
            if (PrintPreviewActivity.isCanclePrint) {
                return;
            }
            PackageResponse response = PrinterUtil.parseResponse(bytes, 2);
            // Other frames are skipped while the listener stays set, so the next frame is checked
            // the same way.
            if (8 != response.type) {
                return;
            }
            // 打印机不能打印时，提示错误并每500毫秒重新查询
            if (!response.canPrint()) {
                showErrorDialog(response.code);
                mHandler.postDelayed(() -> checkPrinter(callback), 500);
                return;
            }

            sendData(PrinterUtil.queryPrinterRealTime((byte) 3).get(0), bytes1 -> {
                if (PrintPreviewActivity.isCanclePrint) {
                    return;
                }
                PackageResponse response1 = PrinterUtil.parseResponse(bytes1, 3);
                if (8 != response1.type) {
                    return;
                }
                // 打印机不能打印时，提示错误并回调不可打印
                if (!response1.canPrint()) {
                    showErrorDialog(response1.code);
                    callback.check(false);
                    return;
                }
                dismissErrorDialog();
                callback.check(true);
            });
        });
    }

    /**
     * Replaces any listener already set, including one still waiting in another chain.
     */
    public void sendData(byte[] data, OnBlePacketReceivedBack onBlePacketReceivedBack) {
        this.onBlePacketReceivedBack = onBlePacketReceivedBack;
        sendData(data);
    }

    /**
     * Cancelling at any step ends the job with callback(false).
     */
    private void sendData(List<byte[]> data, int sendIndex, OnSendCallback sendCallback) {
        if (PrintPreviewActivity.isCanclePrint) {
            sendCallback.callback(false);
            return;
        }
        LogUtils.e("sendData", sendIndex + "/" + data.size());
        // After the last reply clears the list, a resend request arrives here with an empty list
        // and stops with no callback.
        if (sendIndex > 0 && data.size() == 0) {
            return;
        }
        // An empty list at index 0, or any index out of range, ends with callback(false).
        if (sendIndex <= -1 || sendIndex >= data.size()) {
            sendCallback.callback(false);
            return;
        }
        sendData(data.get(sendIndex), bytes -> {
            PackageResponse result = PrinterUtil.parseResponse(bytes, 0);
            LogUtils.e("sendData", "接收到完整数据包", result.code, byteToHex(bytes));
            // A reply with type 0 and code 0 moves on to the next packet; after the last one the
            // job waits for C0. Type 0 with bit 0x04 set in the code resends the same packet.
            if (result.code == 0 && result.type == 0 && sendIndex < data.size() - 1) {
                // Each packet's reply starts the next send, so packets go out strictly one after
                // another.
                sendData(data, sendIndex + 1, sendCallback);
            } else if (result.type == 0 && (result.code & 0x04) != 0) {
                sendData(data, sendIndex, sendCallback);
            }
            // Any reply to the last packet clears the list, so that packet's checks above no
            // longer match and only the C0 check below can still act.
            if (ObjectUtils.isNotEmpty(sendCallback) && sendIndex == data.size() - 1) {
                LogUtils.e("最后一个包发送完毕");
                // The listener set for the last packet stays registered, which is how the later C0
                // frame reaches the check below.
                data.clear();
            }
            // 当前消息被接收，并收到回复CO，继续发送下一页
            if (ObjectUtils.isNotEmpty(sendCallback) && result.code == 0 && result.type == 192) {
                // the job is done, so a later disconnect no longer reports to it
                sendCmd = null;
                // 192 is 0xC0, the reply the comment above names.
                sendCallback.callback(true);
                LogUtils.e("等待回复CO，继续下一页");
            }
        });
    }


    /**
     * 在打印前，查询是否有纸张，如果没有，则轮询
     * 直到有纸，再开始发送打印内容
     */
    private void sendDataWhenPageReady(List<byte[]> data, int sendIndex, OnSendCallback sendCallback) {
        // Does not read the cancel flag itself; the sendData it hands over to does. Frames of
        // other types are skipped.
        List<byte[]> query = PrinterUtil.queryPrinterRealTime((byte) 4);
        LogUtils.e(TAG, "查询是否有纸张", byteToHex(query.get(0)));
        sendData(query.get(0), new OnBlePacketReceivedBack() {
            @Override
            public void callback(byte[] resultData) {
                PackageResponse response = PrinterUtil.parseResponse(resultData, 4);
                if (8 != response.type) {
                    return;
                }
                LogUtils.e(TAG, "纸张查询结果", byteToHex(resultData));
                if (response.code == 0) {
                    LogUtils.e(TAG, "有纸了，延迟1秒继续发包");
                    // 可打印，则开始发包
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissErrorDialog();
                            sendData(data, sendIndex, sendCallback);
                        }
                    }, 1000);
                } else {
                    LogUtils.e(TAG, "还没纸张，延迟500ms再查");
                    // 每500毫秒查询一次纸张
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendDataWhenPageReady(data, sendIndex, sendCallback);
                        }
                    }, 500);
                }
            }
        });
    }


    /**
     * Each n & (n - 1) clears the lowest set bit: 0x0B (1011) goes to 1010, then 1000, then 0,
     * giving 3.
     */
    public static int getCountOfBitOne(int n) {
        int count = 0;
        while (n != 0) {
            n = n & (n - 1);
            count++;
        }
        return count;
    }

    /**
     * callback(true) comes from the C0 reply; callback(false) comes from a failed check, a cancel
     * or an index out of range; onError comes from a disconnect while a job is recorded.
     */
    public interface OnSendCallback {
        void callback(boolean isSuccess);

        void onError(String msg);
    }

    public interface OnCheckPrinterCallback {
        void check(boolean canPrint);
    }

    /**
     * Gets every complete frame while it is the stored listener, not only replies to its own
     * request.
     */
    public interface OnBlePacketReceivedBack{
        void callback(byte[] resultData);
    }

    /**
     * This class reads and writes the public fields directly rather than through the accessors.
     */
    public static class SendCmd {
        public List<byte[]> data;
        public OnSendCallback sendCallback;

        public List<byte[]> getData() {
            return data;
        }

        public void setData(List<byte[]> data) {
            this.data = data;
        }

        public OnSendCallback getSendCallback() {
            return sendCallback;
        }

        public void setSendCallback(OnSendCallback sendCallback) {
            this.sendCallback = sendCallback;
        }
    }

}

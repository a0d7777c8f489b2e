/*
 * Shows the details of one saved printer, passed in as JSON under the "device" extra. When that
 * printer is the one currently connected, it sends an info query over the printer link. The reply
 * comes back as a DeviceInfo on the RxBus "BLUE_RECEIVED_DATA" tag and fills in the battery,
 * version, device number and density rows. Clicks open bottom-sheet pickers that send close-time
 * and density commands, disconnect the printer, drop it from the saved list in shared preferences,
 * or check the server for newer firmware and send the downloaded file over the SPP link. RxBus
 * registration in initView is paired with unregistering in onDestroy.
 */
package com.torvevel.lyprint.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.CoreActivity;
import com.core.http.OnDownloadListener;
import com.core.http.ResponseSubscriber;
import com.core.http.RxHttpClient;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreJsonUtil;
import com.core.widget.CommonAlertDialog;
import com.core.widget.TitleBar;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.home.bean.DeviceBean;
import com.torvevel.lyprint.ui.mine.bean.VersionBean;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.torvevel.lyprint.utils.print.DeviceInfo;
import com.torvevel.lyprint.utils.print.PackageResponse;
import com.torvevel.lyprint.utils.print.PrinterUtil;
import com.torvevel.lyprint.widget.BottomSheetDialog;
import com.torvevel.lyprint.widget.CommonListItem;
import com.router.Router;

import java.util.Arrays;
import java.util.List;

/**
 * Path this screen is opened by through the router.
 */
@Route(path = "/app/devicedetail")
public class DeviceDetailActivity extends CoreActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private CommonListItem viewDeviceName;
    private CommonListItem viewDeviceMac;
    private CommonListItem viewDeviceVersion;
    private CommonListItem mViewDeviceNum;
    private TextView textDisconnect;
    private TextView textRemove;
    private CommonListItem viewPrintDensity;
    private CommonListItem mViewCloseTime;
    private CommonListItem viewPower;
    /**
     * Picker labels, index-aligned with closeTimeVals; init replaces them with localized strings
     * in the same order.
     */
    private List<String> closeTimes = Arrays.asList("10分钟", "30分钟", "60分钟", "永不关机");
    /**
     * Values sent to the printer: the entry at index i goes with label i of closeTimes.
     */
    private List<Integer> closeTimeVals = Arrays.asList(1, 3, 6, 165);
    private List<String> printDensity = Arrays.asList("偏淡", "适中", "偏浓");
    /**
     * Index-aligned with printDensity, so picking index 2 sends 10.
     */
    private List<Integer> printDensityVals = Arrays.asList(1, 5, 10);
    /**
     * Stays null when the intent has no extras; initDevice then returns early, but the name click
     * and removeDevice still use it.
     */
    private DeviceBean deviceBean;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_detail;
    }

    @Override
    protected void initView() {
        super.initView();
        // Needed for onBlueResponse to receive printer replies; onDestroy unregisters it.
        RxBus.register(this);
        titleBar = findViewById(R.id.title_bar);
        viewDeviceName = findViewById(R.id.view_device_name);
        viewDeviceMac = findViewById(R.id.view_device_mac);
        viewPrintDensity = findViewById(R.id.view_print_density);
        viewDeviceVersion = findViewById(R.id.view_device_version);
        textDisconnect = findViewById(R.id.text_disconnect);
        textRemove = findViewById(R.id.text_remove);
        mViewCloseTime = findViewById(R.id.view_close_time);
        viewPower = findViewById(R.id.view_power);
        mViewDeviceNum = findViewById(R.id.view_device_num);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Routes these views' clicks to onClick; the MAC, power and device-number rows are not
        // clickable.
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView(), viewDeviceName, viewPrintDensity, mViewCloseTime,
                viewDeviceVersion, textDisconnect, textRemove);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Localized labels keep the original order so indexes still match closeTimeVals.
        closeTimes = Arrays.asList(getString(R.string.ten_min),
                getString(R.string.thirty_min), getString(R.string.sixty_min), getString(R.string.never_close));

        // Same order as printDensityVals, so the picked index maps to the matching value.
        printDensity = Arrays.asList(getString(R.string.density_light), getString(R.string.density_middle),
                getString(R.string.density_dark));
        Bundle bundle = getIntent().getExtras();
        if (ObjectUtils.isNotEmpty(bundle)) {
            deviceBean = CoreJsonUtil.toObject(bundle.getString("device"), DeviceBean.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the info query is sent again each time this screen returns
        // while the printer is connected.
        initDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxBus.unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.view_close_time:
                showCloseTimeDialog();
                break;
            case R.id.view_print_density:
                showPrintDensityDialog();
                break;
            case R.id.text_disconnect:
                disconnectDevice();
                break;
            case R.id.text_remove:
                removeDevice();
                break;
            case R.id.view_device_name:
                // Passes the current name and MAC as string extras to the name-editing screen.
                Router.build("/app/devicenameedit").withString("name", deviceBean.getLocalName()).withString("mac",
                        deviceBean.getDeviceMac()).navigation();
                break;
            case R.id.view_device_version:
                versionCheck();
                break;
        }
    }

    private void waitForPaper() {
        // Only the first packet of the returned list is sent.
        List<byte[]> cmd = PrinterUtil.queryPrinterRealTime((byte) 0x04);
        LogUtils.e(TAG, "查询是否有纸张");

        PrinterDeviceUtil.getInstance().sendData(cmd.get(0), new PrinterDeviceUtil.OnBlePacketReceivedBack() {
            @Override
            public void callback(byte[] data) {
                PackageResponse response = PrinterUtil.parseResponse(data, 0x04);
                // Replies of any type other than 8 are ignored, with no re-query.
                if (8 != response.type) {
                    return;
                }
                LogUtils.e(TAG, "纸张查询结果", PrinterDeviceUtil.byteToHex(data));
                // Code 0 ends the polling; any other code queries again after 500 ms on the main
                // looper, repeating until paper is reported.
                if (response.code == 0) { // 有纸了

                    LogUtils.e(TAG, "有纸了，延迟1秒继续发包");

                } else {
                    LogUtils.e(TAG, "还没纸张，延迟500ms再查");
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitForPaper();
                        }
                    }, 500);
                }
            }
        });

    }

    private void initDevice() {
        if (ObjectUtils.isEmpty(deviceBean)) {
            return;
        }
        viewDeviceName.setMoreText(deviceBean.getLocalName());
        viewDeviceMac.setMoreText(deviceBean.getDeviceMac());
        DeviceBean connectedDevice = PrinterDeviceUtil.getInstance().getCurrentDevice();
        // All three must hold: a device is connected, it equals this bean, and this bean's stored
        // status is connected; otherwise the disconnect button and the info rows stay unset.
        if (ObjectUtils.isNotEmpty(connectedDevice) &&
                connectedDevice.equals(deviceBean) && deviceBean.getConnectStatus() == DeviceBean.STATUS_CONNECTED) {
            textDisconnect.setVisibility(View.VISIBLE);
            queryInfo();
        }
    }

    private void queryInfo() {
        LogUtils.e("queryInfo", 0xE6);
        // Only sends the query; the reply arrives later through onBlueResponse.
        List<byte[]> cmds = PrinterUtil.queryPrinterInfo((byte) 0xE6);
        PrinterDeviceUtil.getInstance().sendData(cmds.get(0));
    }

    private void updatePrinDensity(String density) {
        viewPrintDensity.setMoreText(density);
        viewPrintDensity.setVisibility(View.VISIBLE);
    }

    private void updateVersionInfo(String version) {
        viewDeviceVersion.setMoreText(version);
        viewPrintDensity.setVisibility(View.VISIBLE);
    }

    private void showCloseTimeDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        // The row's current text is passed as the preselected entry; the chosen index drives both
        // the label and closeTimeVals.
        dialog.setData(getString(R.string.close_time_setting), mViewCloseTime.getMoreString(), closeTimes, new BottomSheetDialog.OnItemSelectedListener() {
            @Override
            public void onSelected(int index) {
                mViewCloseTime.setMoreText(closeTimes.get(index));
                // For example, index 1 shows the second label and sends 3.
                setCloseTime(closeTimeVals.get(index));
            }
        });
        dialog.show();
    }

    private void setCloseTime(int closeTime) {
        List<byte[]> cmds = PrinterUtil.setCloseTime(closeTime);
        PrinterDeviceUtil.getInstance().sendData(cmds.get(0));
    }

    private void showPrintDensityDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setData(getString(R.string.print_density_set), viewPrintDensity.getMoreString(), printDensity, new BottomSheetDialog.OnItemSelectedListener() {
            @Override
            public void onSelected(int index) {
                viewPrintDensity.setMoreText(printDensity.get(index));
                // For example, index 0 shows the light label and sends 1.
                setDesity(printDensityVals.get(index));
            }
        });
        dialog.show();
    }

    private void setDesity(int desity) {
        List<byte[]> cmds = PrinterUtil.setFontDensity(desity, false);
        PrinterDeviceUtil.getInstance().sendData(cmds.get(0));
    }

    public void versionCheck() {
        // This text is filled only by onBlueResponse from hardVersion, so it is empty until the
        // printer has answered the info query.
        String moreString = viewDeviceVersion.getMoreString();
        if (StringUtils.isEmpty(moreString)) {
            ToastUtils.showShort("未获取到版本信息");
            return;
        }
        // The version text must be a decimal integer, or parseInt throws before any request is
        // made.
        int currentVersionNum = Integer.parseInt(moreString);
        AppApiService.checkVersion("firmware").subscribe(new ResponseSubscriber<List<VersionBean>>() {
            @Override
            public void onSuccess(List<VersionBean> versionBeans) {
                boolean isNew = false;
                // The first firmware entry whose version is greater wins and stops the loop. Other
                // channels, and versions that fail to parse, are skipped. For example, with
                // current 105 and entries 104 and 110, the dialog is offered for 110.
                for (VersionBean versionBean : versionBeans) {
                    if (!versionBean.getChannelName().equals("firmware")) {
                        continue;
                    }
                    try {
                        // 版本高的
                        if (Integer.parseInt(versionBean.getVersion()) > currentVersionNum) {
                            isNew = true;
                            showVersionUpdateDialog(versionBean.getUrl());
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Also shown when the server returns an empty list.
                if (!isNew) {
                    ToastUtils.showShort("已是最新版本");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                dismissProgress();
            }
        });
    }

    private CommonAlertDialog versionUpdateDialog;

    private void showVersionUpdateDialog(String url) {
        // Stops a second dialog from opening while one is still showing.
        if (ObjectUtils.isNotEmpty(versionUpdateDialog) && versionUpdateDialog.isShowing()) {
            return;
        }
        // Uses the top activity as context, not this one.
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(ActivityUtils.getTopActivity());
        builder.setTitle("新版本提示");
        builder.setMessage("是否将固件升级到最新版？");
        builder.setLeftBtn("不允许");
        builder.setRightBtn("好", (dialog, which) -> {
            dialog.dismiss();
            // The dialog is dismissed before the download starts.
            downFile(url);
        });
        versionUpdateDialog = builder.show();
    }

    private void downFile(String url) {
        String fileName = FileUtils.getFileName(url);
        // The download is expected to land at the download directory plus the URL's file name;
        // sendFile later reads this same path.
        String localUrl = AppConstants.PATH.DOWNLOAD + fileName;
        if (FileUtils.isFileExists(localUrl)) {
            // Deletes an earlier copy so the file found after download is the new one.
            FileUtils.delete(localUrl);
        }
        RxHttpClient.download(
                url, AppConstants.PATH.DOWNLOAD, new OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess() {
                        ToastUtils.showShort("下载成功");
                        // Sends the firmware file over the SPP link, then disconnects 10 seconds
                        // later.
                        PrinterDeviceUtil.getInstance().getSppApi().sendFile(localUrl);
                        // Handler() with no looper binds to the looper of the thread this callback
                        // runs on.
                        new Handler().postDelayed(() -> PrinterDeviceUtil.getInstance().disconnect(), 10000);
                    }

                    @Override
                    public void onDownloading(int progress) {
                        LogUtils.e(progress);
                    }

                    @Override
                    public void onDownloadFailed() {
                        ToastUtils.showShort("下载失败");
                    }
                });
    }

    private void disconnectDevice() {
        PrinterDeviceUtil.getInstance().disconnect();
        ToastUtils.showShort("设备已断开");
        finish();
    }

    private void removeDevice() {
        // The saved devices are kept as one JSON list under this key, and each device also has an
        // entry keyed by its MAC.
        String deviceString = ApexmicApp.sp().getString("MY_DEVICE_LIST");
        List<DeviceBean> deviceBeans = CoreJsonUtil.toList(deviceString, DeviceBean.class);
        // If the saved list is missing or empty, nothing is removed and the screen stays open.
        if (ObjectUtils.isNotEmpty(deviceBeans)) {
            // Removal matches on DeviceBean.equals, the same check initDevice uses.
            deviceBeans.remove(deviceBean);
            ApexmicApp.sp().remove(deviceBean.getDeviceMac());
            if (PrinterDeviceUtil.getInstance().isConnected(deviceBean)) {
                PrinterDeviceUtil.getInstance().disconnect();
            }
            // The list is written back only after the per-device entry is removed and any live
            // connection to this device is closed.
            ApexmicApp.sp().put("MY_DEVICE_LIST", CoreJsonUtil.toString(deviceBeans));
            ToastUtils.showShort("设备已忽略");
            finish();
        }
    }

    @Subscribe(tags = {@Tag("BLUE_RECEIVED_DATA")}, thread = EventThread.MAIN_THREAD)
    public void onBlueResponse(PackageResponse response) {
        // Returns when the response is null or carries no value.
        if (!ObjectUtils.isNotEmpty(response) || !ObjectUtils.isNotEmpty(response.value)) {
            return;
        }
        /* 查询设备信息回调 */
        if (response.value instanceof DeviceInfo) {
            LogUtils.e("查询设备信息回调", response.value.toString());
            DeviceInfo deviceInfo = (DeviceInfo) response.value;
            if (deviceInfo.battery > 0) {
                // The battery level is scaled by 20, so a level of 3 shows "60%"; a level of 0 or
                // less leaves the row unchanged.
                viewPower.setMoreText((deviceInfo.battery * 20) + "%");
            }
            if (ObjectUtils.isNotEmpty(deviceInfo.hardVersion) && deviceInfo.hardVersion.length() > 8) {
                // Keeps the text from index 8 onward, so a 12-character hardVersion yields its
                // last 4 characters; strings of 8 or fewer characters are skipped.
                updateVersionInfo(deviceInfo.hardVersion.substring(8, deviceInfo.hardVersion.length()));
            }
            if (ObjectUtils.isNotEmpty(deviceInfo.deviceId)) {
                mViewDeviceNum.setMoreText(deviceInfo.deviceId);
            }
            if (ObjectUtils.isNotEmpty(deviceInfo.getDensityMsg())) {
                viewPrintDensity.setMoreText(deviceInfo.getDensityMsg());
            }
        }
    }
}

/*
 * Shows two Bluetooth printer lists: saved devices read from the MY_DEVICE_LIST preference, and
 * devices found by a scan through PrinterDeviceUtil. Once location is on and coarse location is
 * granted, load fills the saved list, auto-connects its first entry and then starts the scan. Scan
 * and connection events arrive over RxBus as JSON strings and move entries between scanDeviceList
 * and myDeviceList. A connection of a listed device moves it to the front of myDeviceList and
 * re-saves that list. Both lists are the same objects the adapters hold, so the handlers change
 * them in place and then notify.
 */
package com.torvevel.lyprint.ui.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.CoreActivity;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreJsonUtil;
import com.core.widget.TitleBar;
import com.feasycom.controler.FscSppApiImp;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.adapter.DeviceListAdapter;
import com.torvevel.lyprint.ui.home.bean.DeviceBean;
import com.torvevel.lyprint.utils.CommonUtils;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.router.Router;

import java.util.ArrayList;
import java.util.List;

/**
 * Reached through the /app/devicelist route; an optional "form" extra equal to "dialog" makes the
 * screen close itself after a connection event.
 */
@Route(path = "/app/devicelist")
public class DeviceListActivity extends CoreActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private TextView textMyDevice;
    private ProgressBar progressbarScaning;
    private RecyclerView recyclerViewMyDevice;
    private RecyclerView recyclerViewScanDevice;
    private View layoutScanCode;

    /**
     * Saved devices, most recent connection first; this list object is handed to myDeviceAdapter,
     * so it is only cleared and refilled, never replaced.
     */
    private List<DeviceBean> myDeviceList = new ArrayList<>();
    /**
     * Devices reported by the current scan that are not already in either list; repeats are
     * dropped in deviceFound.
     */
    private List<DeviceBean> scanDeviceList = new ArrayList<>();
    private DeviceListAdapter myDeviceAdapter;
    private DeviceListAdapter scanDeviceAdapter;
    /**
     * Origin taken from the "form" extra; only the value "dialog" changes behaviour, in
     * deviceConnected.
     */
    private String form = "";

    private PrinterDeviceUtil mPrinterDeviceUtil;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_list;
    }

    @Override
    protected void initView() {
        super.initView();
        titleBar = findViewById(R.id.title_bar);
        textMyDevice = findViewById(R.id.text_my_device);
        progressbarScaning = findViewById(R.id.progressbar_scaning);
        recyclerViewMyDevice = findViewById(R.id.recyclerView_my_device);
        recyclerViewScanDevice = findViewById(R.id.recyclerView_scan_device);
        layoutScanCode = findViewById(R.id.layout_scan_code);
        // canScrollVertically returns false on both lists, so neither RecyclerView scrolls its own
        // rows.
        recyclerViewMyDevice.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        recyclerViewScanDevice.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                super.onMeasure(recycler, state, widthSpec, heightSpec);
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Clicks on the title bar's back view and the scan-code row are routed to onClick.
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView(), layoutScanCode);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (ObjectUtils.isNotEmpty(bundle)) {
            form = bundle.getString("form", "");
        }
        // Registering before the location check means bus events still reach this screen when
        // loading is skipped; onDestroy unregisters.
        RxBus.register(this);
        // With location services off, only a toast is shown; nothing is loaded or scanned.
        if (!CommonUtils.isLocationEnabled()) {
            ToastUtils.showShort(R.string.open_gps);
            return;
        }
        // Below Android 6 with coarse location already granted, loading starts at once; in every
        // other case the permission is requested with code 100, and load runs from
        // onRequestPermissionsResult once it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            load();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        }
    }

    /**
     * The saved list is built, and its first entry may start connecting, before the scan is posted
     * 200 ms later on the main thread through textMyDevice.
     */
    private void load() {
        mPrinterDeviceUtil = PrinterDeviceUtil.getInstance();
        loadMyDevice();
        textMyDevice.postDelayed(
                () -> {
                    mPrinterDeviceUtil.startScan();
                }, 200
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the saved-device rows each time the screen comes back to the front; the first
        // call creates the adapter.
        notifyMyDeviceAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.layout_scan_code:
                // Opens the QR scanner with request code 102; its text comes back in
                // onActivityResult.
                Router.build("/zxing/scanqrcode").navigation(this, 102);
                break;
        }
    }

    private void loadMyDevice() {
        // A null result from the parser is treated as an empty list.
        List<DeviceBean> myDeviceList = CoreJsonUtil.toList(ApexmicApp.sp().getString("MY_DEVICE_LIST"), DeviceBean.class);
        if (myDeviceList == null) {
            myDeviceList = new ArrayList<>();
        }
        for (int i = 0; i < myDeviceList.size(); i++) {
            DeviceBean item = myDeviceList.get(i);
            // Only the first saved device is connected automatically, and only when nothing is
            // connected yet. Connected devices are moved to index 0, so this is the most recently
            // connected one. The device that is connected now keeps status 2.
            if (i == 0 && !mPrinterDeviceUtil.isConnected()) {
                item.setConnectStatus(DeviceBean.STATUS_CONNECTING);
                FscSppApiImp.getInstance().connect(item.getDeviceMac());
            } else {
                item.setConnectStatus(mPrinterDeviceUtil.isConnected(item) ? DeviceBean.STATUS_CONNECTED : DeviceBean.STATUS_NOCONNECT);
            }
        }
        // The field list is refilled rather than reassigned because myDeviceAdapter, once created,
        // keeps a reference to it.
        this.myDeviceList.clear();
        this.myDeviceList.addAll(myDeviceList);

        // With no saved devices the header and list are hidden; notifyMyDeviceAdapter, which
        // onResume calls, sets both visible again.
        if (ObjectUtils.isEmpty(myDeviceList)) {
            textMyDevice.setVisibility(View.GONE);
            recyclerViewMyDevice.setVisibility(View.GONE);
        } else {
            textMyDevice.setVisibility(View.VISIBLE);
            recyclerViewMyDevice.setVisibility(View.VISIBLE);
            notifyMyDeviceAdapter();
        }
    }

    /**
     * The first call binds the adapter to myDeviceList and flags it as the saved-device list;
     * later calls only notify. Every call makes the header and list visible, whatever the list
     * holds.
     */
    private void notifyMyDeviceAdapter() {
        if (myDeviceAdapter == null) {
            myDeviceAdapter = new DeviceListAdapter(myDeviceList);
            myDeviceAdapter.setMyDeviceList(true);
            recyclerViewMyDevice.setAdapter(myDeviceAdapter);
        } else {
            myDeviceAdapter.notifyDataSetChanged();
        }
        textMyDevice.setVisibility(View.VISIBLE);
        recyclerViewMyDevice.setVisibility(View.VISIBLE);
    }

    /**
     * Same create-once pattern for scan results, without the saved-device flag.
     */
    private void notifyScanDeviceAdapter() {
        if (scanDeviceAdapter == null) {
            scanDeviceAdapter = new DeviceListAdapter(scanDeviceList);
            recyclerViewScanDevice.setAdapter(scanDeviceAdapter);
        } else {
            scanDeviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxBus.unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (RESULT_OK != resultCode) {
            return;
        }
        if (requestCode == 102) {
            String code = data.getStringExtra("result_string");
            if (ObjectUtils.isNotEmpty(code)) {
                // Text starting with "http" or "lyman" is passed to CommonUtils.jumpPage; any
                // other text, such as a plain serial string, is only shown in a toast.
                if (code.startsWith("http") || code.startsWith("lyman")) {
                    CommonUtils.jumpPage(code, "");
                } else {
                    ToastUtils.showShort(code);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since request 100 asks for the single coarse location
        // permission; a denial leaves the screen unloaded with no retry.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            load();
        }
    }

    /**
     * The start and stop scan events only toggle the progress spinner; their payload is ignored.
     */
    @Subscribe(tags = {@Tag("DEVICE_START_SCAN")})
    public void deviceStartScan(String json) {
        progressbarScaning.setVisibility(View.VISIBLE);
    }

    @Subscribe(tags = {@Tag("DEVICE_STOP_SCAN")})
    public void deviceStopScan(String json) {
        progressbarScaning.setVisibility(View.GONE);
    }

    @Subscribe(tags = {@Tag("DEVICE_FOUND")})
    public void deviceFound(String json) {
        // Both lookups use DeviceBean's equals, so a device already saved or already listed from
        // the scan is not added again.
        DeviceBean deviceBean = CoreJsonUtil.toObject(json, DeviceBean.class);
        if (myDeviceList.contains(deviceBean) || scanDeviceList.contains(deviceBean)) {
            return;
        }
        deviceBean.setConnectStatus(DeviceBean.STATUS_NOCONNECT);
        scanDeviceList.add(deviceBean);
        notifyScanDeviceAdapter();
    }

    @Subscribe(tags = {@Tag("DEVICE_CONNECTED")})
    public void deviceConnected(String json) {
        DeviceBean deviceBean = CoreJsonUtil.toObject(json, DeviceBean.class);
        // Example: with saved [A, B] and scan entry C connecting, C becomes [C, A, B]; if B
        // connects instead, the saved list becomes [B, A]; either order is what gets stored.
        int index = scanDeviceList.indexOf(deviceBean);
        if (index > -1) {
            DeviceBean bean = scanDeviceList.get(index);
            bean.setConnectStatus(DeviceBean.STATUS_CONNECTED);
            bean.setIsMy(true);
            scanDeviceList.remove(index);
            myDeviceList.add(0, bean);
            notifyMyDeviceAdapter();
            notifyScanDeviceAdapter();
            ApexmicApp.sp().put("MY_DEVICE_LIST", CoreJsonUtil.toString(myDeviceList));
        } else {
            int i = myDeviceList.indexOf(deviceBean);
            if (i > -1) {
                DeviceBean bean = myDeviceList.get(i);
                bean.setIsMy(true);
                bean.setConnectStatus(DeviceBean.STATUS_CONNECTED);
                // Removing first keeps i valid; inserting at 0 first would shift the entry to i +
                // 1.
                myDeviceList.remove(i);
                myDeviceList.add(0, bean);
                ApexmicApp.sp().put("MY_DEVICE_LIST", CoreJsonUtil.toString(myDeviceList));
                notifyMyDeviceAdapter();
            }
        }
        // When opened with form "dialog", any connection event shows a success toast and closes
        // this screen.
        if ("dialog".equals(form)) {
            ToastUtils.showShort("蓝牙连接成功");
            finish();
        }
    }

    @Subscribe(tags = {@Tag("DEVICE_DISCONNECTED")})
    public void deviceDisconnected(String json) {
        DeviceBean deviceBean = CoreJsonUtil.toObject(json, DeviceBean.class);
        int scanIndex = scanDeviceList.indexOf(deviceBean);
        int myIndex = myDeviceList.indexOf(deviceBean);
        // The scan list is checked first; a device found there is not also updated in
        // myDeviceList.
        if (scanIndex > -1) {
            scanDeviceList.get(scanIndex).setConnectStatus(DeviceBean.STATUS_NOCONNECT);
            notifyScanDeviceAdapter();
        } else if (myIndex > -1) {
            myDeviceList.get(myIndex).setConnectStatus(DeviceBean.STATUS_NOCONNECT);
            notifyMyDeviceAdapter();
        }
    }

    @Subscribe(tags = {@Tag("DEVICE_REFRESH_LIST")})
    public void refreshDeviceList(String connectedAddress) {
        // Every saved device whose MAC differs from connectedAddress is marked not connected; the
        // matching one keeps its current status. myDeviceAdapter is notified directly, so it must
        // already exist.
        for (DeviceBean deviceBean : myDeviceList) {
            if (!connectedAddress.equals(deviceBean.getDeviceMac())) {
                deviceBean.setConnectStatus(DeviceBean.STATUS_NOCONNECT);
            }
        }
        myDeviceAdapter.notifyDataSetChanged();
    }
}

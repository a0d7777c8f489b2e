// Stands in for Feasycom's SPP library: Bluetooth classic discovery and one RFCOMM (SPP) link over android.bluetooth.
package com.feasycom.controler;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.Utils;
import com.feasycom.bean.BluetoothDeviceWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class FscSppApiImp implements FscSppApi {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static FscSppApiImp instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scanTimeout = this::stopScan;
    private final Object writeLock = new Object();
    private FscSppCallbacksImp callbacks = new FscSppCallbacksImp();
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private BluetoothDevice device;
    private boolean scanning;

    public static synchronized FscSppApiImp getInstance() {
        if (instance == null) {
            instance = new FscSppApiImp();
        }
        return instance;
    }

    @Override
    public void setCallbacks(FscSppCallbacksImp callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void initialize() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!scanning) return;
                // 系统一轮发现约12秒，扫描未到时限则继续
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    adapter.startDiscovery();
                    return;
                }
                BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (found != null) {
                    callbacks.sppDeviceFound(new BluetoothDeviceWrapper(found, intent.getStringExtra(BluetoothDevice.EXTRA_NAME)),
                            intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            Utils.getApp().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            Utils.getApp().registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean isBtEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void startScan(int timeout) {
        if (adapter == null) return;
        scanning = true;
        adapter.startDiscovery();
        callbacks.startScan();
        handler.postDelayed(scanTimeout, timeout);
    }

    @Override
    public void stopScan() {
        handler.removeCallbacks(scanTimeout);
        if (!scanning) return;
        scanning = false;
        adapter.cancelDiscovery();
        callbacks.stopScan();
    }

    /**
     * 连接与读取在后台线程，收到的字节交给 packetReceived，读取结束即断开
     */
    @Override
    public void connect(String mac) {
        stopScan();
        BluetoothDevice target = adapter.getRemoteDevice(mac);
        new Thread(() -> {
            BluetoothSocket s;
            try {
                s = target.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
            } catch (IOException e) {
                callbacks.sppDisconnected(target);
                return;
            }
            synchronized (this) {
                socket = s;
                device = target;
            }
            callbacks.sppConnected(target);
            byte[] buffer = new byte[1024];
            try {
                InputStream in = s.getInputStream();
                int n;
                while ((n = in.read(buffer)) > 0) {
                    callbacks.packetReceived(Arrays.copyOf(buffer, n), SPP_UUID.toString(), mac);
                }
            } catch (IOException ignored) {
            }
            close(s);
        }, "spp-" + mac).start();
    }

    @Override
    public void disconnect() {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
        }
        close(s);
    }

    /**
     * 只有当前连接的关闭会回调 sppDisconnected，主动断开与读取结束不会重复回调
     */
    private void close(BluetoothSocket s) {
        BluetoothDevice closed;
        synchronized (this) {
            if (s == null || s != socket) return;
            socket = null;
            closed = device;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        callbacks.sppDisconnected(closed);
    }

    @Override
    public void send(byte[] data) {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
        }
        if (s == null || data == null) return;
        try {
            synchronized (writeLock) {
                s.getOutputStream().write(data);
                s.getOutputStream().flush();
            }
        } catch (IOException e) {
            close(s);
        }
    }

    /**
     * 固件文件整体经 SPP 发出（后台线程，不阻塞界面）
     */
    @Override
    public void sendFile(String path) {
        new Thread(() -> send(FileIOUtils.readFile2BytesByStream(path)), "spp-file").start();
    }
}

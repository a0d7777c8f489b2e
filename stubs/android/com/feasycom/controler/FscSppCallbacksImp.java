// Stands in for Feasycom's FscSppCallbacksImp: empty callbacks the app overrides.
package com.feasycom.controler;

import android.bluetooth.BluetoothDevice;

import com.feasycom.bean.BluetoothDeviceWrapper;

public class FscSppCallbacksImp {
    public void sppDeviceFound(BluetoothDeviceWrapper device, int rssi) {
    }

    public void startScan() {
    }

    public void stopScan() {
    }

    public void sppConnected(BluetoothDevice device) {
    }

    public void sppDisconnected(BluetoothDevice device) {
    }

    public void connectProgressUpdate(BluetoothDevice device, int percent) {
    }

    public void sendPacketProgress(BluetoothDevice device, int status, byte[] bytes) {
    }

    public void packetReceived(byte[] bytes, String uuid, String mac) {
    }

    public void otaProgressUpdate(int status, int percent) {
    }

    public void atCommandCallBack(String type, String command, String uuid) {
    }
}

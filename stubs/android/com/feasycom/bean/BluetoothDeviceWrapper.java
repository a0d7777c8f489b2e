// Stands in for Feasycom's BluetoothDeviceWrapper: a found device with the name it advertised.
package com.feasycom.bean;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceWrapper {
    private final BluetoothDevice device;
    private final String completeLocalName;

    public BluetoothDeviceWrapper(BluetoothDevice device, String completeLocalName) {
        this.device = device;
        this.completeLocalName = completeLocalName;
    }

    @SuppressWarnings("MissingPermission")
    public String getName() {
        String name = device.getName();
        return name == null ? completeLocalName : name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getCompleteLocalName() {
        return completeLocalName;
    }
}

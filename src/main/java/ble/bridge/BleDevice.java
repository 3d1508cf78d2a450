package ble.bridge;

import messaging.Messenger;

/** Sends the pair-state and connection events of BLE devices to the Dart side. */
public final class BleDevice {
    public final EventChannel callbackChannel;

    public BleDevice(Messenger messenger) {
        this.callbackChannel = new EventChannel(messenger, "");
    }
}

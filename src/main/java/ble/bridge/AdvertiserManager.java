/*
 * Sets up BLE advertising on construction: the advertiser from the default adapter, a main-thread
 * handler, a state channel to Dart and a GATT server. state starts IDLE, and nameChanged with
 * originalName record an adapter rename so that cleanup can restore the name.
 */
package ble.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import messaging.Messenger;

/** Holds the BLE advertiser, its GATT server and state, and the adapter name saved before a rename. */
public final class AdvertiserManager {
    public final BluetoothManager bluetoothManager;
    public final BluetoothLeAdvertiser advertiser;
    public final AdvertiseResultCallback advertiseCallback = new AdvertiseResultCallback(this);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final EventChannel stateNotifier;
    public final BluetoothGattServer gattServer;
    public AdvertiseState state = AdvertiseState.IDLE;
    public boolean nameChanged;
    public String originalName;

    public AdvertiserManager(Context context, Messenger messenger) {
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // A device without a Bluetooth adapter leaves advertiser null, so it must be checked
        // before use.
        this.advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        // An empty suffix makes EventChannel use the bare method channel names.
        this.stateNotifier = new EventChannel(messenger, "");
        // The empty callback class overrides nothing, so server events get the default no-op
        // handling.
        this.gattServer = bluetoothManager.openGattServer(context, new BluetoothGattServerCallback() {});
    }

    /** Puts back the adapter name that the first rename saved. */
    public void cleanup() {
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (nameChanged && adapter != null) {
            adapter.setName(originalName);
        }
        // Both fields are cleared even when no adapter was found, so a second cleanup restores
        // nothing.
        nameChanged = false;
        originalName = null;
    }
}

/*
 * Sends one of three notifications, chosen by mode. Mode 0 pushes a characteristic change to a
 * device through the manager's GATT server. Mode 1 sends a pairing state change for a BleDevice
 * over a Pigeon message channel. Other modes forward a WebView visited-history update to Dart once
 * the instance is confirmed to be registered. The generic fields are cast to each mode's types, so
 * they must be filled to match the mode.
 */
package ble.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.webkit.WebView;

import app.platform.Logger;
import app.platform.PlatformError;
import app.platform.ProxyRegistrar;
import app.platform.PigeonApi;
import app.platform.WebViewClientBridge;
import channels.MessageChannel;
import collections.Lists;
import messaging.Codec;
import messaging.Messenger;
import outcomes.Failure;
import outcomes.Outcome;

public final class NotifyTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object device;
    public final boolean confirm;
    public final Object characteristic;

    /**
     * Builds the pairing-state task: characteristic holds the device address in the device field,
     * and type holds the name in the characteristic field. confirm carries the pairing flag.
     */
    public NotifyTask(BleDevice device, String characteristic, boolean confirm, String type) {
        this.mode = 1;
        this.target = device;
        this.device = characteristic;
        this.confirm = confirm;
        this.characteristic = type;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AdvertiserManager mgr = (AdvertiserManager) this.target;
                BluetoothDevice device = (BluetoothDevice) this.device;
                BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) this.characteristic;
                BluetoothGattServer server = mgr.gattServer;
                // Without an open GATT server, the notification is dropped.
                if (server != null) {
                    server.notifyCharacteristicChanged(device, ch, this.confirm);
                }
                return;

            case 1:
                BleDevice bleDevice = (BleDevice) this.target;
                String address = (String) this.device;
                String name = (String) this.characteristic;
                // Pairing changes are sent only while a callback channel is attached.
                EventChannel hostApi = bleDevice.callbackChannel;
                if (hostApi != null) {
                    final VoidReply reply = new VoidReply(3);
                    String suffix = hostApi.channelSuffix;
                    // A non-empty suffix is appended after a dot, so a suffix "a" gives
                    // "...onPairStateChange.a", while an empty suffix leaves the base name.
                    String channel = "dev.flutter.pigeon.universal_ble.UniversalBleCallbackChannel.onPairStateChange" + (suffix.length() > 0 ? "." + suffix : "");
                    new MessageChannel(hostApi.messenger, channel, EventChannel.codec, null)
                            .send(Lists.listOf(address, this.confirm, name), new ReplyHandler(reply, channel, 3));
                }
                return;

            default:
                WebViewClientBridge self = (WebViewClientBridge) this.target;
                WebView view = (WebView) this.device;
                String url = (String) this.characteristic;
                PigeonApi api = self.api;
                final VoidReply reply2 = new VoidReply(9);
                ProxyRegistrar manager = api.registrar;
                // An unregistered instance is answered at once with a missing-instance error, and
                // no message is sent.
                if (!manager.instanceManager.containsInstance(self)) {
                    reply2.reply(new Outcome(new Failure(new PlatformError("missing-instance-error", "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.", ""))));
                } else {
                    Messenger binMsg = manager.messenger;
                    Codec codec = manager.codec();
                    String chan = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory";
                    new MessageChannel(binMsg, chan, codec, null)
                            .send(Lists.listOf(self, view, url, this.confirm), new ReplyHandler(reply2, chan, 16));
                }
                return;
        }
    }

    /**
     * General constructor, used for modes 0 and 2, where the arguments go directly into the
     * matching fields.
     */
    public NotifyTask(Object target, Object device, Object characteristic, boolean confirm, int mode) {
        this.mode = mode;
        this.target = target;
        this.device = device;
        this.characteristic = characteristic;
        this.confirm = confirm;
    }
}

/*
 * Sends BLE callbacks to Dart, one message channel per method, named from a fixed prefix, the
 * method and an optional suffix. ReplyHandler turns each answer into an Outcome for the caller's
 * ReplyChannel.
 */
package ble.bridge;

import app.platform.ReplyChannel;
import channels.MessageChannel;
import collections.Lists;
import messaging.Codec;
import messaging.Messenger;

import java.util.List;

/** The BLE callbacks to the Dart side, one channel a method. */
public final class EventChannel {
    /**
     * One static codec encodes messages for every instance.
     */
    public static final Codec codec = new Codec();
    public final Messenger messenger;
    public final String channelSuffix;

    public EventChannel(Messenger messenger, String channelSuffix) {
        this.messenger = messenger;
        this.channelSuffix = channelSuffix;
    }

    public void onConnectionChanged(String deviceId, boolean connected, String error, ReplyChannel reply) {
        // The message is the list [deviceId, connected, error], in that order.
        send("onConnectionChanged", Lists.listOf(deviceId, connected, error), reply);
    }

    public void onAdvertisingStateChanged(AdvertiseState state, String error, ReplyChannel reply) {
        send("onAdvertisingStateChanged", Lists.listOf(state, error), reply);
    }

    /**
     * With an empty suffix, onConnectionChanged goes to the prefix plus onConnectionChanged; with
     * suffix x, the name ends in onConnectionChanged.x.
     */
    private void send(String method, List<Object> message, ReplyChannel reply) {
        // A non-empty suffix is appended after a dot, as for the pair-state event.
        String channel = "dev.flutter.pigeon.universal_ble.UniversalBleCallbackChannel." + method
                + (channelSuffix.length() > 0 ? "." + channelSuffix : "");
        // A new MessageChannel is built for each send.
        new MessageChannel(messenger, channel, codec, null).send(message, new ReplyHandler(reply, channel, 3));
    }
}

/*
 * Pairs a device key with the callback that waits for a result for that device, such as an RSSI or
 * MTU request.
 */
package ble.bridge;

public final class PendingCallback {
        public final String key;
        public final functions.ValueFunction callback;

        public PendingCallback(String key, functions.ValueFunction callback) {
            this.key = key;
            this.callback = callback;
        }
    }

/*
 * Lists the Bluetooth adapter states, each with a fixed integer code from 0 to 5 in declaration
 * order, and holds a shared companion instance.
 */
package ble.bridge;

import companions.SharedCompanion;

public enum AdapterState {
        UNKNOWN(0), RESETTING(1), UNSUPPORTED(2), UNAUTHORIZED(3), POWERED_OFF(4), POWERED_ON(5);
        public static final SharedCompanion FACTORY = new SharedCompanion(20);
        public final int code;

        AdapterState(int code) {
            this.code = code;
        }
}

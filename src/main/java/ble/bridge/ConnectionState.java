/*
 * Lists the connection states with fixed codes 0 to 3 in declaration order, along with a shared
 * companion instance.
 */
package ble.bridge;

import companions.SharedCompanion;

public enum ConnectionState {
        CONNECTED(0),
        DISCONNECTED(1),
        CONNECTING(2),
        DISCONNECTING(3);

        public static final SharedCompanion FACTORY = new SharedCompanion(22);
        public final int code;

        ConnectionState(int code) {
            this.code = code;
        }
    }

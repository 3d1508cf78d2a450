/*
 * Lists the connection priority levels with fixed codes 0 to 2 and holds a shared companion
 * instance.
 */
package ble.bridge;

import companions.SharedCompanion;

public enum ConnectionPriority {
        BALANCED(0),
        HIGH_PERFORMANCE(1),
        LOW_POWER(2);

        public static final SharedCompanion FACTORY = new SharedCompanion(21);
        public final int code;

        ConnectionPriority(int code) {
            this.code = code;
        }
    }

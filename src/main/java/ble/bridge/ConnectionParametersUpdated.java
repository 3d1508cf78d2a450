/*
 * An immutable value that reports new connection parameters for one device. Equality and hashing
 * cover all five fields.
 */
package ble.bridge;

import values.Values;

public final class ConnectionParametersUpdated {
        public final String deviceId;
        public final long interval;
        public final long latency;
        public final long supervisionTimeout;
        public final long status;

        public ConnectionParametersUpdated(String deviceId, long interval, long latency, long supervisionTimeout,
                                           long status) {
            this.deviceId = deviceId;
            this.interval = interval;
            this.latency = latency;
            this.supervisionTimeout = supervisionTimeout;
            this.status = status;
        }

        @Override
        public final boolean equals(Object obj) {
            // The exact-class test makes null or any other type unequal before the cast below.
            if (obj == null || !obj.getClass().equals(ConnectionParametersUpdated.class)) {
                return false;
            }
            // The same instance skips the field comparison and falls through to true.
            if (this != obj) {
                ConnectionParametersUpdated other = (ConnectionParametersUpdated) obj;
                if (!Values.equal(this.deviceId, other.deviceId)
                        || !Values.equal(this.interval, other.interval)
                        || !Values.equal(this.latency, other.latency)
                        || !Values.equal(this.supervisionTimeout, other.supervisionTimeout)
                        || !Values.equal(this.status, other.status)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public final int hashCode() {
            int result = ConnectionParametersUpdated.class.hashCode();
            // Seeded with the class hash, then each field is folded in with the usual
            // multiply-by-31 chain in the same order as equals, so equal objects hash alike.
            return (((((((((result * 31) + Values.hash(this.deviceId)) * 31) + Values.hash(this.interval)) * 31) + Values.hash(this.latency)) * 31) + Values.hash(this.supervisionTimeout)) * 31) + Values.hash(this.status);
        }

        @Override
        public final String toString() {
            return "BleConnectionParametersUpdated(deviceId=" + this.deviceId + ", interval=" + this.interval + ", latency=" + this.latency + ", supervisionTimeout=" + this.supervisionTimeout + ", status=" + this.status + ")";
        }
    }

/*
 * Holds a queued request for one device's service and characteristic, together with the callback
 * that receives its result. All ids are kept as given.
 */
package ble.bridge;

public final class PendingRequest {
        public final String deviceId;
        public final String serviceId;
        public final String characteristicId;
        public final functions.ValueFunction callback;

        public PendingRequest(String deviceId, String serviceId, String characteristicId,
                       functions.ValueFunction callback) {
            this.deviceId = deviceId;
            this.serviceId = serviceId;
            this.characteristicId = characteristicId;
            this.callback = callback;
        }
    }

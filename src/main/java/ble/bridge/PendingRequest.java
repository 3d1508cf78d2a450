package ble.bridge;

/**
 * One outstanding request, identified by device, service and characteristic id. callback receives
 * its outcome.
 */
public final class PendingRequest {
        public final String deviceId;
        public final String serviceId;
        public final String characteristicId;
        public final ResultCallback callback;

        public PendingRequest(String deviceId, String serviceId, String characteristicId,
                       ResultCallback callback) {
            this.deviceId = deviceId;
            this.serviceId = serviceId;
            this.characteristicId = characteristicId;
            this.callback = callback;
        }
    }

/*
 * Tests a queued PendingCallback against a device id and, on a match, completes it with the
 * result. Mode 0 handles RSSI reads and other modes handle MTU changes. The return value says
 * whether the entry was matched and answered.
 */
package ble.bridge;

import app.platform.PlatformError;
import functions.ValueFunction;
import outcomes.Failure;
import outcomes.Outcome;

public final class RequestResultMatcher implements ValueFunction {
    public final int mode;
    public final String deviceId;
    public final int status;
    public final int value;

    public RequestResultMatcher(int status, int value, int mode, String deviceId) {
        this.mode = mode;
        this.deviceId = deviceId;
        this.status = status;
        this.value = value;
    }

    @Override
    public final Object invoke(Object value) {
        BleErrorCode failure = BleErrorCode.FAILED;
        switch (this.mode) {
            case 0:
                PendingCallback pending = (PendingCallback) value;
                // A different device id returns false without calling the callback.
                if (!pending.key.equals(this.deviceId)) return false;
                // Status 0 means success, and any other status fails with a FAILED error. For
                // example, status 0 with value -60 gives a success Outcome of -60L for an RSSI
                // read.
                if (this.status == 0) {
                    Long rssi = (long) this.value;
                    pending.callback.invoke(new Outcome(rssi));
                } else {
                    PlatformError error = BleErrors.create(failure, "Failed to read RSSI", null);
                    Failure wrapped = new Failure(error);
                    pending.callback.invoke(new Outcome(wrapped));
                }
                // True is returned after the callback runs, whether it succeeded or failed.
                return true;

            default:
                PendingCallback request = (PendingCallback) value;
                if (!request.key.equals(this.deviceId)) return false;
                if (this.status == 0) {
                    // The int value is widened to Long before it is wrapped.
                    Long mtu = (long) this.value;
                    request.callback.invoke(new Outcome(mtu));
                } else {
                    PlatformError error = BleErrors.create(failure, "Failed to change MTU", null);
                    Failure wrapped = new Failure(error);
                    request.callback.invoke(new Outcome(wrapped));
                }
                return true;
        }
    }
}

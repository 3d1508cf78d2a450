/*
 * Reports a connection change for one device id to the owner's callback channel. Mode 0 reports
 * false and any other mode reports true.
 */
package ble.bridge;

public final class ConnectionTask implements Runnable {
    public final int mode;
    public final BleDevice owner;
    public final String deviceId;

    public ConnectionTask(BleDevice outer, String deviceId, int mode) {
        this.mode = mode;
        this.owner = outer;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The channel is read when the task runs, not when it is created.
                EventChannel api = this.owner.callbackChannel;
                // With no channel attached, the event is dropped without error.
                if (api != null) {
                    final VoidReply reply = new VoidReply(3);
                    api.onConnectionChanged(this.deviceId, false, null, reply);
                }
                return;

            // Any nonzero mode is treated as connected.
            default:
                EventChannel api2 = this.owner.callbackChannel;
                if (api2 != null) {
                    final VoidReply reply2 = new VoidReply(3);
                    api2.onConnectionChanged(this.deviceId, true, null, reply2);
                }
                return;
        }
    }
}

/*
 * Carries out one of two advertising state changes on the manager's handler and reports the new
 * state through the manager's state notifier. Mode 0 stops advertising, cleans up and reports
 * IDLE. Any other mode only reports ADVERTISING, because AdvertiseResultCallback has already set
 * that state.
 */
package ble.bridge;

import android.bluetooth.le.BluetoothLeAdvertiser;

public final class AdvertiseStateTask implements Runnable {
    public final int mode;
    public final AdvertiserManager owner;

    public AdvertiseStateTask(AdvertiserManager outer, int mode) {
        this.mode = mode;
        this.owner = outer;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AdvertiserManager mgr = this.owner;
                // Any failure from stopAdvertising is swallowed so that cleanup and the IDLE
                // notification still run.
                try {
                    BluetoothLeAdvertiser adv = mgr.advertiser;
                    if (adv != null) {
                        adv.stopAdvertising(mgr.advertiseCallback);
                    }
                } catch (Throwable th) {
                }
                mgr.cleanup();
                AdvertiseState idle = AdvertiseState.IDLE;
                mgr.state = idle;
                mgr.stateNotifier.onAdvertisingStateChanged(idle, null, new VoidReply(0));
                return;

            // Here nothing is stopped or changed, and the state is only announced.
            default:
                EventChannel notifier = this.owner.stateNotifier;
                AdvertiseState active = AdvertiseState.ADVERTISING;
                final VoidReply reply = new VoidReply(1);
                notifier.onAdvertisingStateChanged(active, null, reply);
                return;
        }
    }
}

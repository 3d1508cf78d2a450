/*
 * Receives the platform's result for a start-advertising request and passes it to the owning
 * AdvertiserManager. Follow-up work is posted to the manager's handler rather than done inside the
 * callback.
 */
package ble.bridge;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class AdvertiseResultCallback extends AdvertiseCallback {
    public static final int FLAGS = 0;
    public final AdvertiserManager owner;

    public AdvertiseResultCallback(AdvertiserManager manager) {
        super();
        this.owner = manager;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        super.onStartFailure(errorCode);
        AdvertiserManager mgr = this.owner;
        // ErrorTask in mode 0 clears up the manager, sets its state to ERROR and turns errorCode
        // into a readable message.
        mgr.handler.post(new ErrorTask(mgr, errorCode, 0));
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        super.onStartSuccess(settingsInEffect);
        AdvertiseState ok = AdvertiseState.ADVERTISING;
        AdvertiserManager mgr = this.owner;
        // The state is set before the task is posted, so code reading the manager sees ADVERTISING
        // before listeners are told.
        mgr.state = ok;
        mgr.handler.post(new AdvertiseStateTask(mgr, 1));
    }
}

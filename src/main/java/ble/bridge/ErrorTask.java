/*
 * Runs either an advertising-failure report or a system UI visibility report, depending on mode.
 * Mode 0 cleans up the AdvertiserManager, maps the platform error code to a message, sets ERROR
 * and notifies listeners. Any other mode reads the fullscreen bit from a visibility value and
 * tells the Flutter platform channel whether the system UI is shown.
 */
package ble.bridge;

import android.view.View;

import messaging.MethodChannelHost;

import java.util.Arrays;

public final class ErrorTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int code;

    public ErrorTask(Object target, int errorCode, int mode) {
        this.mode = mode;
        this.target = target;
        // This is either an advertise error code (mode 0) or a set of system UI visibility flags
        // (other modes).
        this.code = errorCode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AdvertiserManager mgr = (AdvertiserManager) this.target;
                // Cleanup comes before the state change, so listeners told about ERROR see a
                // manager that has already been cleared.
                mgr.cleanup();
                String msg;
                // Codes 1 to 5 get fixed messages, and any other code falls through to a generic
                // text.
                switch (this.code) {
                    case 1:
                        msg = "Data too large";
                        break;
                    case 2:
                        msg = "Too many advertisers";
                        break;
                    case 3:
                        msg = "Already started";
                        break;
                    case 4:
                        msg = "Internal error";
                        break;
                    case 5:
                        msg = "Feature unsupported";
                        break;
                    default:
                        // For example, code 7 gives "Failed to start advertising: 7".
                        msg = "Failed to start advertising: " + this.code;
                        break;
                }
                AdvertiseState err = AdvertiseState.ERROR;
                mgr.state = err;
                mgr.stateNotifier.onAdvertisingStateChanged(err, msg, new VoidReply(1));
                return;

            default:
                io.flutter.plugin.platform.PlatformPlugin platform = (io.flutter.plugin.platform.PlatformPlugin) this.target;
                // The fullscreen bit clear sends true and set sends false. Other bits of the
                // code are ignored.
                int vis = this.code & View.SYSTEM_UI_FLAG_FULLSCREEN;
                MethodChannelHost channel = platform.channel;
                // For example, flags with only the fullscreen bit set give a nonzero masked value
                // and send FALSE.
                if (vis == 0) {
                    channel.invokeMethod(
                            "SystemChrome.systemUIChange",
                            Arrays.asList(Boolean.TRUE), null);
                } else {
                    // No reply handler is passed, so the result of the Dart call is ignored.
                    channel.invokeMethod(
                            "SystemChrome.systemUIChange",
                            Arrays.asList(Boolean.FALSE), null);
                }
                return;
        }
    }
}

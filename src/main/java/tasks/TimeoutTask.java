/*
 * A Runnable that, when run, hands its request to the connector's failPending, so a join still
 * waiting for its network fails. In the tests, this answers the join false at 60000 ms.
 */
package tasks;

import app.wifi.PendingWifiRequest;
import app.wifi.WifiConnector;

/** Fails a Wi-Fi join that found no network in time. */
public final class TimeoutTask implements Runnable {
    public final int kind;
    public final WifiConnector connector;
    public final PendingWifiRequest request;

    public TimeoutTask(int kind, WifiConnector connector, PendingWifiRequest request) {
        this.kind = kind;
        this.connector = connector;
        this.request = request;
    }

    @Override
    public final void run() {
        connector.failPending(request);
    }
}

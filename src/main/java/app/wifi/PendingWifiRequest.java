/*
 * Holds the state of one Wi-Fi connection request while the connector works on it: the reply
 * target, the system request, the wanted BSSID, and whether to skip reusing an existing network.
 */
package app.wifi;

public final class PendingWifiRequest {
    public final methods.MethodResult result;
    public final android.net.NetworkRequest request;
    public final String bssid;
    public final boolean preferDirect;

    public WifiNetworkCallback callback;

    // Fails when the timeout task has not been set yet.
    public Runnable getTimeoutTask() {
        tasks.TimeoutTask task = timeoutTask;
        if (task == null) {
            checks.Equality.throwUninitialized("timeout");
            throw null;
        }
        return task;
    }
    /**
     * Must be set before the request can finish or fail, since those paths cancel it through
     * getTimeoutTask.
     */
    public tasks.TimeoutTask timeoutTask;

    public boolean bound;
    public android.net.Network boundNetwork;

    public PendingWifiRequest(methods.MethodResult result, android.net.NetworkRequest request, String bssid, boolean preferDirect) {
        if (bssid == null) {
            throw new NullPointerException("");
        }
        this.result = result;
        this.request = request;
        this.bssid = bssid;
        this.preferDirect = preferDirect;
    }
}

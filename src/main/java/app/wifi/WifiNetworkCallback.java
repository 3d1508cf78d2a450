/*
 * Follows one network request for a WifiConnector and finishes its PendingWifiRequest. onAvailable
 * remembers the offered network, and onLinkPropertiesChanged binds the process once that same
 * network has a usable IPv4 address. Losing or not getting the network fails the request, and
 * after success this callback unbinds the process if the bound network is lost.
 */
package app.wifi;

public final class WifiNetworkCallback extends android.net.ConnectivityManager.NetworkCallback {
    public final WifiConnector owner;
    public final PendingWifiRequest pending;

    public WifiNetworkCallback(WifiConnector owner, PendingWifiRequest p) {
        this.owner = owner;
        this.pending = p;
    }

    public void onAvailable(android.net.Network network) {
        if (network == null) throw new NullPointerException("");
        // Events for a request that is no longer pending are ignored.
        if (owner.pending != pending) return;
        pending.boundNetwork = network;
    }

    @Override
    public void onLinkPropertiesChanged(android.net.Network network, android.net.LinkProperties linkProperties) {
        if (network == null) throw new NullPointerException("");
        if (linkProperties == null) throw new NullPointerException("");
        boolean ready = owner.pending == pending
                && checks.Equality.areEqual(pending.boundNetwork, network) && WifiConnector.hasValidAddress(linkProperties);
        if (!ready) return;
        boolean bound = false;
        try {
            bound = owner.connectivityManager.bindProcessToNetwork(network);
        } catch (RuntimeException ignored) {}
        if (!bound) {
            owner.failPending(pending);
            return;
        }
        // Becoming the owner's callback lets onLost below recognise and undo this binding later.
        owner.pending = null;
        owner.handler.removeCallbacks(pending.getTimeoutTask());
        owner.callback = this;
        owner.network = network;
        pending.result.success(true);
    }

    @Override
    public void onLost(android.net.Network network) {
        if (network == null) throw new NullPointerException("");
        if (owner.pending == pending && checks.Equality.areEqual(pending.boundNetwork, network)) {
            owner.failPending(pending);
            return;
        }
        boolean bound = owner.callback == this;
        if (bound && checks.Equality.areEqual(owner.network, network)) {
            owner.unbindNetwork();
        }
    }

    @Override
    public void onUnavailable() {
        owner.failPending(pending);
    }
}

package callbacks;

import android.net.ConnectivityManager;
import android.net.Network;

import app.wifi.WifiConnector;
import checks.Equality;

/** Kept while a reused Wi-Fi network is bound; losing that network unbinds it. */
public final class WifiCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final WifiConnector connector;

    public WifiCallback(int kind, WifiConnector connector) {
        this.kind = kind;
        this.connector = connector;
    }

    @Override
    public void onLost(Network network) {
        if (connector.callback == this && Equality.areEqual(connector.network, network)) {
            connector.unbindNetwork();
        }
    }
}

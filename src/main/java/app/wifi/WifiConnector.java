/*
 * Connects the app process to a Wi-Fi network on request over a Flutter method channel. It prefers
 * to reuse a Wi-Fi network that is already connected and otherwise asks ConnectivityManager for
 * one. One PendingWifiRequest is held in pending at a time. connect, requestNetwork and
 * failPending each return at once when their request is no longer the pending one, so stale
 * callbacks do nothing. A request ends either by binding the process to a network, storing the
 * callback and network, and replying true, or through failPending replying false; unbindNetwork
 * undoes a binding.
 */
package app.wifi;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WifiConnector {
    public final base.BaseActivity context;

    /**
     * Both arguments must be non-null. The channel handler is attached last, so calls arriving
     * through it find every other field already set.
     */
    public WifiConnector(base.BaseActivity context, io.flutter.embedding.engine.FlutterEngine engine) {
        if (context == null) {
            throw new NullPointerException("");
        } else if (engine == null) {
            throw new NullPointerException("");
        }
        this.context = context;
        this.channel = new messaging.MethodChannelHost(engine, "dk.cylanix.stem/fast_wifi", 1);
        this.handler = new android.os.Handler(android.os.Looper.getMainLooper());
        this.connectivityManager = (ConnectivityManager)context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (android.net.wifi.WifiManager)context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        this.channel.setHandler(new app.platform.ChannelHandler(7, this));
    }

    // True when the link has an IPv4 address that is not wildcard, loopback or link-local.
    public static boolean hasValidAddress(android.net.LinkProperties linkProperties) {
        if (linkProperties == null) return false;
        java.util.List addresses = linkProperties.getLinkAddresses();
        if (addresses == null || addresses.isEmpty()) return false;
        Iterator iter = addresses.iterator();
        while (iter.hasNext()) {
            Object entry = iter.next();
            java.net.InetAddress addr = ((android.net.LinkAddress)entry).getAddress();
            if (!(addr instanceof java.net.Inet4Address)) continue;
            java.net.Inet4Address inet4Address = (java.net.Inet4Address)addr;
            if (!inet4Address.isAnyLocalAddress() && !inet4Address.isLoopbackAddress()
                    && !inet4Address.isLinkLocalAddress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only while p is still pending, so a finished or replaced request cannot be answered
     * twice. It clears pending first, cancels the timeout, and unregisters p's callback only when
     * bound was set.
     */
    public final void failPending(PendingWifiRequest p) {
        if (pending != p) return;
        pending = null;
        handler.removeCallbacks(p.getTimeoutTask());
        unregister(p.callback, p.bound);
        p.result.success(Boolean.FALSE);
    }

    /**
     * Returns true when nothing is bound. Otherwise the stored callback and network are cleared
     * before unbinding, so the state resets even if unbinding throws; the result is the system's
     * answer, or false when the call threw.
     */
    public final boolean unbindNetwork() {
        if (callback == null) return true;
        android.net.ConnectivityManager.NetworkCallback cb = callback;
        callback = null;
        network = null;
        boolean unbound = false;
        try {
            unbound = connectivityManager.bindProcessToNetwork(null);
        } catch (RuntimeException ignored) {}
        unregister(cb, true);
        return unbound;
    }

    /**
     * Asks the system for a network matching p.request, with callbacks delivered on the
     * main-looper handler; WifiNetworkCallback then finishes or fails p.
     */
    public final void requestNetwork(PendingWifiRequest p) {
        if (pending != p) return;
        p.callback = new WifiNetworkCallback(this, p);
        // Set before the call, so the failPending reached when requestNetwork throws also tries to
        // unregister; unregister tolerates a callback the system never accepted.
        p.bound = true;
        try {
            connectivityManager.requestNetwork(p.request, p.callback, handler);
            return;
        } catch (RuntimeException ignored) {}
        failPending(p);
    }

    /**
     * Swallows the IllegalArgumentException that ConnectivityManager throws for a callback it does
     * not know, so cleanup can run twice.
     */
    public final void unregister(android.net.ConnectivityManager.NetworkCallback callback, boolean bound) {
        if (callback == null || !bound) return;
        try {
            connectivityManager.unregisterNetworkCallback(callback);
            return;
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * The loop body runs at most once and serves only as a block that break leaves with existing
     * set or null. An empty list, no matching rule, or a system call that throws while listing all
     * lead to requestNetwork.
     */
    public final void connect(PendingWifiRequest p) {
        if (pending != p) return;
        if (p.preferDirect) {
            requestNetwork(p);
            return;
        }
        Network existing = null;
        // Looks for an already connected Wi-Fi network that can serve the request.
        while (true) {
            List<ExistingWifi> evaluated;
            try {
                Network[] networks = connectivityManager.getAllNetworks();
                // A null array becomes an exception so the catch below handles it like any failed
                // listing.
                if (networks == null) throw new NullPointerException("");
                evaluated = new ArrayList<>();
                ExistingWifi e;
                for (Network n : networks) {
                    android.net.NetworkCapabilities c = connectivityManager.getNetworkCapabilities(n);
                    if ( (c != null)
                            && (c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI))
                            && (!c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN))
                            && (hasValidAddress(connectivityManager.getLinkProperties(n)))) {
                        e = new ExistingWifi(n, c);
                    } else e = null;
                    if (e != null) evaluated.add(e);
                }
            } catch (RuntimeException ignored) {
                break;
            }

            if (!evaluated.isEmpty()) {
                // First choice: a network whose reported BSSID matches the requested one.
                ExistingWifi bssidWifi = null;
                for (ExistingWifi w : evaluated) {
                    android.net.wifi.WifiInfo wifiInfo = null;
                    android.net.TransportInfo ti = w.capabilities.getTransportInfo();
                    if ((ti instanceof android.net.wifi.WifiInfo)) wifiInfo = (android.net.wifi.WifiInfo)ti;
                    String bssid;
                    if ((wifiInfo == null)
                            || ((bssid = wifiInfo.getBSSID()) == null)
                            || bssid.equalsIgnoreCase("02:00:00:00:00:00")) {
                        bssid = null;
                    }

                    if (bssid == null || !bssid.equalsIgnoreCase(p.bssid)) continue;
                    bssidWifi = w;
                    break;
                }

                if (bssidWifi != null) {
                    existing = bssidWifi.network;
                    break;
                }

                // When no capabilities carry a matching BSSID, the BSSID from WifiManager is
                // checked instead, but only with exactly one candidate, because it is not tied to
                // a particular network.
                String currentBssid = null;
                try {
                    android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) currentBssid = wifiInfo.getBSSID();
                } catch (RuntimeException ignored) {}

                if ((evaluated.size() == 1 && (currentBssid != null) && currentBssid.equalsIgnoreCase(p.bssid))) {
                    existing = ((ExistingWifi) collections.CollectionUtils.single(evaluated)).network;
                    break;
                }

                // This fallback is skipped when the single candidate has a known WifiManager BSSID
                // that differed from p.bssid.
                if (!(evaluated.size() == 1 && (currentBssid != null) && !currentBssid.equalsIgnoreCase("02:00:00:00:00:00"))) {
                    // Last choice: the only network without a known BSSID that is not yet validated.
                    ExistingWifi noBssidWifi = null;
                    boolean foundMultiple = false;
                    Iterator<ExistingWifi> iter = evaluated.iterator();
                    while (iter.hasNext()) {
                        ExistingWifi w = iter.next();
                        android.net.wifi.WifiInfo wifiInfo = null;
                        android.net.TransportInfo ti = w.capabilities.getTransportInfo();
                        if ((ti instanceof android.net.wifi.WifiInfo)) wifiInfo = (android.net.wifi.WifiInfo)ti;
                        String bssid;
                        if ( (wifiInfo == null)
                                || ((bssid = wifiInfo.getBSSID()) == null)
                                || bssid.equalsIgnoreCase("02:00:00:00:00:00")) {
                            bssid = null;
                        }
                        // The first unknown network is kept; meeting a second clears the choice
                        // and stops, so two such networks give no reuse.
                        if (bssid != null
                                || w.capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                        {
                            continue;
                        } else if (!foundMultiple) {
                            foundMultiple = true;
                            noBssidWifi = w;
                        } else {
                            noBssidWifi = null;
                            break;
                        }
                    }
                    if (noBssidWifi != null) {
                        existing = noBssidWifi.network;
                        break;
                    }
                }
            }
            // Reached when no rule picked a network or the list was empty.
            existing = null;
            break;
        }
        if (existing == null) {
            requestNetwork(p);
            return;
        }
        // A Wi-Fi listener is registered before binding so the reused network has a callback to
        // store and later unregister; if registration throws, requestNetwork is used instead.
        callbacks.WifiCallback callback = new callbacks.WifiCallback(1, this);
        boolean registered = true;
        try {
            connectivityManager.registerNetworkCallback(
                    new android.net.NetworkRequest.Builder().addTransportType(
                            android.net.NetworkCapabilities.TRANSPORT_WIFI).build(), callback, handler);
        } catch (RuntimeException ignored) {
            registered = false;
        }

        if (registered) {
            try {
                // The network is checked again before binding; a failed check, a refused bind or a
                // thrown exception each drops the listener and falls back to requestNetwork.
                android.net.NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(existing);
                boolean isWifiAndValid = capabilities != null && capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                        && hasValidAddress(connectivityManager.getLinkProperties(existing));
                if (!isWifiAndValid) {
                    unregister(callback, true);
                    requestNetwork(p);
                    return;
                } else if (!connectivityManager.bindProcessToNetwork(existing)) {
                    unregister(callback, true);
                    requestNetwork(p);
                    return;
                }
            } catch (RuntimeException ignored) {
                unregister(callback, registered);
                requestNetwork(p);
                return;
            }
            // Same completion order as in WifiNetworkCallback: clear pending, cancel the timeout,
            // keep the listener and network for unbindNetwork, then reply true.
            pending = null;
            handler.removeCallbacks(p.getTimeoutTask());
            this.callback = callback;
            this.network = existing;
            p.result.success(java.lang.Boolean.TRUE);
            return;
        }
        requestNetwork(p);
    }

    public final Handler handler;
    public final ConnectivityManager connectivityManager;
    public final android.net.wifi.WifiManager wifiManager;
    public final messaging.MethodChannelHost channel;
    public PendingWifiRequest pending;
    /**
     * Set together on a successful binding and cleared together by unbindNetwork.
     */
    public android.net.ConnectivityManager.NetworkCallback callback;
    public android.net.Network network;
}

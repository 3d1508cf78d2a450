/*
 * Value type that pairs a Network with its NetworkCapabilities, so connection code can collect
 * candidate Wi-Fi networks with both parts together; two instances are equal only when both parts
 * are equal.
 */
package app.wifi;

public final class ExistingWifi {
    public final android.net.Network network;
    public final android.net.NetworkCapabilities capabilities;

    public ExistingWifi(android.net.Network n, android.net.NetworkCapabilities c) {
        network = n;
        capabilities = c;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if ((other instanceof ExistingWifi)) {
            ExistingWifi otherWifi = (ExistingWifi) other;
            return network.equals(otherWifi.network) && capabilities.equals(otherWifi.capabilities);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines both hashes with multiplier 31: a network hash of 2 and a capabilities hash of
        // 5 give 67.
        return network.hashCode() * 0x1f + capabilities.hashCode();
    }

    @Override
    public final String toString() {
        return "ExistingWifi(network="+network+", capabilities="+capabilities+")";
    }
}

/*
 * Robolectric tests of the fast_wifi method channel, driven through a Console that runs text
 * commands against an activity and records replies as lines. Each test issues join, release,
 * permission, network and wait commands, then checks the printed replies together with the bound
 * network and the callbacks registered on the ConnectivityManager shadow. An empty reply means the
 * join is still pending. Helpers build Wi-Fi networks with a chosen BSSID, validation, VPN
 * transport and address to test which existing network a join reuses, and
 * WifiConnector.hasValidAddress is tested directly.
 */
package app.wifi;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import dart.Console;
import java.util.ArrayList;
import java.util.Collection;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Commands and reply prefixes reused across tests. B is the BSSID that joins ask for, OTHER is
     * a different one, and 20369 is the permission prompt's request code.
     */
    static final String B = "02:11:22:33:44:55", OTHER = "02:66:77:88:99:aa", HIDDEN = "02:00:00:00:00:00",
            PW = "passw0rd", GRANT = "grant android.permission.NEARBY_WIFI_DEVICES", RELEASE = "call dk.cylanix.stem/fast_wifi release",
            PROMPT = "start android.content.pm.action.REQUEST_PERMISSIONS for 20369", ERROR = "reply join error [\"",
            TRUE = "reply join success true", FALSE = "reply join success false", RELEASED = "reply release success true";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Console c;
    ConnectivityManager cm;

    /**
     * Each test starts a fresh console rooted in a temporary folder; calling this again mid-test
     * gives a new start with no pending join.
     */
    @Before public void start() throws Exception {
        c = Console.start(tmp.getRoot(), System.out);
        cm = c.activity.getSystemService(ConnectivityManager.class);
    }

    /**
     * Runs one command and returns only the lines it added, joined by newlines, so an empty string
     * means no output.
     */
    String run(String line) throws Exception {
        int n = c.lines.size();
        c.exec(line);
        return String.join("\n", c.lines.subList(n, c.lines.size()));
    }

    /**
     * Builds the join call's JSON from the arguments, with forceJoin written as a bare boolean.
     */
    String join(String ssid, String password, String bssid, boolean force) throws Exception {
        return run(String.format("call dk.cylanix.stem/fast_wifi join {\"ssid\":\"%s\",\"password\":\"%s\",\"bssid\":\"%s\",\"forceJoin\":%b}",
                ssid, password, bssid, force));
    }

    String join() throws Exception {
        return join("Stem", PW, B, false);
    }

    Collection<NetworkCallback> callbacks() {
        return shadowOf(cm).getNetworkCallbacks();
    }

    @Test public void joinChecksItsArguments() throws Exception {
        String[][] bad = {{"\u00e9".repeat(17), PW, B}, {"", PW, B}, {"Stem", "1234567", B}, {"Stem", "x".repeat(64), B},
                {"Stem", "p\u00e4ssword", B}, {"Stem", PW, " "}, {"Stem", PW, "zz"}};
        // Each invalid set is refused as invalid_args before any prompt: an SSID that is empty or
        // 34 UTF-8 bytes, a password of 7 or 64 characters or with a non-ASCII letter, and a blank
        // or malformed BSSID.
        for (String[] args : bad) assertTrue(args[0] + args[1] + args[2], join(args[0], args[1], args[2], false).startsWith(ERROR + "invalid_args"));
        // The limits are inclusive: 16 é characters make 32 UTF-8 bytes, and 63 printable
        // characters pass, so this join reaches the permission prompt.
        assertEquals(PROMPT, join("\u00e9".repeat(16), "~".repeat(63), B, false));
        // The join above is still waiting on the prompt, so a second join is refused as
        // pending_request.
        assertTrue(join().startsWith(ERROR + "pending_request"));
    }

    @Test public void joinAsksForThePermission() throws Exception {
        assertEquals(PROMPT, join());
        assertArrayEquals(new String[]{"android.permission.NEARBY_WIFI_DEVICES"}, shadowOf(c.activity).getLastRequestedPermission().requestedPermissions);
        // Granting prints nothing but registers a WifiNetworkCallback for the network request.
        assertEquals("", run("permission 20369 granted"));
        assertTrue(callbacks().iterator().next() instanceof WifiNetworkCallback);
        // Release answers the pending join false before answering for itself.
        assertEquals(FALSE + "\n" + RELEASED, run(RELEASE));
        start();
        assertEquals(PROMPT, join());
        assertTrue(run("permission 20369 denied").startsWith(ERROR + "permission_denied"));
        // After a denial no request was made, so the 60000 ms wait fails nothing and no callback
        // remains.
        assertEquals("", run("wait 60000"));
        assertTrue(callbacks().isEmpty());
        run(GRANT);
        // With the permission already granted, join goes straight to a pending request without a
        // prompt.
        assertEquals("", join());
    }

    @Test public void requestedNetworkIsBoundWhenAvailable() throws Exception {
        run(GRANT);
        assertEquals("", join());
        // The available network answers the join true and is bound to the process.
        assertEquals(TRUE, run("network available"));
        assertEquals(c.requested, cm.getBoundNetworkForProcess());
        assertTrue(join().startsWith(ERROR + "already_connected"));
        // Losing the bound network unbinds it and unregisters the callback, and after that a new
        // join is accepted.
        run("network lost");
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(callbacks().isEmpty());
        assertEquals("", join());
    }

    @Test public void joinFailsWhenTheNetworkIsLostOrNeverComes() throws Exception {
        run(GRANT);
        join();
        // Losing the network before it was available answers the join false.
        assertEquals(FALSE, run("network lost"));
        assertTrue(callbacks().isEmpty());
        join();
        assertEquals("", run("wait 59999"));
        // The timeout fires at exactly 60000 ms: nothing happens after 59999, and the join answers
        // false after one more.
        assertEquals(FALSE, run("wait 1"));
        assertTrue(callbacks().isEmpty());
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test public void presentNetworkIsReusedUnlessForced() throws Exception {
        run(GRANT);
        run("wifi-present " + B);
        Network present = ShadowNetwork.newInstance(c.networks);
        // forceJoin ignores the present network and makes a new request, which stays pending.
        assertEquals("", join("Stem", PW, B, true));
        assertEquals(FALSE + "\n" + RELEASED, run(RELEASE));
        // Without force, the present network is reused at once, bound, and watched by a
        // WifiCallback.
        assertEquals(TRUE, join());
        assertEquals(present, cm.getBoundNetworkForProcess());
        assertTrue(callbacks().iterator().next() instanceof callbacks.WifiCallback);
        // Copied first because onLost unregisters the callback while the loop runs.
        for (NetworkCallback callback : new ArrayList<>(callbacks())) callback.onLost(present);
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(callbacks().isEmpty());
    }

    @Test public void releaseEndsAPendingJoinAndUnbinds() throws Exception {
        join();
        // Release also ends a join that is still waiting on the permission prompt.
        assertEquals(FALSE + "\n" + RELEASED, run(RELEASE));
        run(GRANT);
        join();
        run("network available");
        // Once the join has been answered, release only answers for itself, but it still unbinds
        // and unregisters.
        assertEquals(RELEASED, run(RELEASE));
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(callbacks().isEmpty());
        assertEquals("", join());
    }

    @Test public void destroyEndsAPendingJoinAndReleasesTheNetwork() throws Exception {
        join();
        // Destroy answers a pending join false.
        assertEquals(FALSE, run("destroy"));
        start();
        run(GRANT);
        join();
        run("network available");
        assertEquals("", run("destroy"));
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(callbacks().isEmpty());
        // Destroy also removes the channel handler, so a later call gets no-handler.
        assertEquals("reply join no-handler", join());
    }

    /**
     * Adds to the shadow a Wi-Fi network with the given BSSID and link address, optionally
     * validated and optionally carrying VPN transport.
     */
    Network wifi(int id, String bssid, String address, boolean validated, boolean vpn) {
        Network network = ShadowNetwork.newInstance(id);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(info);
        if (validated) shadowOf(capabilities).addCapability(NET_CAPABILITY_VALIDATED);
        if (vpn) shadowOf(capabilities).addTransportType(TRANSPORT_VPN);
        shadowOf(cm).addNetwork(network, null);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        shadowOf(cm).setLinkProperties(network, link(address));
        return network;
    }

    static LinkProperties link(String... addresses) {
        LinkProperties link = new LinkProperties();
        for (String address : addresses) link.addLinkAddress(new LinkAddress(address));
        return link;
    }

    /**
     * Clears all networks and sets the BSSID that WifiManager reports for the current connection;
     * null sets none.
     */
    void current(String bssid) {
        shadowOf(cm).clearAllNetworks();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) c.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Joins without force and returns the network bound by reuse, or null when the join became a
     * request instead; release then clears the state for the next case.
     */
    Network chosen() throws Exception {
        String answer = join();
        Network bound = cm.getBoundNetworkForProcess();
        assertEquals(bound == null ? "" : TRUE, answer);
        run(RELEASE);
        return bound;
    }

    @Test public void existingNetworkIsChosenByItsRules() throws Exception {
        String v4 = "192.0.2.2/24";
        run(GRANT);
        current(null);
        // The upper-case copy of B is chosen over an unvalidated network without a BSSID.
        Network match = wifi(11, B.toUpperCase(), v4, true, false);
        wifi(12, null, v4, false, false);
        assertEquals(match, chosen());
        current(B);
        Network hidden = wifi(13, HIDDEN, v4, true, false);
        // With the current connection at B, the only network, which reports HIDDEN, is reused.
        assertEquals(hidden, chosen());
        wifi(14, OTHER, v4, true, false);
        // Adding a second validated network that reports OTHER leaves nothing to reuse.
        assertNull(chosen());
        current(null);
        Network unknown = wifi(15, HIDDEN, v4, false, false);
        wifi(16, null, v4, true, false);
        // With no current BSSID, the unvalidated HIDDEN network is chosen over a validated one
        // without a BSSID.
        assertEquals(unknown, chosen());
        wifi(17, null, v4, false, false);
        // A third network, unvalidated and without a BSSID, leaves none chosen.
        assertNull(chosen());
        current(HIDDEN);
        // When the current connection reports HIDDEN, a network without a BSSID can be reused.
        assertEquals(wifi(18, null, v4, false, false), chosen());
        current(OTHER);
        wifi(19, null, v4, false, false);
        // With OTHER as the current BSSID, a lone network without a BSSID is not reused.
        assertNull(chosen());
        wifi(20, OTHER, v4, false, false);
        // Once another network reports OTHER, network 19 is the one reused.
        assertEquals(ShadowNetwork.newInstance(19), chosen());
        current(null);
        wifi(21, B, v4, false, true);
        wifi(22, B, "2001:db8::1/64", false, false);
        // A matching BSSID is not enough on a VPN network or on one with only an IPv6 address.
        assertNull(chosen());
    }

    @Test public void validAddressIsAUsableIpv4One() {
        // Null or empty link properties have no valid address.
        assertFalse(WifiConnector.hasValidAddress(null));
        assertFalse(WifiConnector.hasValidAddress(link()));
        // Unspecified, loopback, link-local and IPv6 addresses are each rejected.
        for (String address : new String[]{"0.0.0.0/0", "127.0.0.1/8", "169.254.1.2/16", "2001:db8::1/64"})
            assertFalse(address, WifiConnector.hasValidAddress(link(address)));
        // One usable IPv4 address among rejected ones is enough.
        assertTrue(WifiConnector.hasValidAddress(link("2001:db8::1/64", "169.254.1.2/16", "10.1.2.3/8")));
    }
}

/*
 * Drives the BLE bridge under Robolectric and checks both its Android-side effects and the
 * callback messages it sends toward Dart. Each test instance builds a fresh FlutterEngine whose
 * Dart side is a Console, so every outgoing message is recorded in console.lines and can be
 * compared as text. Advertising and GATT calls go through the Advertiser and Server shadows listed
 * in @Config, which record what reached the platform. Tasks are invoked directly with run(), and
 * the main looper is idled before asserting so that posted work has finished. The remaining tests
 * check result matching, service filtering and a value class on their own.
 */
package ble.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.os.Looper;
import app.platform.PlatformError;
import dart.Console;
import dart.Example.Advertiser;
import dart.Example.Server;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import outcomes.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Advertiser.class, Server.class})
public class BleTest {
    // Prefix of every callback line as Console prints it. Tests append the callback method name
    // and its JSON argument list.
    static final String EVENT = "message dev.flutter.pigeon.universal_ble.UniversalBleCallbackChannel.";
    // 128-bit service UUID on the Bluetooth base UUID. It is used both as the advertised service
    // and as a characteristic UUID.
    static final String UUID = "0000180d-0000-1000-8000-00805f9b34fb";
    final FlutterEngine engine = new FlutterEngine(0, RuntimeEnvironment.getApplication());
    final Console console = new Console(System.out);
    final AdvertiserManager manager = new AdvertiserManager(engine.context, engine);
    final BluetoothAdapter adapter = manager.bluetoothManager.getAdapter();

    {
        // Runs after the field initializers, so the manager already holds this engine. Pointing
        // its Dart side at the console here captures every later message.
        engine.dartSide = console;
        // A known starting name. Tests expect it back after advertising fails or stops, which
        // shows that the temporary advertising name is undone.
        adapter.setName("Phone");
    }

    // Runs the dispatch synchronously with manufacturer id 89 carrying one byte and the single
    // UUID. It then idles the main looper so that start callbacks posted there have run, and
    // returns the recording shadow of the platform advertiser.
    Advertiser advertise(String name, Boolean uuidsInScan, Boolean dataInScan) {
        new DispatchTask(manager, name, null, new AdvertiseRequest(new AdvertiseFlags(uuidsInScan, dataInScan)),
                new ManufacturerPayload(89, new byte[]{1}), List.of(UUID)).run();
        shadowOf(Looper.getMainLooper()).idle();
        return Shadow.extract(manager.advertiser);
    }

    // Condenses advertise data to UUID list, index of manufacturer id 89 (0 when it is the only
    // entry, -1 when absent) and the name flag. For example, "[] 0 true" means no UUIDs,
    // manufacturer data present and name included.
    static String payload(AdvertiseData data) {
        return data.getServiceUuids() + " " + data.getManufacturerSpecificData().indexOfKey(89) + " " + data.getIncludeDeviceName();
    }

    // Checks the manager's state and that the newest printed line is the state-change callback
    // carrying the state name and the given JSON message.
    void assertState(AdvertiseState state, String message) {
        assertEquals(state, manager.state);
        assertEquals(EVENT + "onAdvertisingStateChanged [\"" + state + "\"," + message + "]", console.lines.get(console.lines.size() - 1));
    }

    @Test
    public void advertising() {
        // With uuidsInScan set, the main packet is expected to hold the manufacturer data and the
        // name, while the scan response holds only the UUID.
        Advertiser advertiser = advertise("A", true, null);
        assertEquals("A", adapter.getName());
        assertEquals("[] 0 true", payload(advertiser.data));
        assertEquals("[" + UUID + "] -1 false", payload(advertiser.scan));
        assertState(AdvertiseState.ADVERTISING, "null");

        // A second start while the first is running. The same shadow object now holds the swapped
        // layout, yet the outcome is an "Already started" error and the name reverts to Phone.
        advertise("B", null, true);
        assertEquals("[" + UUID + "] -1 true", payload(advertiser.data));
        assertEquals("[] 0 false", payload(advertiser.scan));
        assertEquals("Phone", adapter.getName());
        assertState(AdvertiseState.ERROR, "\"Already started\"");

        // Indexed by code - 1. Codes 1 to 5 have fixed texts, and code 6 is expected to fall back
        // to a generic text ending in the number.
        String[] messages = {"Data too large", "Too many advertisers", "Already started", "Internal error",
                "Feature unsupported", "Failed to start advertising: 6"};
        for (int code = 1; code <= 6; code++) {
            manager.advertiseCallback.onStartFailure(code);
            shadowOf(Looper.getMainLooper()).idle();
            assertState(AdvertiseState.ERROR, "\"" + messages[code - 1] + "\"");
        }
    }

    @Test
    public void stop() {
        Advertiser advertiser = advertise("A", null, null);
        // With argument 0, the task is expected to remove every advertisement request, restore the
        // adapter name and report IDLE.
        new AdvertiseStateTask(manager, 0).run();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        assertEquals("Phone", adapter.getName());
        assertState(AdvertiseState.IDLE, "null");
    }

    @Test
    public void notificationReachesGattServer() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        var ch = new BluetoothGattCharacteristic(java.util.UUID.fromString(UUID), 16, 1);
        new NotifyTask(manager, device, ch, true, 0).run();
        // The Server shadow is expected to have recorded the device, the characteristic and the
        // true flag given to NotifyTask, in that order.
        assertEquals(List.of(device, ch, true), ((Server) Shadow.extract(manager.gattServer)).sent);
    }

    @Test
    public void pairStateAndConnectionEvents() {
        BleDevice device = new BleDevice(engine);
        List<String> expected = new ArrayList<>();
        // The second pass swaps the private callbackChannel for one built with "a", so the same
        // three events are expected again with ".a" appended to each method name.
        for (String suffix : new String[]{"", ".a"}) {
            new NotifyTask(device, "AA", true, "Watch").run();
            new ConnectionTask(device, "AA", 0).run();
            new ConnectionTask(device, "AA", 1).run();
            expected.addAll(List.of(EVENT + "onPairStateChange" + suffix + " [\"AA\",true,\"Watch\"]",
                    EVENT + "onConnectionChanged" + suffix + " [\"AA\",false,null]",
                    EVENT + "onConnectionChanged" + suffix + " [\"AA\",true,null]"));
            ReflectionHelpers.setField(device, "callbackChannel", new EventChannel(engine, "a"));
        }
        assertEquals(expected, console.lines);
    }

    @Test
    public void requestResultMatcher() {
        List<Object> got = new ArrayList<>();
        PendingCallback pending = new PendingCallback("AA", outcome -> got.add(((Outcome) outcome).value));
        for (int mode = 0; mode < 2; mode++) {
            // A result for device BB does not match the pending callback for AA, so false is
            // returned and nothing is recorded.
            assertEquals(false, new RequestResultMatcher(0, 1, mode, "BB").invoke(pending));
            // Status 0 is a success delivering the value. Mode 0 yields -60 and mode 1 yields -61,
            // both recorded as Long.
            assertEquals(true, new RequestResultMatcher(0, -60 - mode, mode, "AA").invoke(pending));
            // Status 133 matches but becomes a failure whose message depends on mode: RSSI for 0
            // and MTU for 1.
            assertEquals(true, new RequestResultMatcher(133, 0, mode, "AA").invoke(pending));
        }
        // Turns each Failure into "code message" text so that the whole list compares as plain
        // values.
        got.replaceAll(v -> v instanceof Failure ? ((PlatformError) ((Failure) v).exception).code + " " + ((Failure) v).exception.getMessage() : v);
        assertEquals(List.of(-60L, "FAILED Failed to read RSSI", -61L, "FAILED Failed to change MTU"), got);
    }

    @Test
    public void serviceCheck() {
        var results = new LinkedHashMap<String, Boolean>();
        // Count 3 matches the three invocations. The last assertion shows that each one counts
        // down once, including the null one.
        CountDownLatch latch = new CountDownLatch(3);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ServiceCheck check = new ServiceCheck(results, device, latch, List.of("180d"));
        check.invoke(List.of("1800", "180d"));
        assertEquals(Map.of(device.getAddress(), true), results);
        // Results are keyed by device address, so a later check without 180d overwrites the
        // earlier true with false.
        check.invoke(List.of("1800"));
        assertEquals(Map.of(device.getAddress(), false), results);
        check.invoke(null);
        assertEquals(0, latch.getCount());
    }

    @Test
    public void connectionParametersUpdated() {
        var update = new ConnectionParametersUpdated("AA", 6, 0, 500, 0);
        var same = new ConnectionParametersUpdated("AA", 6, 0, 500, 0);
        assertTrue(update.equals(same) && update.hashCode() == same.hashCode());
        // Differing only in the last (status) argument is enough to make the values unequal.
        assertNotEquals(update, new ConnectionParametersUpdated("AA", 6, 0, 500, 1));
        assertEquals("BleConnectionParametersUpdated(deviceId=AA, interval=6, latency=0, supervisionTimeout=500, status=0)", update.toString());
    }
}

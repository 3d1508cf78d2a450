// The example run of the plugin pieces that no channel reaches: prints what reaches the Dart side, and what each piece gave.
package dart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Context;
import android.hardware.*;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import app.platform.*;
import ble.bridge.*;
import compass.*;
import io.flutter.embedding.engine.FlutterEngine;
import outcomes.*;

public final class Example {
    public static Console console;
    public static SensorManager sensors;

    /** Runs the example: java dart.Example */
    public static void main(String[] args) {
        Console.runUnderRobolectric(Run.class);
    }

    /** Keeps the payloads of the four-argument startAdvertising, which Robolectric's shadow doesn't. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        public AdvertiseData data, scan;

        @Filter(order = Filter.Order.AFTER)
        protected void startAdvertising(AdvertiseSettings s, AdvertiseData d, AdvertiseData r, AdvertiseCallback c) {
            // These methods are filtered AFTER, so Robolectric's own shadow runs first and this
            // one only records the two payloads.
            data = d;
            scan = r;
        }
    }

    /** Keeps the notifications, which Robolectric's server drops. */
    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        public List<Object> sent;

        @Filter(order = Filter.Order.AFTER)
        protected void notifyCharacteristicChanged(BluetoothDevice d, BluetoothGattCharacteristic c, boolean confirm) {
            // Only the last notification is kept; each call replaces the list.
            sent = List.of(d, c, confirm);
        }
    }

    static String payload(AdvertiseData data) {
        return "{uuids " + data.getServiceUuids() + ", manufacturer 89's data " + Arrays.toString(
                data.getManufacturerSpecificData().get(89)) + ", name " + data.getIncludeDeviceName() + "}";
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {Advertiser.class, Server.class})
    public static final class Run {
        @Test
        public void run() {
            Context context = RuntimeEnvironment.getApplication();
            // Unlike Flutter's FlutterEngine, this engine is built from a number and a context and
            // takes its Dart side as a plain field.
            FlutterEngine engine = new FlutterEngine(0, context);
            console = new Console(System.out);
            console.engine = engine;
            engine.dartSide = console;

            AdvertiserManager manager = new AdvertiserManager(context, engine);
            BluetoothAdapter adapter = manager.bluetoothManager.getAdapter();
            adapter.setName("Phone");
            new DispatchTask(manager, "Stem", null, new AdvertiseRequest(new AdvertiseFlags(true, false)),
                    new ManufacturerPayload(89, new byte[]{1, 2}), List.of("0000180d-0000-1000-8000-00805f9b34fb")).run();
            // Under Robolectric's paused looper, tasks posted to the main thread run only here, so
            // the advertiser's payloads are recorded by this point.
            shadowOf(Looper.getMainLooper()).idle();
            Advertiser advertiser = Shadow.extract(manager.advertiser);
            console.print("advertising data " + payload(advertiser.data) + ", scan response " + payload(advertiser.scan));
            console.print("adapter name " + adapter.getName() + ", state " + manager.state);
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
            String address = device.getAddress();
            BluetoothGattCharacteristic heartRate = new BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), 16, 1);
            heartRate.setValue(new byte[]{0, 72});
            new NotifyTask(manager, device, heartRate, false, 0).run();
            List<Object> sent = ((Server) Shadow.extract(manager.gattServer)).sent;
            BluetoothGattCharacteristic notified = (BluetoothGattCharacteristic) sent.get(1);
            console.print("GATT server notifies " + ((BluetoothDevice) sent.get(0)).getAddress() + " of " + notified.getUuid() + " " + Arrays.toString(notified.getValue()));
            new AdvertiseStateTask(manager, 0).run();
            console.print("adapter name " + adapter.getName() + ", state " + manager.state);

            BleDevice ble = new BleDevice(engine);
            new NotifyTask(ble, address, true, "Watch").run();
            new ConnectionTask(ble, address, 1).run();
            new ConnectionTask(ble, address, 0).run();

            PendingCallback pending = new PendingCallback(address, outcome -> {
                Object value = ((Outcome) outcome).value;
                console.print("pending request gets " + (value instanceof Failure
                        ? "error " + ((PlatformError) ((Failure) value).exception).code + ": " + ((Failure) value).exception.getMessage() : value));
                return Done.INSTANCE;
            });
            console.print("RSSI of another device matches: " + new RequestResultMatcher(0, -60, 0, "AA:BB:CC:DD:EE:FF").invoke(pending));
            new RequestResultMatcher(0, -60, 0, address).invoke(pending);
            new RequestResultMatcher(133, 0, 1, address).invoke(pending);

            LinkedHashMap<String, Boolean> matches = new LinkedHashMap<>();
            CountDownLatch latch = new CountDownLatch(2);
            new ServiceCheck(matches, device, latch, List.of("180d")).invoke(List.of("1800", "180d"));
            new ServiceCheck(matches, adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), latch, List.of("180d")).invoke(List.of("1800"));
            console.print("service check " + matches + ", latch " + latch.getCount());

            ConnectionParametersUpdated update = new ConnectionParametersUpdated(address, 6, 0, 500, 0);
            console.print(update + " equals its copy: " + update.equals(new ConnectionParametersUpdated(address, 6, 0, 500, 0)));

            ProxyRegistrar registrar = new ProxyRegistrar(engine);
            new PigeonApi(registrar);
            String pigeon = "dev.flutter.pigeon.webview_flutter_android.";
            console.sendToApp(pigeon + "WebStorage.instance", List.of(1L), "WebStorage.instance");
            console.sendToApp(pigeon + "WebViewClient.pigeon_defaultConstructor", List.of(2L), "WebViewClient.pigeon_defaultConstructor");
            WebView view = new WebView(context);
            registrar.instanceManager.cache(3, view);
            for (Object instance : registrar.instanceManager.identifiers.keySet()) {
                if (instance instanceof WebViewClientBridge) ((WebViewClientBridge) instance).doUpdateVisitedHistory(view, "https://example.org/", false);
            }

            console.print("StrongRefReleaser(50000, 0) at 10000: " + new StrongRefReleaser(50000, 0).invoke(10000L));
            new StrongRefReleaser(4, 1).invoke(new Outcome(new Failure(new IllegalStateException())));
            console.print("log: " + ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").get(0).msg);

            ChannelHandler filter = new ChannelHandler(0, new Class<?>[]{TextView.class});
            console.print("view filter [TextView]: Button " + filter.matchesAnyClass(new Button(context))
                    + ", ImageView " + filter.matchesAnyClass(new ImageView(context)));

            sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
            shadowOf(sensors).addSensor(rotation);
            CompassListener listener = compass(context, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            feed("rotation vector, turned 45 degrees left", Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0.38268343f, 0.9238795f, 0);
            // Under Robolectric this advances the simulated clock instead of blocking the thread.
            SystemClock.sleep(10);
            feed("rotation vector, unturned, 10 ms later", Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0, 1, 0);
            SystemClock.sleep(22);
            feed("rotation vector, unturned, 32 ms later", Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0, 1, 0);
            sensors.unregisterListener(listener);
            shadowOf(sensors).removeSensor(rotation);
            compass(context, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
            feed("accelerometer, lying flat, no rotation vector sensor", Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            feed("magnetometer, north to the right", Sensor.TYPE_MAGNETIC_FIELD, 20, 0, -40);
        }

        static CompassListener compass(Context context, int accuracy) {
            CompassListener listener = new CompassListener(new CompassState(context), values -> console.print(
                    String.format(Locale.ROOT, "compass [heading, 0, accuracy] = [%.1f, %.1f, %.1f]", values[0], values[1], values[2])));
            // The sensor passed here is a fresh shadow instance, not the rotation sensor added
            // above, and Robolectric does not check it against the manager's sensor list.
            sensors.registerListener(listener, ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            listener.onAccuracyChanged(null, accuracy);
            return listener;
        }

        static void feed(String what, int type, float... values) {
            console.print("sensor event: " + what);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(type)).setValues(values).build());
        }
    }
}

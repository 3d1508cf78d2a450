/*
 * Robolectric tests of the WebView proxy channels and the compass. Messages reach the handlers
 * that PigeonApi registers on a test FlutterEngine whose Dart side is a Console, which records
 * outgoing messages as text lines; replies come back as decoded lists. A shadow WebStorage returns
 * one shared instance or throws a set failure, so the encoding of both successes and exceptions
 * can be checked. The compass tests install a sensor, feed events with SystemClock.sleep between
 * them, and compare the reported rounded heading, second value and accuracy.
 */
package app.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.*;
import android.os.SystemClock;
import android.view.View;
import android.webkit.*;
import android.widget.*;
import ble.bridge.StrongRefReleaser;
import compass.*;
import dart.Console;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.IOException;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import outcomes.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewCompassTest.Storage.class)
public class WebViewCompassTest {
    /** One instance as on a device (Robolectric's makes one a call), or the failure set. */
    @Implements(WebStorage.class)
    public static class Storage extends ShadowWebStorage {
        /**
         * Shared across calls so that the identifier check can compare against this exact
         * instance.
         */
        static final WebStorage instance = new WebStorage();
        /**
         * Static, so a test that sets it must clear it. The storage test clears it before
         * asserting, so a failing assertion can't leave it set.
         */
        static RuntimeException failure;

        @Implementation
        protected static WebStorage getInstance() {
            if (failure != null) throw failure;
            return instance;
        }
    }

    static final String PIGEON = "dev.flutter.pigeon.webview_flutter_android.";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * A test engine that also serves as the registrar's messenger; its handlers map is filled when
     * the api field registers its channels.
     */
    final FlutterEngine engine = new FlutterEngine(0, context);
    final Console console = new Console(System.out);
    final ProxyRegistrar registrar = new ProxyRegistrar(engine);
    final PigeonApi api = new PigeonApi(registrar);
    final List<String> headings = new ArrayList<>();
    CompassListener listener;

    {
        // This initializer runs after the field initializers above it, so the engine exists, and
        // messages sent to Dart end up in the console's lines.
        engine.dartSide = console;
    }

    /**
     * Sends [id], encoded with the console's codec, to the named proxy channel and returns the
     * decoded reply; the reply list is read straight away, so the handler must answer
     * synchronously.
     */
    List<?> send(String channel, long id) {
        List<Object> reply = new ArrayList<>();
        engine.handlers.get(PIGEON + channel).handleMessage(console.codec.encode(List.of(id)),
                bytes -> reply.addAll((List<?>) console.codec.decode((byte[]) bytes)));
        return reply;
    }

    @Test
    public void webStorageInstanceMessage() {
        // A success reply is a one-element list holding null, and the instance is cached under the
        // sent identifier 5.
        assertEquals(Collections.singletonList(null), send("WebStorage.instance", 5));
        assertEquals(Map.of(Storage.instance, 5L), registrar.instanceManager.identifiers);
        Storage.failure = new PlatformError("code", "message", "details");
        // A PlatformError crosses as its code, message and details.
        assertEquals(List.of("code", "message", "details"), send("WebStorage.instance", 6));
        Storage.failure = new IllegalStateException("boom", new IOException("disk"));
        List<?> error = send("WebStorage.instance", 6);
        Storage.failure = null;
        // Any other exception is wrapped: its code is the simple class name, its message is its
        // toString, and its details hold the cause and the stack trace.
        assertEquals(List.of("IllegalStateException", "java.lang.IllegalStateException: boom"), error.subList(0, 2));
        assertTrue(((String) error.get(2)).startsWith(
                "Cause: java.io.IOException: disk, Stacktrace: java.lang.IllegalStateException: boom\n\tat "));
    }

    @Test
    public void webViewClientHistory() {
        // The constructor message caches a new WebViewClientBridge under 7; since nothing else is
        // cached, that client is the only key.
        assertEquals(Collections.singletonList(null), send("WebViewClient.pigeon_defaultConstructor", 7));
        var client = (WebViewClientBridge) registrar.instanceManager.identifiers.keySet().iterator().next();
        WebView view = new WebView(context);
        registrar.instanceManager.cache(8, view);
        // The cached client sends its identifier, the view's identifier 8, the URL and isReload,
        // in that order.
        client.doUpdateVisitedHistory(view, "https://a/", true);
        // An uncached client sends no message; its failure is logged under the Stem tag with the
        // prefix that VoidReply uses.
        new WebViewClientBridge(api).doUpdateVisitedHistory(view, "https://b/", false);
        assertEquals(List.of("message " + PIGEON + "WebViewClient.doUpdateVisitedHistory [7,8,\"https://a/\",true]"), console.lines);
        assertEquals("Callback to the Dart side failed: Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
                ShadowLog.getLogsForTag("Stem").stream().map(log -> log.msg).reduce("", String::concat));
    }

    @Test
    public void newInstanceReplyRule() {
        // Kinds map to proxy class names, and each kind's channel is the prefix, the class name
        // and .pigeon_newInstance.
        Map<Integer, String> channels = Map.of(1, "WebView", 2, "WebViewClient", 4, "WebViewPoint", 3, "X509Certificate");
        for (int kind : channels.keySet()) {
            List<Object> got = new ArrayList<>();
            var handler = new ChannelHandler(kind, (ReplyChannel) outcome -> got.add(outcome.value instanceof Failure
                    ? describe((PlatformError) ((Failure) outcome.value).exception) : outcome.value));
            // The replies are tried in order: a three-element error list, a one-element success
            // list, and null for an unanswered channel.
            for (Object reply : Arrays.asList(List.of("code", "message", "details"), Collections.singletonList(null), null)) {
                handler.handleNewInstanceReply(reply);
            }
            assertEquals(List.of(List.of("code", "message", "details"), Done.INSTANCE, List.of("channel-error",
                    "Unable to establish connection on channel: '" + PIGEON + channels.get(kind) + ".pigeon_newInstance'.", "")), got);
        }
    }

    static List<Object> describe(PlatformError error) {
        return List.of(error.code, error.message, error.details);
    }

    @Test
    public void strongRefReleaser() {
        // Kind 0 built with 50000 answers true for 10000 and false for 20000.
        assertEquals(true, new StrongRefReleaser(50000, 0).invoke(10000L));
        assertEquals(false, new StrongRefReleaser(50000, 0).invoke(20000L));
        // Kind 1 with a successful outcome logs nothing, so the log below holds only the message
        // for 43.
        new StrongRefReleaser(42, 1).invoke(new Outcome(Done.INSTANCE));
        // A failed outcome still returns Done and logs its identifier.
        assertEquals(Done.INSTANCE, new StrongRefReleaser(43, 1).invoke(new Outcome(new Failure(new IOException()))));
        assertEquals("Failed to remove Dart strong reference with identifier: 43",
                ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").stream().map(log -> log.msg).reduce("", String::concat));
    }

    @Test
    public void matchesAnyClass() {
        // Matching covers subclasses: a Button passes through TextView, while a plain View matches
        // neither class.
        ChannelHandler filter = new ChannelHandler(0, new Class<?>[]{ImageView.class, TextView.class});
        assertTrue(filter.matchesAnyClass(new Button(context)));
        assertFalse(filter.matchesAnyClass(new View(context)));
    }

    /**
     * Installs the sensor before building CompassState, because its constructor looks up the
     * rotation-vector sensor.
     */
    void compass(int sensor) {
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(sensor));
        listener = new CompassListener(new CompassState(context),
                values -> headings.add(Math.round(values[0]) + " " + values[1] + " " + values[2]));
    }

    /**
     * Feeds a built event directly to the listener; the sensor is a fresh shadow of the given
     * type.
     */
    void event(int type, float... values) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build());
    }

    @Test
    public void compassRotationVector() {
        compass(Sensor.TYPE_ROTATION_VECTOR);
        // HIGH accuracy appears as 15.0 in the third value, and MEDIUM later appears as 30.0.
        listener.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        event(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0.38268343f, 0.9238795f, 0);
        SystemClock.sleep(31);
        // This rotation arrives 31 ms after the first report and produces no heading.
        event(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0.70710677f, 0.70710677f, 0);
        SystemClock.sleep(1);
        // With a rotation-vector sensor present, these accelerometer and magnetometer events add
        // no heading.
        event(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        event(Sensor.TYPE_MAGNETIC_FIELD, 20, 0, -40);
        listener.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        // At 32 ms after the first report, the identity rotation is reported as heading 0.
        event(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0, 1, 0);
        assertEquals(List.of("-45 0.0 15.0", "0 0.0 30.0"), headings);
    }

    @Test
    public void compassAccelerometerAndMagnetometer() {
        // Only an accelerometer is installed, so CompassState finds no rotation-vector sensor and
        // headings come from accelerometer and magnetometer readings.
        compass(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer alone reports nothing. The first heading, -90, needs the magnetic
        // reading too, and it shows accuracy -1.0 because none was reported yet.
        event(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        event(Sensor.TYPE_MAGNETIC_FIELD, 20, 0, -40);
        SystemClock.sleep(32);
        listener.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        // After 32 ms and LOW accuracy, shown as 45.0, the turned magnetic field gives heading
        // -51.
        event(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        assertEquals(List.of("-90 0.0 -1.0", "-51 0.0 45.0"), headings);
    }
}

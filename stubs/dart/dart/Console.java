// Stand-in for the app's Dart side: starts MainActivity under Robolectric over the storage
// stand-in, plays the Dart side's calls and the device's answers from a file of lines, and prints
// each reply, each message and method call that the app sends, and each activity that it starts.
package dart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app.textinput.InputHolder;
import dk.cylanix.stem.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import messaging.Codec;
import messaging.Messenger;
import messaging.ReplyHandler;
import plugin.MessageHandler;
import storage.FolderProvider;

public final class Console implements Messenger {
    public final Codec codec = new Codec();
    public final PrintStream out;
    /** Every line printed, in order. */
    public final List<String> lines = new ArrayList<>();
    public FlutterEngine engine;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public final Network requested = ShadowNetwork.newInstance(100);
    public boolean announced;
    public int networks;

    public Console(PrintStream out) {
        this.out = out;
    }

    /** Registers the storage stand-in over folder and starts MainActivity on a new engine. */
    public static Console start(File folder, PrintStream out) throws InterruptedException {
        Console console = new Console(out);
        FolderProvider.base = folder.getAbsoluteFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderProvider.AUTHORITY;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        InputHolder.instance.engine = null;
        console.engine = InputHolder.getEngine(org.robolectric.RuntimeEnvironment.getApplication());
        console.engine.dartSide = console;
        console.controller = Robolectric.buildActivity(MainActivity.class).setup();
        console.activity = console.controller.get();
        console.settle(new HashSet<>(Thread.getAllStackTraces().keySet()));
        return console;
    }

    public void print(String line) {
        lines.add(line);
        out.println(line);
    }

    /** A message or method call from the app: printed, and answered with an empty success. */
    @Override
    public void send(String channel, byte[] message, ReplyHandler reply) {
        Object decoded = codec.decode(message);
        if (decoded instanceof Map && ((Map<?, ?>) decoded).containsKey("method")) {
            Map<?, ?> call = (Map<?, ?>) decoded;
            print("invoke " + channel + " " + call.get("method") + " " + json(call.get("args")));
        } else {
            print("message " + channel + " " + json(decoded));
        }
        if (reply != null) reply.handleNewInstanceReply(codec.encode(Collections.singletonList(null)));
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        // Registering a handler always throws here, so this messenger never passes messages from
        // the Dart side to the app. Commands reach the app's handlers only through sendToApp,
        // which looks them up in engine.handlers.
        throw new UnsupportedOperationException("The Dart side takes no handlers.");
    }

    public String json(Object value) {
        return new String(codec.encode(value), StandardCharsets.UTF_8).replace("\\/", "/");
    }

    /** Sends a message to the app's handler on channel; what comes back is printed. */
    public void sendToApp(String channel, Object message, String label) {
        MessageHandler handler = engine.handlers.get(channel);
        if (handler == null) {
            print("reply " + label + " no-handler");
            return;
        }
        handler.handleMessage(codec.encode(message), bytes -> {
            List<?> answer = (List<?>) codec.decode((byte[]) bytes);
            print("reply " + label + (answer == null ? " notImplemented"
                    : answer.size() == 1 ? " success " + json(answer.get(0))
                    : " error " + json(answer)));
        });
    }

    /** Runs one line of the file; see the README for the commands. */
    public void exec(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 4);
        if (words[0].isEmpty() || words[0].startsWith("#")) return;
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        switch (words[0]) {
            case "call":
                Map<String, Object> call = new java.util.LinkedHashMap<>();
                call.put("method", words[2]);
                call.put("args", words.length > 3 ? codec.decode(words[3].getBytes(StandardCharsets.UTF_8)) : null);
                sendToApp(words[1], call, words[2]);
                break;
            case "activity-result":
                boolean ok = words[2].equals("ok");
                activity.onActivityResult(Integer.parseInt(words[1]), ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        ok ? new Intent().setData(Uri.parse(words[3])).addFlags(3) : null);
                break;
            case "grant":
                shadowOf(activity.getApplication()).grantPermissions(words[1]);
                break;
            case "permission":
                ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
                String[] asked = prompt != null ? prompt.requestedPermissions : new String[0];
                // Answered the way the framework does, which also closes the open request.
                Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{words[2].equals("granted") ? 0 : -1});
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                        Integer.parseInt(words[1]), Activity.RESULT_OK, answer);
                break;
            case "wifi-present":
                Network network = ShadowNetwork.newInstance(++networks);
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setBSSID(words[1]);
                // Robolectric builds the capabilities and Wi-Fi info from shadows, so only the
                // BSSID and the Wi-Fi transport are set; every other field keeps the shadow's
                // default instead of what a device reports.
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                shadowOf(capabilities).setTransportInfo(info);
                shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
                shadowOf(connectivity).setLinkProperties(network, ipv4Link());
                break;
            case "network":
                for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                    if (!announced || words[1].equals("available")) callback.onAvailable(requested);
                    if (words[1].equals("available")) callback.onLinkPropertiesChanged(requested, ipv4Link());
                    else callback.onLost(requested);
                }
                announced = words[1].equals("available");
                break;
            case "wait":
                // Under Robolectric's paused looper this moves the simulated clock forward and
                // runs what falls due, without real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                break;
            case "system-ui":
                activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(Integer.parseInt(words[1]));
                break;
            case "destroy":
                controller.pause().stop().destroy();
                break;
            default:
                print("unknown command: " + line);
        }
        settle(before);
    }

    /** Waits for the threads that the command started, runs what they posted, and prints what the app started. */
    public void settle(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
        }
        // With Robolectric's paused looper, work posted to the main thread runs only when the
        // looper is idled, so this step makes the posted replies and starts visible before they
        // are printed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            print("start " + describe(started.intent) + (started.requestCode >= 0 ? " for " + started.requestCode : ""));
        }
    }

    public static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        return intent.getAction() + (streams != null ? " " + streams : "") + (inner != null ? " -> " + describe(inner) : "");
    }

    public static LinkProperties ipv4Link() {
        LinkProperties link = new LinkProperties();
        // Every network gets this same fixed IPv4 link, not an address of its own.
        link.addLinkAddress(new LinkAddress("192.0.2.2/24"));
        return link;
    }

    /** Runs the console: java dart.Console CALLS [FOLDER] */
    public static void main(String[] args) {
        System.setProperty("console.calls", args[0]);
        System.setProperty("console.folder", args.length > 1 ? args[1] : "target/storage");
        runUnderRobolectric(Run.class);
    }

    public static void runUnderRobolectric(Class<?> test) {
        org.junit.runner.Result result = new JUnitCore().run(Request.method(test, "run"));
        for (org.junit.runner.notification.Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        public void run() throws Exception {
            File folder = new File(System.getProperty("console.folder"));
            folder.mkdirs();
            Console console = start(folder, System.out);
            for (String line : Files.readAllLines(Paths.get(System.getProperty("console.calls")))) {
                console.out.println("> " + line);
                console.exec(line);
            }
        }
    }
}

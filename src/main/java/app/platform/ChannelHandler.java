/*
 * Routes several unrelated platform callbacks through one class, choosing the behaviour by the
 * kind number fixed at construction and casting the shared target object to whatever that callback
 * expects. The view filter tests a view against an array of classes. The message handler caches a
 * new object in an instance manager and replies with either a wrapped null or an error triple. The
 * reply handler turns such a list back into a success or failure outcome for a waiting channel.
 * The method-call handler serves Wi-Fi join and release for kind 7 and document operations on the
 * storage access framework for every other kind.
 */
package app.platform;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.MacAddress;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebStorage;

import app.textinput.ResultWrapper;
import app.wifi.PendingWifiRequest;
import app.wifi.WifiConnector;

import storage.IoUtils;

import ble.bridge.DispatchTask;

import checks.Equality;

import dk.cylanix.stem.MainActivity;

import common.DocumentFile;

import methods.MethodResult;

import tasks.CopyTask;
import tasks.TimeoutTask;

import plugin.MessageHandler;
import plugin.MethodCall;
import plugin.MethodCallHandler;
import plugin.ViewFilter;

import text.Encodings;
import text.StringUtils;

import messaging.ReplyHandler;

import outcomes.Done;
import outcomes.Failure;
import outcomes.Outcome;
import tuples.StringPair;

import collections.CollectionUtils;
import collections.ListBuilder;
import collections.MapBuilder;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A caller must pair each kind with the callback that will actually be invoked. Each switch casts
 * target without checking, so a mismatch ends in a ClassCastException. A kind not named in a
 * switch falls to that switch's default branch.
 */
public final class ChannelHandler
        implements ViewFilter, MessageHandler, ReplyHandler, MethodCallHandler {
    // Selects which channel callback this instance implements.
    public final int kind;
    /**
     * Holds what the selected callback acts on. It is a Class array for the view filter, an API
     * holder for the message handler, a reply channel for reply handling, a Wi-Fi connector for
     * kind 7 method calls, or the main activity for any other method call.
     */
    public final Object target;

    /**
     * Stores both values as given; nothing is checked until a callback casts target.
     */
    public ChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Returns true at the first class the view is an instance of, so subclasses of a listed class
     * match too. An empty array yields false. The kind is not consulted here.
     */
    @Override
    public boolean matchesAnyClass(View view) {
        for (Class<?> cls : (Class<?>[]) this.target) {
            if (cls.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleMessage(Object message, ReplyHandler reply) {
        // Kind 0 registers the shared WebStorage instance under the given identifier. Every other
        // kind registers a new WebViewClientBridge bound to the same api.
        switch (this.kind) {
            case 0:
                PigeonApi api = (PigeonApi) this.target;
                List<Long> args = (List<Long>) message;
                // Only the first list element is read, as the identifier the new object is cached
                // under; any further elements are ignored.
                long identifierArg = args.get(0);
                List wrapError;
                // Any Throwable is caught, errors included, so the reply below is sent on every
                // path that gets past reading the identifier.
                try {
                    api.registrar.instanceManager.cache(identifierArg, WebStorage.getInstance());
                    wrapError = ResultWrapper.wrap(null);
                } catch (Throwable th) {
                    // A PlatformError keeps its own code, message and details. Any other throwable
                    // becomes its simple class name, its toString text, and one string joining its
                    // cause and stack trace. For example, an IllegalStateException with no cause
                    // yields ["IllegalStateException", "java.lang.IllegalStateException: ...",
                    // "Cause: null, Stacktrace: ..."].
                    if (th instanceof PlatformError) {
                        PlatformError error = (PlatformError) th;
                        wrapError = ListBuilder.of(new Object[]{error.code, error.message, error.details});
                    } else {
                        wrapError = ListBuilder.of(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause()
                                        + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                // On success this sends the wrapped null; on failure it sends the three-element
                // error list.
                reply.handleNewInstanceReply(wrapError);
                return;
            default:
                PigeonApi api2 = (PigeonApi) this.target;
                List<Long> args2 = (List<Long>) message;
                long identifierArg2 = args2.get(0);
                List wrapError2;
                try {
                    // Each message here caches a freshly built WebViewClientBridge. Kind 0 instead
                    // caches the one shared WebStorage object. So two identifiers registered
                    // through this branch refer to two different bridges.
                    api2.registrar.instanceManager.cache(identifierArg2, new WebViewClientBridge(api2));
                    wrapError2 = ResultWrapper.wrap(null);
                } catch (Throwable th) {
                    if (th instanceof PlatformError) {
                        PlatformError error = (PlatformError) th;
                        wrapError2 = ListBuilder.of(new Object[]{error.code, error.message, error.details});
                    } else {
                        wrapError2 = ListBuilder.of(new String[]{th.getClass().getSimpleName(), th.toString(),
                                "Cause: " + th.getCause()
                                        + ", Stacktrace: " + Log.getStackTraceString(th)});
                    }
                }
                reply.handleNewInstanceReply(wrapError2);
                return;
        }
    }

    @Override
    public void handleNewInstanceReply(Object obj) {
        // All four branches apply the same rule and differ only in the channel named in the
        // connection error. A list with more than one element is read as the code, message and
        // details of an error. A list of zero or one element means success. Anything that is not a
        // list, null included, means the channel could not be reached.
        switch (this.kind) {
            case 1:
                ReplyChannel channel = (ReplyChannel) this.target;
                if (obj instanceof List) {
                    List<Object> list = (List) obj;
                    // For example, ["bad", "oops", "x"] becomes a failure with code "bad", while
                    // an empty list or a one-element list becomes Done.
                    if (list.size() > 1) {
                        channel.reply(new Outcome(new Failure(new PlatformError((String) list.get(0),
                                (String) list.get(1), (String) list.get(2)))));
                    } else {
                        channel.reply(new Outcome(Done.INSTANCE));
                    }
                    return;
                }
                // The connection error carries the code "channel-error", a message naming the
                // channel, and empty details.
                channel.reply(new Outcome(new Failure(new PlatformError("channel-error",
                        "Unable to establish connection on channel: "
                                + "'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'.",
                        ""))));
                return;
            case 2:
                // Follows the same contract as case 1, but names the WebViewClient creation
                // channel.
                ReplyChannel channel2 = (ReplyChannel) this.target;
                if (obj instanceof List) {
                    List<Object> list2 = (List) obj;
                    if (list2.size() > 1) {
                        channel2.reply(new Outcome(new Failure(new PlatformError((String) list2.get(0),
                                (String) list2.get(1), (String) list2.get(2)))));
                    } else {
                        channel2.reply(new Outcome(Done.INSTANCE));
                    }
                    return;
                }
                channel2.reply(new Outcome(new Failure(new PlatformError("channel-error",
                        "Unable to establish connection on channel: "
                                + "'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance"
                                + "'.", ""))));
                return;
            case 4:
                // Follows the same contract, naming the WebViewPoint creation channel.
                ReplyChannel channel3 = (ReplyChannel) this.target;
                if (obj instanceof List) {
                    List<Object> list3 = (List) obj;
                    if (list3.size() > 1) {
                        channel3.reply(new Outcome(new Failure(new PlatformError((String) list3.get(0),
                                (String) list3.get(1), (String) list3.get(2)))));
                    } else {
                        channel3.reply(new Outcome(Done.INSTANCE));
                    }
                    return;
                }
                channel3.reply(new Outcome(new Failure(new PlatformError("channel-error",
                        "Unable to establish connection on channel: "
                                + "'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance"
                                + "'.", ""))));
                return;
            default:
                // Any kind other than 1, 2 and 4 lands here and reports connection errors under
                // the X509Certificate creation channel.
                ReplyChannel channel4 = (ReplyChannel) this.target;
                if (obj instanceof List) {
                    List<Object> list4 = (List) obj;
                    if (list4.size() > 1) {
                        channel4.reply(new Outcome(new Failure(new PlatformError((String) list4.get(0),
                                (String) list4.get(1), (String) list4.get(2)))));
                    } else {
                        channel4.reply(new Outcome(Done.INSTANCE));
                    }
                    return;
                }
                channel4.reply(new Outcome(new Failure(new PlatformError("channel-error",
                        "Unable to establish connection on channel: "
                                + "'dev.flutter.pigeon.webview_flutter_android.X509Certificate"
                                + ".pigeon_newInstance'.", ""))));
                return;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        switch (this.kind) {
            case 7:
                // In kind 7 the target is the Wi-Fi connector. Only the method names "join" and
                // "release" are served.
                WifiConnector wifiConnector = (WifiConnector) this.target;
                String method = call.method;
                if (Equality.areEqual(method, "join")) {
                    BaseActivity activity = wifiConnector.context;
                    // Network requests with a WifiNetworkSpecifier need API 29, so older devices
                    // are refused before any argument is read.
                    if (Build.VERSION.SDK_INT < 29) {
                        result.error("unsupported", "Fast Wi-Fi requires Android 10 or later.", null);
                        return;
                    }
                    // Only one join may be waiting and only one connection held. A waiting join is
                    // checked first, then a held network callback, and each is reported with its
                    // own error code.
                    if (wifiConnector.pending != null) {
                        result.error("pending_request", "A Wi-Fi join is already in progress.", null);
                        return;
                    }
                    if (wifiConnector.callback != null) {
                        result.error("already_connected", "Release the current Wi-Fi connection first.", null);
                        return;
                    }
                    String ssid = (String) call.argument("ssid");
                    String password = (String) call.argument("password");
                    String bssid = (String) call.argument("bssid");
                    boolean ssidValid;
                    // The SSID must be non-empty and at most 32 bytes once encoded. For example, a
                    // name that encodes to 40 bytes is refused.
                    if (ssid == null || ssid.length() == 0) {
                        ssidValid = false;
                    } else {
                        byte[] bytes = ssid.getBytes(Encodings.CHARSET);
                        ssidValid = bytes.length <= 32;
                    }
                    int length;
                    // The password length must be 8 to 63 characters, so 8 passes and 64 fails. It
                    // is checked only after the SSID passes.
                    if (ssidValid && password != null && 8 <= (length = password.length()) && length < 64) {
                        // The passphrase may only hold printable ASCII characters.
                        boolean passwordValid = true;
                        for (int i = 0; i < password.length(); i++) {
                            char charAt = password.charAt(i);
                            // Accepts space (0x20) through tilde (0x7E). Control characters, DEL
                            // and every non-ASCII character fail the whole password.
                            if (' ' > charAt || charAt >= '\u007f') {
                                passwordValid = false;
                                break;
                            }
                        }
                        // A non-blank BSSID is mandatory. When any check fails, control falls
                        // through to the single invalid_args error at the end of the join branch.
                        if (passwordValid && bssid != null && !StringUtils.isBlank(bssid)) {
                            NetworkRequest request;
                            // A malformed BSSID makes MacAddress.fromString throw
                            // IllegalArgumentException, and the builders can throw the same for
                            // bad values. The catch turns these into invalid_args before anything
                            // is stored on the connector.
                            try {
                                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid)
                                        .setBssid(MacAddress.fromString(bssid))
                                        .setWpa2Passphrase(password).build();
                                // Removing the internet capability lets the request match an
                                // access point that offers no internet access.
                                request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                        .setNetworkSpecifier(specifier)
                                        .build();
                            } catch (IllegalArgumentException e2) {
                                result.error("invalid_args", "Invalid Wi-Fi connection details.", null);
                                return;
                            }
                            // forceJoin counts only when it equals Boolean.TRUE; a missing value
                            // or a string such as "true" gives false.
                            PendingWifiRequest pendingWifiRequest = new PendingWifiRequest(result,
                                    Objects.requireNonNull(request), bssid,
                                    Equality.areEqual(call.argument("forceJoin"), Boolean.TRUE));
                            // The request is stored on the connector, and its timeout task is
                            // posted to run after 60000 ms, one minute. This happens before
                            // permission is checked, so the timeout covers the time a permission
                            // dialog stays open.
                            pendingWifiRequest.timeoutTask = new TimeoutTask(8, wifiConnector, pendingWifiRequest);
                            wifiConnector.pending = pendingWifiRequest;
                            wifiConnector.handler.postDelayed(pendingWifiRequest.getTimeoutTask(), 60000L);
                            // From API 33 a Wi-Fi request needs NEARBY_WIFI_DEVICES, and older
                            // versions need fine location.
                            String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
                            // With permission already held, the connector starts connecting at
                            // once and the result is left with the pending request.
                            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                                wifiConnector.connect(pendingWifiRequest);
                                return;
                            }
                            try {
                                // Otherwise the system permission dialog is shown. Android
                                // delivers the answer to the activity under request code 20369,
                                // and the request stays stored on the connector meanwhile.
                                activity.requestPermissions(new String[]{permission}, 20369);
                                return;
                            } catch (RuntimeException e) {
                                // When the dialog cannot be requested, the stored request is
                                // handed to failPending, which takes over answering the result.
                                wifiConnector.failPending(pendingWifiRequest);
                                return;
                            }
                        }
                    }
                    // This one error is reached by every failed check of SSID, password length,
                    // password characters or BSSID.
                    result.error("invalid_args", "A valid SSID, WPA2 password and BSSID are required.", null);
                    return;
                }
                if (Equality.areEqual(method, "release")) {
                    // Any waiting join is ended first. Then the current network is released, and
                    // whatever unbindNetwork returns is sent as the success value.
                    PendingWifiRequest pending = wifiConnector.pending;
                    if (pending != null) {
                        wifiConnector.failPending(pending);
                    }
                    result.success(wifiConnector.unbindNetwork());
                    return;
                }
                // Any method name other than join or release is reported as not implemented.
                result.notImplemented();
                return;
            default:
                // Every kind except 7 lands here, with the main activity as target. It serves
                // document operations addressed by content URIs.
                MainActivity mainActivity = (MainActivity) this.target;
                String str = call.method;
                // A null method name skips the switch, because switching on a null string would
                // throw, and ends in notImplemented.
                if (str != null) {
                    switch (str) {
                        case "resolveTree":
                            String treeUriText = (String) call.argument("treeUri");
                            // A missing or blank treeUri is reported as invalid_args below; any
                            // other value is parsed and checked.
                            if (treeUriText != null && !StringUtils.isBlank(treeUriText)) {
                                try {
                                    Uri treeUri = Uri.parse(treeUriText);
                                    DocumentFile tree = DocumentFile.fromUri(mainActivity, treeUri);
                                    Context context = (Context) tree.context;
                                    Uri treeDocumentUri = (Uri) tree.uri;
                                    // Accessible only with read permission and a MIME type from the provider.
                                    if (context.checkCallingOrSelfUriPermission(treeDocumentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED || TextUtils.isEmpty(IoUtils.queryString(context, treeDocumentUri, DocumentsContract.Document.COLUMN_MIME_TYPE))) {
                                        result.error("invalid_tree", "Cannot access selected tree.", null);
                                        return;
                                    }
                                    // The returned documentUri points at the root document of the
                                    // picked tree, built from the tree's document id, while
                                    // treeUri is the parsed input turned back into a string.
                                    Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                                    String treeUriString = treeUri.toString();
                                    String rootUriString = rootUri.toString();
                                    String name = tree.getName();
                                    // The reply map has three keys. A provider that reports no
                                    // display name yields the name "Folder".
                                    result.success(MapBuilder.of(new StringPair("treeUri", treeUriString), new StringPair("documentUri", rootUriString), new StringPair("name", name == null ? "Folder" : name)));
                                    return;
                                } catch (Exception e3) {
                                    // Any exception from parsing, lookup or building the root URI
                                    // becomes resolve_failed, carrying the exception message,
                                    // which may be null.
                                    result.error("resolve_failed", e3.getMessage(), null);
                                    return;
                                }
                            }
                            result.error("invalid_args", "treeUri is required.", null);
                            return;
                        case "listDirectory":
                            String directoryUriText = (String) call.argument("directoryUri");
                            if (directoryUriText == null || StringUtils.isBlank(directoryUriText)) {
                                result.error("invalid_args", "directoryUri is required.", null);
                                return;
                            }
                            try {
                                Uri directoryUri = Uri.parse(directoryUriText);
                                DocumentFile document = DocumentsContract.isTreeUri(directoryUri)
                                        ? DocumentFile.fromUri(mainActivity, directoryUri)
                                        : DocumentsContract.isDocumentUri(mainActivity, directoryUri)
                                        ? DocumentFile.fromUri(mainActivity, directoryUri)
                                        : DocumentFile.fromUri(mainActivity, directoryUri);
                                Context context = (Context) document.context;
                                Uri documentUri = (Uri) document.uri;
                                ContentResolver contentResolver = context.getContentResolver();
                                // The document exists when querying its id yields at least one row.
                                Cursor cursor = null;
                                boolean exists;
                                try {
                                    // If the query returns null or fails, the exception is logged
                                    // and the document counts as missing. The finally block closes
                                    // whatever cursor was obtained.
                                    cursor = contentResolver.query(documentUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
                                    exists = cursor.getCount() > 0;
                                } catch (Exception e4) {
                                    Log.w("DocumentFile", "Failed query: " + e4);
                                    exists = false;
                                } finally {
                                    IoUtils.closeQuietly(cursor);
                                }
                                // A missing document, a plain file, or a folder that cannot be
                                // listed all produce invalid_directory.
                                if (exists && document.isDirectory()) {
                                    DocumentFile[] children = document.listFiles();
                                    ArrayList<Object> entries = new ArrayList<>(children.length);
                                    for (DocumentFile child : children) {
                                        String childUri = child.getUri().toString();
                                        String childName = child.getName();
                                        // A child without a display name is sent with an empty
                                        // name rather than null.
                                        if (childName == null) {
                                            childName = "";
                                        }
                                        Boolean isDirectory = child.isDirectory();
                                        // Directories report a null size; files report their
                                        // length in bytes.
                                        Long size = child.isDirectory() ? null : Long.valueOf(child.length());
                                        // Each entry is a map with uri, name, isDirectory and
                                        // size, kept in the order listFiles returned them.
                                        entries.add(MapBuilder.of(new StringPair("uri", childUri), new StringPair("name", childName), new StringPair("isDirectory", isDirectory), new StringPair("size", size)));
                                    }
                                    result.success(entries);
                                    return;
                                }
                                result.error("invalid_directory", "Directory not accessible.", null);
                                return;
                            } catch (Exception e6) {
                                // Failures from parsing, listing or reading child details surface
                                // as list_failed with the exception message.
                                result.error("list_failed", e6.getMessage(), null);
                                return;
                            }
                        case "deleteDocument":
                            String documentUri = (String) call.argument("documentUri");
                            if (documentUri != null && !StringUtils.isBlank(documentUri)) {
                                try {
                                    Uri uri = Uri.parse(documentUri);
                                    boolean deleted;
                                    try {
                                        // DocumentsContract.deleteDocument throws when the
                                        // provider cannot delete. The fallback then tries
                                        // DocumentFile.delete, and a false result comes only from
                                        // that fallback.
                                        deleted = DocumentsContract.deleteDocument(mainActivity.getContentResolver(), uri);
                                    } catch (Exception e10) {
                                        deleted = DocumentFile.fromUri(mainActivity, uri).delete();
                                    }
                                    result.success(deleted);
                                    return;
                                } catch (Exception e11) {
                                    // An exception thrown by the fallback itself is reported as
                                    // delete_failed.
                                    result.error("delete_failed", e11.getMessage(), null);
                                    return;
                                }
                            }
                            result.error("invalid_args", "documentUri is required.", null);
                            return;
                        case "writeFileToDirectory":
                            String directoryUri = (String) call.argument("directoryUri");
                            String relativePath = (String) call.argument("relativePath");
                            String sourcePath = (String) call.argument("sourcePath");
                            String operationId = (String) call.argument("operationId");
                            if (directoryUri != null && !StringUtils.isBlank(directoryUri) && relativePath != null && !StringUtils.isBlank(relativePath) && sourcePath != null && !StringUtils.isBlank(sourcePath)) {
                                // Copying runs on a new thread so this call returns at once. The
                                // result object is handed to DispatchTask, which is left to answer
                                // it. A missing or blank operationId is passed as null.
                                new Thread(new DispatchTask(sourcePath, mainActivity, directoryUri, relativePath, operationId == null || StringUtils.isBlank(operationId) ? null : operationId, result)).start();
                                return;
                            }
                            // All three of directoryUri, relativePath and sourcePath must be
                            // non-blank; one error covers any of them missing.
                            result.error("invalid_args", "directoryUri, relativePath and sourcePath are required.", null);
                            return;
                        case "shareDocuments":
                            List<String> documentUris = (List) call.argument("documentUris");
                            if (documentUris != null && !documentUris.isEmpty()) {
                                try {
                                    ArrayList<Uri> uris = new ArrayList<>();
                                    for (String uriStr : documentUris) {
                                        if (!StringUtils.isBlank(uriStr)) {
                                            uris.add(Uri.parse(uriStr));
                                        }
                                    }
                                    if (uris.isEmpty()) {
                                        result.error("invalid_args", "No valid document URIs provided.", null);
                                        return;
                                    }
                                    Intent intent2 = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    intent2.setType("*/*");
                                    intent2.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                    // The read grant covers the URIs carried in the
                                    // ClipData, so every URI is added there as well as to
                                    // EXTRA_STREAM.
                                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // The first URI seeds the ClipData and the loop adds the rest
                                    // from index 1, so each URI appears once. With three URIs,
                                    // index 0 comes from newUri and indices 1 and 2 are added as
                                    // items.
                                    ClipData clipData = ClipData.newUri(mainActivity.getContentResolver(), "shared_files", (Uri) CollectionUtils.first(uris));
                                    int size = uris.size();
                                    for (int i2 = 1; i2 < size; i2++) {
                                        clipData.addItem(new ClipData.Item(uris.get(i2)));
                                    }
                                    intent2.setClipData(clipData);
                                    // Success true means only that the chooser was started, not
                                    // that anything was shared.
                                    mainActivity.startActivity(Intent.createChooser(intent2, "Share"));
                                    result.success(true);
                                    return;
                                } catch (Exception e12) {
                                    // Any exception while building the intent or launching the
                                    // chooser becomes share_failed.
                                    result.error("share_failed", e12.getMessage(), null);
                                    return;
                                }
                            }
                            result.error("invalid_args", "documentUris is required.", null);
                            return;
                        case "copyDocumentToFile":
                            String documentUriText = (String) call.argument("documentUri");
                            String destinationPath = (String) call.argument("destinationPath");
                            if (documentUriText == null || StringUtils.isBlank(documentUriText) || destinationPath == null || StringUtils.isBlank(destinationPath)) {
                                result.error("invalid_args", "documentUri and destinationPath are required.", null);
                                return;
                            } else {
                                // This follows the same worker pattern as writeFileToDirectory:
                                // CopyTask runs on its own thread and receives the result to
                                // answer.
                                new Thread(new CopyTask(documentUriText, mainActivity, destinationPath, result)).start();
                                return;
                            }
                        case "pickDirectory":
                            // A stored result marks a picker as open, so a second request is
                            // refused instead of replacing the first result.
                            if (mainActivity.pendingPicker != null) {
                                result.error("pending_request", "Directory picker is already open.", null);
                                return;
                            }
                            // The result is kept in pendingPicker rather than answered here. The
                            // picker's outcome returns to the activity under request code 23281.
                            mainActivity.pendingPicker = result;
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // The picked tree can then be read and written, the grant can be
                            // persisted, and it covers every document below the tree.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            try {
                                mainActivity.startActivityForResult(intent, 23281);
                            } catch (Exception e13) {
                                // No picker was opened, so the next request may open one.
                                mainActivity.pendingPicker = null;
                                result.error("pick_failed", e13.getMessage(), null);
                            }
                            return;
                    }
                }
                // Any unmatched method name, or a null one, ends here.
                result.notImplemented();
                return;
        }
    }
}

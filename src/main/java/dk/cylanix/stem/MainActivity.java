/*
 * Bridges the Flutter side to Android storage and Wi-Fi for file transfer. onCreate attaches a
 * settings method channel and a WifiConnector to the engine, and onDestroy detaches the connector,
 * fails any pending Wi-Fi request and drops the connector. A folder pick started elsewhere stores
 * its MethodResult in pendingPicker, and onActivityResult with code 0x5AF1 answers it once with
 * the tree URI, document URI and display name. Writing a file is a two-step path:
 * findOrCreateTarget resolves a relative path under a picked tree into a FileTarget, and
 * openOutput uses that target's parent, name and overwrite flag to open a stream. Permission
 * results with code 20369 either resume the pending Wi-Fi connect or end it with an error.
 */
package dk.cylanix.stem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import app.platform.ChannelHandler;
import app.platform.Logger;
import app.textinput.InputHolder;
import app.wifi.FileTarget;
import app.wifi.FileTransferException;
import app.wifi.PendingWifiRequest;
import app.wifi.WifiConnector;

import functions.Action;

import checks.Equality;

import common.DocumentFile;

import methods.MethodResult;

import messaging.MethodChannelHost;

import ble.bridge.CallbackRunner;

import text.StringUtils;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tuples.StringPair;

import collections.CollectionUtils;
import collections.MapBuilder;

import base.BaseActivity;

/**
 * Host activity: returns picked storage folders, opens files to write and handles the Wi-Fi permission result.
 */
public final class MainActivity extends BaseActivity {

  /**
   * Bound to the main looper; runOnMainThread posts work here when called from another thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Cleared before it is completed, so each picker result is answered at most once, and a stray
   * result with no pending call is ignored.
   */
  public MethodResult pendingPicker = null;
  public MethodChannelHost settings;
  /**
   * Null before onCreate and after onDestroy; onRequestPermissionsResult checks for null before
   * use.
   */
  public WifiConnector transfer;

  /** Walks relativePath below the tree root, creating missing folders, and returns the file to write, null on failure. */
  public static FileTarget findOrCreateTarget(final DocumentFile treeRoot, final String relativePath) throws FileTransferException {
    // Both separators split the same way, and blank segments are dropped: "a\\b//c.txt" gives the
    // parts [a, b, c.txt].
    String path = relativePath.replace('\\', '/');
    List<String> parts = new ArrayList<>();
    for (String part : StringUtils.split(path, "/")) {
      if (!StringUtils.isBlank(part)) {
        parts.add(part);
      }
    }
    // An empty or all-blank path returns null rather than throwing, so callers must handle both
    // null and FileTransferException.
    if (parts.isEmpty()) { Logger.warn("relativePath is empty."); return null; }
    DocumentFile directory = treeRoot;
    // Every part except the last is a folder. Each level is found by a linear scan of listFiles,
    // where the first name match wins, and is created when missing.
    for (int i = 0; i < parts.size() - 1; i++) {
      String segment = parts.get(i);
      DocumentFile child = null;
      for (DocumentFile candidate : directory.listFiles()) {
        if (segment.equals(candidate.getName())) { child = candidate; break; }
      }
      if (child == null) {
        Context context = (Context) directory.context;
        Uri parentUri = (Uri) directory.uri;
        Uri createdUri = null;
        // A failed create is logged, and null is returned; folders already created at earlier
        // levels remain.
        try {
          createdUri = DocumentsContract.createDocument(context.getContentResolver(), parentUri,
            "vnd.android.document/directory", segment);
        } catch (Exception createFailure) {
          // A failed create is reported below like a missing result.
        }
        DocumentFile created = createdUri != null ? new DocumentFile(context, createdUri) : null;
        if (created == null) { Logger.errorFor(segment, "Could not create directory: "); return null; }
        directory = created;
      } else if (child.isDirectory()) {
        directory = child;
      } else {
        // The message names the path up to the clashing segment: for the parts [a, b, c.txt] with
        // a file named b, it shows "a/b".
        throw new FileTransferException("A file named \"" + segment + "\" is where a folder is needed (" + CollectionUtils.join(parts.subList(0, i + 1), "/", null, null, null, 62) + "); nothing was changed.");
      }
    }
    // The last part is the file name.
    String name = CollectionUtils.last(parts);
    DocumentFile existing = null;
    for (DocumentFile candidate : directory.listFiles()) {
      if (name.equals(candidate.getName())) { existing = candidate; break; }
    }
    // The overwrite flag tells openOutput whether it may need to delete and recreate the file.
    boolean overwrite = false;
    if (existing != null && existing.isDirectory()) {
      throw new FileTransferException("A folder named \"" + name + "\" is where the file should go (" + CollectionUtils.join(parts, "/", null, null, null, 62) + "); nothing was changed.");
    } else if (existing != null) {
      overwrite = true;
    } else {
      // A new file gets a MIME type from getMimeType; createFile may return null, which is logged
      // and turned into a null result.
      existing = directory.createFile(getMimeType(name), name);
    }
    if (existing == null) {
      Logger.error("Could not create file: " + name);
      return null;
    }
    return new FileTarget(directory, existing, name, overwrite);
  }

  /** MIME type for the file extension, application/octet-stream when unknown. */
  public static String getMimeType(final String fileName) {
    // Lowercasing with Locale.US keeps the lookup key independent of the device language. A blank
    // extension or one MimeTypeMap does not know falls back to application/octet-stream.
    String extension = StringUtils.replaceChars(fileName, '.', "").toLowerCase(Locale.US);
    String mime = StringUtils.isBlank(extension) ? null
      : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return mime != null ? mime : "application/octet-stream";
  }

  /** Opens a transfer target for writing; when "wt" is rejected, writes with "w", replacing an existing file first. */
  public final OutputStream openOutput(final FileTarget target) throws FileNotFoundException {
    DocumentFile document = target.file;
    try {
      // "wt" asks for truncation, so a shorter new file leaves no old bytes behind.
      return this.getContentResolver().openOutputStream(document.getUri(), "wt");
    } catch (Exception openFailure) {
      // Counts as a rejected mode only for IllegalArgumentException or
      // UnsupportedOperationException, or for a FileNotFoundException whose message mentions
      // "mode"; anything else is rethrown unchanged.
      if (!(openFailure instanceof IllegalArgumentException) && !(openFailure instanceof UnsupportedOperationException)) {
        if (!(openFailure instanceof FileNotFoundException)) {
          throw openFailure;
        }
        String message = openFailure.getMessage();
        if (message == null || !StringUtils.containsIgnoreCase(message, "mode", true)) {
          throw openFailure;
        }
      }
      // The provider rejected the requested file mode; fall back below.
      if (!target.overwrite) {
        // The target was just created by findOrCreateTarget, so there is no old content to
        // truncate and plain "w" suffices.
        return this.getContentResolver().openOutputStream(document.getUri(), "w");
      }
      // An existing file is deleted and created again, so the "w" stream that follows never writes
      // over old content. If the delete fails, null is returned and the old file stays.
      if (!document.delete()) {
        Logger.errorFor(target.name, "Could not replace the existing file: ");
        return null;
      }
      DocumentFile replacement = target.parent.createFile(getMimeType(target.name), target.name);
      if (replacement == null) {
        Logger.error("Could not create file: " + target.name);
        return null;
      }
      // A replacement created under another name is deleted instead of written, so data only ever
      // lands under the requested name.
      if (Equality.areEqual(replacement.getName(), target.name)) {
        return this.getContentResolver().openOutputStream(replacement.getUri(), "w");
      }
      replacement.delete();
      Logger.error("Could not create file: " + target.name);
      return null;
    }
  }

  /** Opens the settings channel and the Wi-Fi connector on the engine's messenger. */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    io.flutter.embedding.engine.FlutterEngine messenger = InputHolder.getEngine(this);
    this.settings = new MethodChannelHost(messenger, "dk.cylanix.stem/settings", 1);
    this.settings.setHandler(new ChannelHandler(0, this));
    // The connector uses the same engine messenger as the settings channel.
    this.transfer = new WifiConnector(this, messenger);
  }

  /** Releases the Wi-Fi connector. */
  @Override
  public final void onDestroy() {
    WifiConnector connector = this.transfer;
    if (connector != null) {
      // Detaching the channel handler first stops new calls from arriving while the pending
      // request is failed and the network is unbound.
      connector.channel.setHandler(null);
      PendingWifiRequest pending = connector.pending;
      if (pending != null) {
        connector.failPending(pending);
      }
      connector.unbindNetwork();
    }
    // Cleared after teardown, so a later permission result does nothing.
    this.transfer = null;
    super.onDestroy();
  }

  /** Handles the result of the nearby Wi-Fi permission request. */
  @Override
  public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    WifiConnector client = this.transfer;
    // Only this request code, and only while a Wi-Fi request is pending, leads anywhere.
    if (client != null && requestCode == 20369) {
      PendingWifiRequest request = client.pending;
      if (request != null) {
        // A grant counts only when exactly one result came back and it was granted; anything else,
        // including an empty array from a cancelled dialog, is a denial.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          client.connect(request);
          return;
        }
        // The denial path clears the pending request, cancels its timeout and unregisters its
        // callback before reporting the error, so the timeout cannot fire on a request that has
        // already ended.
        client.pending = null;
        client.handler.removeCallbacks(request.getTimeoutTask());
        client.unregister(request.callback, request.bound);
        request.result.error("permission_denied", "Nearby Wi-Fi permission is required for fast file transfer.", null);
      }
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 0x5AF1) {
      MethodResult result = this.pendingPicker;
      if (result != null) {
        this.pendingPicker = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
          Uri treeUri = data.getData();
          // Only the read and write bits of the returned flags are passed on, as
          // takePersistableUriPermission accepts only those.
          int persistable = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          try {
            this.getContentResolver().takePersistableUriPermission(treeUri, persistable);
          } catch (SecurityException persistFailure) {
            // Persisting the grant may be refused; the folder is still returned.
          }
          // The document URI points at the picked folder itself, built from the tree's own
          // document id.
          Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
          DocumentFile tree = DocumentFile.fromUri(this, treeUri);
          // Falls back to "Folder" when the provider gives no display name.
          String name = tree.getName();
          result.success(MapBuilder.of(
            new StringPair("treeUri", treeUri.toString()),
            new StringPair("documentUri", documentUri.toString()),
            new StringPair("name", name != null ? name : "Folder")));
        } else {
          // Cancelling the picker, or a result without a URI, completes with null rather than an
          // error.
          result.success(null);
        }
      }
    }
  }

  public final void runOnMainThread(final Action action) {
    // On the main thread the action runs at once, before this method returns; elsewhere it runs
    // later, when the main looper gets to the posted runner.
    if (Equality.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
      action.run();
    } else {
      this.mainHandler.post(new CallbackRunner(action, 1));
    }
  }
}

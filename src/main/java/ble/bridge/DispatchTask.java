/*
 * Runs one of two background jobs, chosen by which constructor built the task, with the meaning of
 * the generic fields depending on the job. Task 0 sets up and starts BLE advertising for an
 * AdvertiserManager: it may rename the adapter, builds the settings, splits manufacturer data and
 * service UUIDs between advertising data and scan response, then calls startAdvertising. Task 1
 * copies a local file into a document tree through MainActivity. It reports throttled progress and
 * posts each outcome back on the main thread through the method result.
 */
package ble.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.net.Uri;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.DocumentsContract;

import app.wifi.ErrorCodeReply;
import app.wifi.ExceptionReply;
import app.wifi.FileTarget;
import app.wifi.FileTransferException;
import app.wifi.ProgressReply;
import checks.Equality;
import closing.Closeables;
import dk.cylanix.stem.MainActivity;
import common.DocumentFile;
import methods.MethodResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;

public final class DispatchTask implements Runnable {
    /**
     * 0 means advertising and 1 means file copy, and each is set only by its own constructor.
     */
    public final int taskId;
    public final Object target;
    public final String text;
    public final Object items;
    public final Object data;
    public final Object extra;

    /**
     * Builds the advertising job: name is the optional adapter name, timeout the optional
     * advertising timeout and uuids the service UUID strings.
     */
    public DispatchTask(AdvertiserManager manager, String name, Long timeout,
                 AdvertiseRequest req, ManufacturerPayload payload, List uuids) {
        this.taskId = 0;
        this.target = manager;
        this.text = name;
        this.items = timeout;
        this.data = req;
        this.extra = payload;
        this.value = uuids;
    }

    /**
     * Holds the service UUID list for advertising, or the MethodResult for the file copy.
     */
    public final Object value;

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                Long txTimeout = (Long) this.items;
                AdvertiseRequest advRequest = (AdvertiseRequest) this.data;
                ManufacturerPayload mfgPayload = (ManufacturerPayload) this.extra;
                List<String> svcUuids = (List<String>) this.value;

                AdvertiserManager mgr = (AdvertiserManager) this.target;
                // Renaming is skipped when the adapter is null, but advertising can still start if
                // the advertiser exists.
                BluetoothAdapter adapter = mgr.bluetoothManager.getAdapter();

                if (this.text != null && adapter != null) {
                    if (!Equality.areEqual(adapter.getName(), this.text)) {
                        // The original name is saved only on the first change, so repeated renames
                        // keep the very first name for later restoring.
                        if (!mgr.nameChanged) {
                            mgr.originalName = adapter.getName();
                        }
                        adapter.setName(this.text);
                        mgr.nameChanged = true;
                    }
                }

                // set the advertise settings
                AdvertiseSettings settings = new AdvertiseSettings.Builder()
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                        .setConnectable(true)
                        .setTimeout(txTimeout != null ? txTimeout.intValue() : 0)
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .build();

                AdvertiseFlags flags = advRequest == null ? null : advRequest.flags;
                // A missing request, missing flags or a flag that is not exactly true all count as
                // false.
                boolean serviceUuidsInScanResponse = flags == null ? false
                        : Equality.areEqual(flags.serviceUuidsInScanResponse, true);
                AdvertiseFlags flags2 = advRequest == null ? null : advRequest.flags;
                boolean manufacturerDataInScanResponse = flags2 == null ? false
                        : Equality.areEqual(flags2.manufacturerDataInScanResponse, true);
                // The device name appears only in the advertising data, and only when a name was
                // given.
                AdvertiseData.Builder advertiseData = new AdvertiseData.Builder()
                        .setIncludeTxPowerLevel(false)
                        .setIncludeDeviceName(this.text != null);
                AdvertiseData.Builder scanResponse = new AdvertiseData.Builder()
                        .setIncludeTxPowerLevel(false)
                        .setIncludeDeviceName(false);

                // Manufacturer data goes into the scan response when its flag is set and into the
                // advertising data otherwise.
                AdvertiseData.Builder builder = manufacturerDataInScanResponse ? scanResponse : advertiseData;
                if (mfgPayload != null) {
                    // The manufacturer id is narrowed to int as the builder requires.
                    builder.addManufacturerData((int) mfgPayload.manufacturerId, mfgPayload.data);
                }

                // Service UUIDs are split the same way, so each kind of payload can be placed on
                // its own. For example, with only the UUID flag set, the UUIDs ride in the scan
                // response and the manufacturer data stays in the advertising data.
                AdvertiseData.Builder builder2 = serviceUuidsInScanResponse ? scanResponse : advertiseData;
                for (String u : svcUuids) {
                    // ParcelUuid.fromString throws for a string that is not a valid UUID, which
                    // stops advertising from starting.
                    builder2.addServiceUuid(ParcelUuid.fromString(u));
                }

                BluetoothLeAdvertiser adv = mgr.advertiser;
                // With no advertiser, nothing is started and no callback fires.
                if (adv != null) {
                    adv.startAdvertising(settings, advertiseData.build(), scanResponse.build(), mgr.advertiseCallback);
                }

                return;
            default:
                // In task 1, text is the source file path, items the tree URI, data the relative
                // target path, extra the optional transfer id and value the result to answer.
                MainActivity activity = (MainActivity) this.target;
                String treeUri = (String) this.items;
                String relPath = (String) this.data;
                String transferId = (String) this.extra;
                MethodResult receipt = (MethodResult) this.value;
                try {
                    File file = new File(this.text);
                    if (!file.exists()) {
                        // Each early exit answers the result with its own code (0 for a missing
                        // source, 1 for a non-directory root, 2 for an unopenable output), and
                        // nothing is copied.
                        activity.runOnMainThread(new ErrorCodeReply(receipt, 0));
                        return;
                    }
                    Uri rootUri = Uri.parse(treeUri);
                    DocumentFile root;
                    // Every branch opens the URI the same way, so the URI kind does not change the
                    // outcome.
                    if (DocumentsContract.isTreeUri(rootUri)) {
                        root = DocumentFile.fromUri(activity, rootUri);
                    } else if (DocumentsContract.isDocumentUri(activity, rootUri)) {
                        root = DocumentFile.fromUri(activity, rootUri);
                    } else {
                        root = DocumentFile.fromUri(activity, rootUri);
                    }
                    if (!root.isDirectory()) {
                        activity.runOnMainThread(new ErrorCodeReply(receipt, 1));
                        return;
                    }
                    // Resolves or creates the target file under the root along the relative path.
                    FileTarget out = MainActivity.findOrCreateTarget(root, relPath);
                    long total = file.length();
                    long lastTick = 0L;
                    // Negative lengths are clamped to 0, so the progress total is never negative.
                    if (total < 0L) total = 0L;
                    // Progress is only reported when a transfer id is given, starting with a
                    // 0-of-total event.
                    if (transferId != null) {
                        activity.runOnMainThread(new ProgressReply(activity, transferId, relPath, 0L, total));
                    }
                    OutputStream writer = activity.openOutput(out);
                    if (writer == null) {
                        activity.runOnMainThread(new ErrorCodeReply(receipt, 2));
                        return;
                    }
                    // Both streams are closed in order; a failure while closing is attached to the original one
                    try {
                        FileInputStream reader = new FileInputStream(file);
                        try {
                            // Copies in 256 KiB chunks, so a 600 KiB file is read as 256, 256 and
                            // 88 KiB.
                            byte[] chunk = new byte[262144];
                            long copied = 0L;
                            while (true) {
                                int n = reader.read(chunk);
                                // The loop ends at end of stream, where read returns -1. An empty
                                // file ends at once, and 0 of 0 is still reported after the flush.
                                if (n <= 0) break;
                                writer.write(chunk, 0, n);
                                copied += (long) n;
                                if (transferId != null) {
                                    // progress is posted at most every 200 ms, and always for the last chunk
                                    long now = SystemClock.elapsedRealtime();
                                    if (now - lastTick >= 200L || copied >= total) {
                                        // lastTick starts at 0, so the first chunk is measured
                                        // against time since boot.
                                        activity.runOnMainThread(new ProgressReply(activity, transferId, relPath, copied, total));
                                        lastTick = now;
                                    }
                                }
                            }
                            writer.flush();
                            if (transferId != null) {
                                // A final event is always sent after the flush, even if the last
                                // chunk already posted the same numbers.
                                activity.runOnMainThread(new ProgressReply(activity, transferId, relPath, copied, total));
                            }
                        } catch (Throwable th) {
                            Closeables.closeFinally(reader, th);
                            throw th;
                        }
                        reader.close();
                    } catch (Throwable th2) {
                        // The writer is closed with the error attached, and the original error is
                        // rethrown to the outer handlers.
                        Closeables.closeFinally(writer, th2);
                        throw th2;
                    }
                    writer.close();
                    // Code 3 is posted only after both streams have closed without error.
                    activity.runOnMainThread(new ErrorCodeReply(receipt, 3));
                } catch (FileTransferException e3) {
                    // Transfer-specific failures get their own reply, and any other exception is
                    // passed on as a generic error reply.
                    activity.runOnMainThread(new ReplyTask(receipt, e3, 3));
                } catch (Exception e4) {
                    activity.runOnMainThread(new ExceptionReply(receipt, e4, 0));
                }
                return;
        }
    }

    /**
     * Builds the file-copy job. Note that the field order differs from the parameter order, with
     * path stored in text.
     */
    public DispatchTask(String path, MainActivity activity, String treeUri, String relPath,
                        String transferId, MethodResult receipt) {
        this.taskId = 1;
        this.text = path;
        this.target = activity;
        this.items = treeUri;
        this.data = relPath;
        this.extra = transferId;
        this.value = receipt;
    }
}

/*
 * Checks whether one device's discovered service list contains any of the wanted services, then
 * records the result. The result is stored under the device address in a shared map, and the latch
 * is counted down, so a waiting caller can collect one result per device.
 */
package ble.bridge;

import android.bluetooth.BluetoothDevice;

import functions.ValueFunction;
import outcomes.Done;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class ServiceCheck implements ValueFunction {
    public final List services;
    public final CountDownLatch latch;
    public final LinkedHashMap results;
    public final BluetoothDevice device;

    public ServiceCheck(LinkedHashMap results, BluetoothDevice device, CountDownLatch latch, List services) {
        this.results = results;
        this.device = device;
        this.latch = latch;
        this.services = services;
    }

    @Override
    public final Object invoke(Object value) {
        List remote = (List) value;
        String address = this.device.getAddress();
        Boolean match = false;
        // A null or empty list counts as no match.
        if (remote != null && !remote.isEmpty()) {
            Iterator it = remote.iterator();
            while (true) {
                if (!it.hasNext()) {
                    match = false;
                    break;
                }
                Object item = it.next();
                String entry = (String) item;
                // This is an exact string match, so differences in case or format between the two
                // lists do not match. The loop stops at the first hit.
                if (this.services.contains(entry)) {
                    match = true;
                    break;
                }
            }
        }
        // A repeated address overwrites the earlier result, but still counts the latch down again.
        this.results.put(address, match);
        this.latch.countDown();
        return Done.INSTANCE;
    }
}

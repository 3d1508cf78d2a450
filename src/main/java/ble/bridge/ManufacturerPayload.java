/*
 * A manufacturer identifier paired with its data bytes, held as given.
 */
package ble.bridge;

public final class ManufacturerPayload {
    public final long manufacturerId;
    public final byte[] data;

    public ManufacturerPayload(long manufacturerId, byte[] data) {
        this.manufacturerId = manufacturerId;
        this.data = data;
    }
}

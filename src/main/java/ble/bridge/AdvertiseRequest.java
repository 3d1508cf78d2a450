/*
 * Carries the flags that choose where advertised payloads go.
 */
package ble.bridge;

public final class AdvertiseRequest {
    public final AdvertiseFlags flags;

    public AdvertiseRequest(AdvertiseFlags flags) {
        this.flags = flags;
    }
}

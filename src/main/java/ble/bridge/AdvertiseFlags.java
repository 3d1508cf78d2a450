package ble.bridge;

/** Which payloads go to the scan response instead of the advertising data; null reads as false. */
public final class AdvertiseFlags {
    public final Boolean serviceUuidsInScanResponse;
    public final Boolean manufacturerDataInScanResponse;

    public AdvertiseFlags(Boolean serviceUuidsInScanResponse, Boolean manufacturerDataInScanResponse) {
        this.serviceUuidsInScanResponse = serviceUuidsInScanResponse;
        this.manufacturerDataInScanResponse = manufacturerDataInScanResponse;
    }
}

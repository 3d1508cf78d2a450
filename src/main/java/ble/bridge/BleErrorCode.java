/*
 * Error codes whose name becomes a PlatformError's code string.
 */
package ble.bridge;

public enum BleErrorCode {
    FAILED
}

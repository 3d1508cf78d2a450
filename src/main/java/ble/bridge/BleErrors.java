/*
 * Builds PlatformErrors whose code is the enum constant's name, such as FAILED.
 */
package ble.bridge;

import app.platform.PlatformError;

public final class BleErrors {
    private BleErrors() {}

    public static PlatformError create(BleErrorCode code, String message, Object details) {
        return new PlatformError(code.name(), message, details);
    }
}

/*
 * The advertiser's states, kept by AdvertiserManager and sent to Dart.
 */
package ble.bridge;

public enum AdvertiseState {
    IDLE, ADVERTISING, ERROR
}

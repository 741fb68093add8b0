/*
 * Immutable backend URL, device token and device id for the updater.
 */
package com.zenretia.fieldcam.model;

public record AppConfig(String backendBaseUrl, String deviceToken, String deviceId) {
}

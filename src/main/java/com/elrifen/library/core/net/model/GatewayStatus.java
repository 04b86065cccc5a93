package com.elrifen.library.core.net.model;

/**
 * Gateway status with no fields beyond DeviceStatus, giving callers a distinct class to
 * deserialize into.
 */
public class GatewayStatus extends DeviceStatus {
}

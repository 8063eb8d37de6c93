package ble;

/**
 * Lookup cache of DeviceProfiles (DeviceProfiles.lookupCache); the lookups keep nothing in it yet.
 */
public final class DeviceRegistryHolder {
}

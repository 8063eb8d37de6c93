package filter;

/**
 * The service's scan filter: a device is accepted by the first of these rules that it passes.
 */
public final class DeviceFilterList {
    public final DeviceFilter[] filters;

    public DeviceFilterList(DeviceFilter[] filters) {
        this.filters = filters;
    }
}

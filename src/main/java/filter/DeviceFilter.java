package filter;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * One rule of the service's scan filter: the advertised service UUID (null accepts any), the
 * name patterns that rule a device out, and the name patterns of the accepted models (each a
 * full-string regular expression).
 */
public final class DeviceFilter {
    public final String name;
    public final UUID uuid;
    public List<String> namePatterns;
    public final List<String> models;

    public DeviceFilter(String name, UUID uuid, String[] models) {
        this.name = name;
        this.uuid = uuid;
        this.models = models == null ? null : Arrays.asList(models);
    }
}

/*
 * Extracts a DeviceRecord's rowId as a long; any other argument type throws ClassCastException.
 */
package app.database;

import java.util.function.ToLongFunction;

public final class DeviceRowIdFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object obj) {
        return ((DeviceRecord) obj).rowId;
    }
}

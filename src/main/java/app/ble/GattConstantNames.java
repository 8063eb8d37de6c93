/*
 * Builds lookup tables from integer constants to their field names by reflection, once when the
 * class loads, so adapter states, profile states and GATT codes can be written as readable text in
 * logs.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import androidx.collection.ArrayMap;

import ble.GattCodes;

import java.lang.reflect.Field;

public abstract class GattConstantNames
{
    public static final ArrayMap adapterStateNames, profileStateNames, gattErrorNames;

    static
    {
        adapterStateNames = buildNameMap(BluetoothAdapter.class, new String[]{"STATE_"});
        adapterStateNames.put(BluetoothAdapter.ERROR, "ERROR");
        profileStateNames = buildNameMap(BluetoothProfile.class, new String[]{"STATE_"});
        gattErrorNames = buildNameMap(GattCodes.class, new String[]{"GATT_", "ERR_"});
    }

    public static String describe(ArrayMap mappings, int value)
    {
        String alias = (String)mappings.getOrDefault(value, null);
        if (alias == null)
            alias = "";
        // A known value gives its name followed by the number in parentheses; an unknown one gives
        // only the parenthesised number, e.g. 5 missing from the map gives "(5)".
        return alias + "(" + value + ")";
    }

    public static ArrayMap buildNameMap(Class<?> constantsClass, String[] prefixes)
    {
        ArrayMap mappings = new ArrayMap<>();
        Field[] fields = constantsClass.getFields();

        for (Field field : fields)
        {
            final String name = field.getName();
            for (String prefix : prefixes)
            {
                // A field matching several prefixes is tried once per matching prefix, and the
                // containsKey check keeps the first name.
                if (!name.startsWith(prefix))
                    continue;

                try
                {
                    // getInt(null) reads static fields only; instance fields and fields that
                    // cannot be read as int throw and are skipped silently.
                    Integer value = (Integer)field.getInt(null);
                    if (!mappings.containsKey(value)) // Keep the first name found for a value
                        mappings.put(value, name);
                }
                catch (Exception e)
                {}
            }
        }

        return mappings;
    }
}

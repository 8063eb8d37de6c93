/*
 * Holds a fixed, ordered table of known device profiles, each with a model, name patterns, a
 * display name and address patterns, and resolves an advertised name and address to the first
 * matching profile. The static block builds the table, and a DeviceRegistryHolder, once when the
 * class is first used. findProfile walks the table in order, applying a name test and then an
 * address test to each entry.
 */
package ble;

import android.text.TextUtils;

import java.util.UUID;

public abstract class DeviceProfiles {
    /**
     * Array order is lookup order, so an earlier entry wins when several accept the same name and
     * address.
     */
    public static final DeviceProfile[] profiles;
    public static final DeviceRegistryHolder lookupCache;

    /**
     * nameMatches are regular expressions matched against the whole name; addressPrefixes are
     * tried both as literal prefixes and as whole-address regular expressions, so one entry can
     * hold a prefix, a full address or a pattern.
     */
    public static final class DeviceProfile
    {
        public final DeviceModel model;
        public final String displayName;
        public final String[] nameMatches;
        public final String[] addressPrefixes;

        public DeviceProfile(DeviceModel model, UUID primaryServiceUuid, String[] nameMatches, String name, String[] addressPrefixes)
        {
            this.model = model;

            this.nameMatches = nameMatches;
            this.displayName = name;
            this.addressPrefixes = addressPrefixes;
        }
    }

    static
    {
        // Q62 and Q62HR share address prefixes, as do Q66 and Q66HR, so each pair is told apart
        // only by name; with a null name the first of the pair is returned.
        profiles = new DeviceProfile[] {
                new DeviceProfile(
                        DeviceModel.HRM,
                        BleUuids.HEART_RATE_SERVICE,
                        new String[]{"HRM", "Polar .*"},
                        "",
                        new String[]{"00:18:8C:30", "00:18:8C:31"}),

                new DeviceProfile(
                        DeviceModel.Q60,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Wrist Band", "Q-Band"},
                        "Q-Band",
                        new String[]{"00:18:8C:36"}),

                new DeviceProfile(
                        DeviceModel.Q62,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Wristband X"},
                        "Q-Band X",
                        new String[]{"00:18:8C:37", "00:18:8C:39"}),

                new DeviceProfile(
                        DeviceModel.Q62HR,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Wristband HR"},
                        "Q-Band HR",
                        new String[]{"00:18:8C:37", "00:18:8C:39"}),

                new DeviceProfile(
                        DeviceModel.Q66,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Wristband EX", "Wristband XE"},
                        "Q-Band EX",
                        new String[]{"00:18:8C:50", "00:18:8C:51"}),

                new DeviceProfile(
                        DeviceModel.Q66HR,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Wristband HR"},
                        "Q-Band HR",
                        new String[]{"00:18:8C:50", "00:18:8C:51"}),

                new DeviceProfile(
                        DeviceModel.Q68,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Wristband X2"},
                        "Q-Band X2",
                        new String[]{"00:18:8C:52", "00:18:8C:53", "00:18:8C:58", "00:18:8C:59"}),

                new DeviceProfile(
                        DeviceModel.Q69,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Wristband HR3", "V69", "V69-Wi", "Wi-Q69", "G0M1TR", "PM-Q69.*", ""},
                        "Q-Band HR3",
                        new String[]{"00:18:8C:60", "00:18:8C:61", "00:18:8C:56:34:12"}),

                new DeviceProfile(
                        DeviceModel.Q68HR,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Wristband HR2", "V68", "V68-Wi", "Wi-Q68-HR"},
                        "Q-Band HR+",
                        new String[]{"00:18:8C:52", "00:18:8C:53", "00:18:8C:56", "00:18:8C:57"}),

                new DeviceProfile(
                        DeviceModel.Q70,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Smartwatch M"},
                        "Q-Watch M",
                        new String[]{"00:18:8C:33"}),

                new DeviceProfile(
                        DeviceModel.Q70HR,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Smartwatch MHR"},
                        "Q-Watch MHR",
                        new String[]{"00:18:8C:33"}),

                new DeviceProfile(
                        DeviceModel.Q72,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Smartwatch L"},
                        "Q-Watch L",
                        new String[]{"00:18:8C:35"}),

                new DeviceProfile(
                        DeviceModel.Q72HR,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Smartwatch LHR"},
                        "Q-Watch LHR",
                        new String[]{"00:18:8C:35"}),

                new DeviceProfile(
                        DeviceModel.Q77,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Smartwatch S"},
                        "Q-Watch S",
                        new String[]{"00:18:8C:54"}),

                new DeviceProfile(
                        DeviceModel.Q77HR,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Smartwatch SHR"},
                        "Q-Watch SHR",
                        new String[]{"00:18:8C:54"}),

                new DeviceProfile(
                        DeviceModel.Q77VHR,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Smartwatch VHR"},
                        "Q-Watch VHR",
                        new String[]{"00:18:8C:55"}),

                new DeviceProfile(
                        DeviceModel.Q80,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Wristcare HR"},
                        "Q-Band Care",
                        new String[]{"00:18:8C:62"}),

                new DeviceProfile(
                        DeviceModel.Q82,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Fitnesswatch R", "V82", "Wi-Q82"},
                        "Q-Watch R",
                        new String[]{"00:18:8C:63"}),

                new DeviceProfile(
                        DeviceModel.Q82G,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"GPS Watch R", "V82G"},
                        "Q-Watch RG",
                        new String[]{"00:18:8C:66"}),

                new DeviceProfile(
                        DeviceModel.Q90,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"Fitnesswatch Z", "V90", "Wi-Q90"},
                        "Q-Watch Z",
                        new String[]{"00:18:8C:67"}),

                new DeviceProfile(
                        DeviceModel.Q90G,
                        BleUuids.SERVICE_UUID_D,
                        new String[]{"GPS Watch Z", "V90G"},
                        "Q-Watch ZG",
                        new String[]{"00:18:8C:68"}),


                new DeviceProfile(
                        DeviceModel.AIR60,
                        BleUuids.SERVICE_UUID_E,
                        new String[]{"A60", "A-60"},
                        "",
                        new String[]{"00:18:8C:70"}),


                new DeviceProfile(
                        DeviceModel.GT120B,
                        BleUuids.SERVICE_UUID_F,
                        new String[]{"GT120B"},
                        "",
                        new String[]{"00:18:8C:71"}),

                new DeviceProfile(
                        DeviceModel.GT600B,
                        BleUuids.SERVICE_UUID_F,
                        new String[]{"GT600B"},
                        "",
                        new String[]{"00:18:8C:72"}),

                new DeviceProfile(
                        DeviceModel.G2S,
                        BleUuids.SERVICE_UUID_F,
                        new String[]{"G2S"},
                        "",
                        new String[]{"00:18:8C:73"}),

                new DeviceProfile(
                        DeviceModel.G6S,
                        BleUuids.SERVICE_UUID_F,
                        new String[]{"G6S"},
                        "",
                        new String[]{"00:18:8C:76"}),

                new DeviceProfile(
                        DeviceModel.GW1,
                        BleUuids.SERVICE_UUID_G,
                        new String[]{"GW1"},
                        "",
                        new String[]{".*"}),

                new DeviceProfile(
                        DeviceModel.DEV_KIT,
                        BleUuids.CUSTOM_SERVICE_A,
                        new String[]{"MABle Kit"},
                        "",
                        new String[]{"00:18:8C:FF"}),

        };

        lookupCache = new DeviceRegistryHolder();
    }

    // Returns the first profile whose name patterns and address prefixes both match
    static
    public DeviceProfile findProfile(final String name, final String address)
    {
        DeviceProfile result = null;

        for(DeviceProfile profile : profiles)
        {
            boolean match = false;

            // An entry is tested only when the name or the address is non-empty; with both null or
            // empty every entry fails and the result is null.
            if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(address))
            {
                match = true;

                // A null name skips the name test, so the address alone decides.
                if (name != null)
                {
                    match = false;

                    // String.matches needs the whole name to match, so Wristband HR3 fails the
                    // pattern Wristband HR and is accepted by the Q69 entry instead.
                    for (String nameRegEx : profile.nameMatches)
                    {
                        if (name.matches(nameRegEx))
                        {
                            match = true;
                            break;
                        }
                    }

                    // Exact equality with displayName is the fallback, so the name Q-Band X is
                    // accepted by the Q62 entry.
                    if (!match && name.equals(profile.displayName)) {
                        match = true;
                    }
                }

                // The address is tested only after the name passed; a null address accepts on the
                // name alone.
                if (match && address != null)
                {
                    match = false;

                    for (String addrRegEx : profile.addressPrefixes)
                    {
                        // Example: name Wristband HR with an address starting 00:18:8C:50 passes
                        // Q62HR's name test but fails its prefixes, so the loop goes on and
                        // returns Q66HR, which matches both. The GW1 pattern .* accepts any
                        // address.
                        if (address.startsWith(addrRegEx) || address.matches(addrRegEx))
                        {
                            match = true;
                            break;
                        }
                    }

                }
            }

            // The first accepting entry ends the loop.
            if (match)
            {
                result = profile;
                break;
            }

        }

        return result;
    }

}

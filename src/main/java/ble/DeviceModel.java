/*
 * Lists the device models, each with an int of capability flags set in the static block, and tests
 * those flags with isCompatible.
 */
package ble;

public enum DeviceModel
{
    HRM,
    CSC,
    RSC,
    POD30,
    Q60,
    Q62,
    Q62HR,
    Q66,
    Q66HR,
    Q68,
    Q68HR,
    Q69,// HR3
    Q70, Q70HR,
    Q72, Q72HR,
    Q77, Q77HR, Q77VHR,
    Q80,
    Q82, Q82G,

    Q90, Q90G,

    AIR60,

    GT120B, GT600B,
    G2S, G6S,

    GW1,

    DEV_KIT
    ;

    /**
     * Set only in the static initializer; RSC and DEV_KIT are skipped there and keep 0, whose
     * family byte fails isCompatible.
     */
    public int capabilityFlags;

    // family byte 0x01 or 0x02, bits 0x400 and 0x100 set, flags not below Q60
    public final boolean isCompatible()
    {
        // Example: Q62HR is 17827170 = 0x01100562, family 0x01 with 0x400 and 0x100 set and not
        // below Q60, so true; Q62 is 0x01100462, lacking 0x100, so false.
        int familyMask = capabilityFlags & 0xFF000000;
        boolean result = (familyMask == 0x02000000) || (familyMask == 0x01000000);
        result &= (capabilityFlags & 0x400) != 0;
        result &= capabilityFlags >= Q60.capabilityFlags;
        result &= (capabilityFlags & 0x100) != 0;
        return result;
    }

    static {
        HRM.capabilityFlags = 256;
        CSC.capabilityFlags = 512;
        POD30.capabilityFlags = 16778288;
        Q60.capabilityFlags = 17826912;
        Q62.capabilityFlags = 17826914;
        Q62HR.capabilityFlags = 17827170;
        Q66.capabilityFlags = 17826918;
        Q66HR.capabilityFlags = 17827174;
        Q68.capabilityFlags = 34604136;
        Q68HR.capabilityFlags = 34604392;
        Q69.capabilityFlags = 34604393;
        Q70.capabilityFlags = 18875504;
        Q70HR.capabilityFlags = 18875760;
        Q72.capabilityFlags = 18875506;
        Q72HR.capabilityFlags = 18875762;
        Q77.capabilityFlags = 18875511;
        Q77HR.capabilityFlags = 18875767;
        Q77VHR.capabilityFlags = 18875767;
        Q80.capabilityFlags = 34604416;
        Q82.capabilityFlags = 35652994;
        Q82G.capabilityFlags = 35655042;
        Q90.capabilityFlags = 35653008;
        Q90G.capabilityFlags = 35655056;
        AIR60.capabilityFlags = 36765792;
        GT120B.capabilityFlags = 36833298;
        GT600B.capabilityFlags = 36833376;
        G2S.capabilityFlags = 36833386;
        G6S.capabilityFlags = 36833387;
        GW1.capabilityFlags = 38144001;
    }
}

/*
 * Switch table of GtAccess.getFlashLayout over ble.DeviceModel: 1 GT120B (2 MiB flash), 2 G2S and
 * 3 G6S (8 MiB, 64 KiB reserved at the start); every other model is 0, the switch's default
 * (GT600B: 8 MiB, 4 KiB reserved).
 */
package tracker;

import ble.DeviceModel;

public final class DeviceModelSwitch {

    public static final int[] $SwitchMap$ble$DeviceModel = new int[DeviceModel.values().length];

    static {
        $SwitchMap$ble$DeviceModel[DeviceModel.GT120B.ordinal()] = 1;
        $SwitchMap$ble$DeviceModel[DeviceModel.G2S.ordinal()] = 2;
        $SwitchMap$ble$DeviceModel[DeviceModel.G6S.ordinal()] = 3;
    }
}

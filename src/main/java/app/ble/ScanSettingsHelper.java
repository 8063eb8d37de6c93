package app.ble;

import android.bluetooth.le.ScanSettings;

public final class ScanSettingsHelper
{
    /**
     * Requires API 26 or later; callers must check before use.
     */
    public static void setAllPhys(ScanSettings.Builder builder)
    {
        builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
    }
}

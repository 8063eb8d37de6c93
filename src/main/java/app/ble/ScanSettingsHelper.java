package app.ble;

import android.bluetooth.le.ScanSettings;

public final class ScanSettingsHelper
{
    /**
     * A PHY other than 1M is only scanned by an extended (non-legacy) scan; requires API 26.
     */
    public static void prepareForPhy(ScanSettings.Builder builder)
    {
        builder.setLegacy(false);
    }

    /**
     * Requires API 26 or later; callers must check before use.
     */
    public static void setAllPhys(ScanSettings.Builder builder)
    {
        builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
    }
}

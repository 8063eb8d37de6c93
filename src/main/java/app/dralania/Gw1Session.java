package app.dralania;

import app.ble.profile.ResultCallback;
import app.dfu.GtAccess;
import app.dfu.GtClientService;
import app.dfu.PriorityWriteCallback;
import app.dfu.ReadResultCallback2;
import app.dfu.ValueDecoder;
import app.dfu.WrappedCallback;
import app.support.FlashRegion;
import sdk.App;

/**
 * The GW1 gateway's side of GtAccess. Its flash holds the settings header (70 bytes at the settings
 * address, secondRegion.start), the target address table 4096 bytes after it, the target secret
 * table 4096 bytes after that, and the log of 128-byte blocks in primaryRange. Registers besides
 * the tracker ones: the auth state read in its extended form, the cut-in state and the pending
 * bitmap of the scan entries (read by DralaNiaPoller). Log lines use the tag "a" ("[GWR]").
 */
public final class Gw1Session extends GtAccess {


    // u32 0 = unlocked, u32 target address, u32 download record count, s16 central state
    public static final int AUTH_STATE = 0xFFFFFE;
    // u32 address, u32 serial, u16 total, u16 progress, u8 state, u8 coded PHY
    public static final int CUT_IN_STATE = 0xFFFFFD;

    // The log region (its whole capacity, 7.5 MiB) and a second region, both counted as capacity.
    public final FlashRegion primaryRange = new FlashRegion(0x080000, 0x780000);
    public final FlashRegion secondaryRange = new FlashRegion(0x800000, 0);

    public Gw1Session(GtClientService session) {
        super(session, true);
    }

    /**
     * Refused with 1301 while locked; otherwise reads the header, then the two target tables sized
     * by its target count, and hands on the parsed DeviceSettings.
     */
    @Override
    public final void readDeviceSettings(ResultCallback callback) {
        if (this.session.connected) {
            App.logger.warn("[GWR] readDeviceSettings failed! ERR_DENIED", "a");
            ResultCallback.callWith(callback, 0L, null, null, 1301);
            return;
        }
        int address = this.secondRegion.start;
        App.logger.debug("a", "[GWR] readDeviceSettings, address=0x%x", address);
        SettingsCallback settingsCallback = new SettingsCallback(this, callback, 0);
        readMemory(address, 70, new ConfigCallback(this, settingsCallback, address + 4096, address + 8192));
    }

    /**
     * Memory usage of the gateway: its record count, plus the download count of the auth state.
     */
    @Override
    public final void readAllRecords(PriorityWriteCallback wrapped) {
        readRecordCount(new SettingsCallback(this, wrapped, 1));
    }

    @Override
    public final void writeAuxCommand16(int options, ResultCallback callback) {
        WrappedCallback cb = new WrappedCallback(this, options, getModel(), callback, 1);
        App.logger.debug("a", "[GWR] writeAuxCommand16, options=0x%x", options);
        sendCommandChecked(22, options, null, true, null, cb, callback);
    }

    public final GtwProfile getProfile() {
        return (GtwProfile) this.session.profile;
    }

    public final void readAuthStateEx(ResultCallback callback) {
        App.logger.debug("[GWR] readAuthStateEx", "a");
        readMemory(AUTH_STATE, 19, new ReadResultCallback2(new ValueDecoder(1), callback, 1));
    }

    public final void readCutInState(ResultCallback callback) {
        App.logger.debug("[GWR] readCutInState", "a");
        readMemory(CUT_IN_STATE, 19, new ReadResultCallback2(new ValueDecoder(2), callback, 2));
    }
}

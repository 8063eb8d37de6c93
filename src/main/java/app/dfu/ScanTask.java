/*
 * Runs one connection role's open, sync and close lifecycle over a client session. open finds the
 * command characteristic, marks the role opened and schedules startSyncDeviceParams 350 ms later
 * on the handler. The sync either reports status 0 at once or hands onSynced to
 * syncNextDeviceParams as its callback. onSynced calls onRoleReady, which reports the cause to the
 * session, reloads flash regions on cause 0 and fires the pending StatusListener once. close
 * reports cause 1012 when opened, drops the cached characteristic and cancels posted work.
 */
package app.dfu;

import android.os.Handler;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.SystemClock;

import app.ble.profile.ResultCallback;
import app.state.BleManagerHolder;
import ble.BleManager;

import sdk.App;

public abstract class ScanTask {

    public static enum DeviceType {
        METER, DNL, DNL2, ACC, DFU
    }

    public final DeviceType connection;
    public final GtClientService characteristics;
    public final GtAccess protocol;
    public boolean opened;
    public boolean started;
    /**
     * Set only by onSynced, and close leaves it unchanged.
     */
    public boolean ready;
    // stays the active role across a disconnect
    public boolean persistent;
    public final Handler handler;
    /**
     * One-shot: onRoleReady calls it once and then clears it, so a listener set before open hears
     * only the first status.
     */
    public StatusListener statusCallback;

    public ScanTask(DeviceType connection, GtClientService characteristics){
        this.connection = connection;
        this.characteristics = characteristics;
        // createProtocol is overridable and is called from the constructor, so an override runs
        // before any subclass fields are initialized.
        this.protocol = this.createProtocol(this.characteristics);
        // The no-argument Handler binds to the constructing thread's Looper, so a task must be
        // created on a thread that has one, and the delayed sync runs there.
        this.handler = new Handler();
    }

    public GtAccess createProtocol(GtClientService characteristics){
        return new GtAccess(characteristics, true);
    }

    public void onRoleReady(int cause){
        this.characteristics.notifyStatus(cause, this.connection);
        // Only cause 0 reloads flash regions; any other cause, such as the 1012 from close, only
        // notifies.
        if(cause == 0)
            this.protocol.loadFlashRegions();

        if(this.statusCallback != null){
            this.statusCallback.onStatus(cause);
            this.statusCallback = null;
        }
    }

    public void close(){
        App.log.info(this.getClass().getSimpleName(), "[%s] close, isOpened=%b", this.connection.name(), this.opened);

        // Only an opened role reports a status on close, so an unopened role's listener stays
        // pending.
        if(this.opened)
            this.onRoleReady(1012);

        this.protocol.commandCharacteristic = null;
        // Cancels the delayed startSyncDeviceParams if close comes within the 350 ms window, along
        // with any other posted work.
        this.handler.removeCallbacksAndMessages(null);
        this.opened = false;
        this.started = false;
    }

    public final boolean hasCharacteristics(){
        GtAccess p = this.protocol;
        // The lookup result is cached, and close clears it, so the next open searches the session
        // again.
        if(p.commandCharacteristic == null)
            p.commandCharacteristic = p.session.findCharacteristic(GtAccess.COMMAND_UUID);
        return p.commandCharacteristic != null;
    }

    public final boolean isReady(){
        return this.opened && this.characteristics.cache.nextFreeBit() == 0;
    }

    public final void open(){
        App.log.info(this.getClass().getSimpleName(), "[%s] open, isOpened=%b", this.connection.name(), this.opened);
        if(this.opened){
            // Reopening an open role only reloads flash regions and schedules no new sync.
            this.protocol.loadFlashRegions();
            return;
        }

        if(!this.hasCharacteristics()){
            App.log.warn(this.getClass().getSimpleName(),
                    "[%s] open, but characteristics not fully discovery", this.connection.name());
            return;
        }

        this.opened = true;
        this.handler.postDelayed(this::startSyncDeviceParams, 350L);
    }

    /**
     * Syncs the connection parameters the adapter allows (ActionRunnable kind 5), then reports the
     * role ready through onSynced (CallbackDispatcher kind 11).
     */
    public final void startSyncDeviceParams() {
        ResultCallback handler = this::onSynced;
        GtAccess access = this.protocol;
        GtClientService session = access.session;
        ScanTask activeRole = session.activeRole;
        ScanTask.DeviceType role = activeRole != null ? activeRole.connection : null;
        GtAccess.SyncState state = session.cache;
        BleManager bleManager2 = BleManagerHolder.manager;
        // The layout is fetched only while the first region slot is empty, so a filled layout is
        // kept.
        if (state.regions[0] == null) {
            state.regions = access.getFlashLayout(session.profile.session.type);
        }
        access.loadFlashRegions();
        if (state.nextFreeBit() == 0) {
            App.logger.debug("[GTR] startSyncDeviceParams, SYNCED NOP", "GtAccess");
        } else {
            int maxMtu = access.mtu;
            int osVersion = Build.VERSION.SDK_INT;
            boolean hasPhy2M = false;
            if (osVersion >= 26) {
                BluetoothAdapter adapter = bleManager2.getAdapter();
                if (adapter != null && adapter.isLe2MPhySupported()) {
                    hasPhy2M = true;
                }
            }
            // bits 0x2 and 0x4 are set when the adapter supports LE 2M or LE Coded PHY
            if (!hasPhy2M) {
                boolean hasPhyCoded = false;
                if (osVersion >= 26) {
                    BluetoothAdapter adapter2 = bleManager2.getAdapter();
                    if (adapter2 != null && adapter2.isLeCodedPhySupported()) {
                        hasPhyCoded = true;
                    }
                }
                if (hasPhyCoded) {
                    maxMtu |= 6;
                }
            } else {
                maxMtu |= 6;
            }
            // Example: with mtu 0x1 and 2M support the allowed mask becomes 0x7; with neither PHY
            // it stays 0x1.
            state.allowedMask = maxMtu;
            // Clearing doneMask discards progress from any earlier sync before the next bit is
            // picked.
            state.doneMask = 0;
            int next = state.nextFreeBit();
            App.logger.debugFormat("GtAccess", "[GTR] startSyncDeviceParams, role=%s, doneMark=0x%x, curDone=0x%x, next=0x%x", role, state.allowedMask, state.doneMask, next);
            if (next != 0) {
                state.roleId = role;
                state.startTime = -SystemClock.elapsedRealtime();
                // Returns without calling onSynced here; completion is left to
                // syncNextDeviceParams, which holds onSynced as its callback.
                access.syncNextDeviceParams(next, handler);
                return;
            } else {
                state.roleId = null;
            }
        }
        // Reached when nothing needs syncing or no bit is pending; status 0 makes onRoleReady
        // reload flash regions and fire the listener.
        handler.onResult(0L, null, null, 0);
    }

    public final void onSynced(long time, byte[] data, Object result, int status) {
        onRoleReady(status);
        // ready is set only after onRoleReady and its listener have run.
        this.ready = true;
    }

    public interface StatusListener {
        void onStatus(int status);
    }
}

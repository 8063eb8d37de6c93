/*
 * Drives a pedometer over one GATT characteristic: it encodes commands, writes them through the
 * owning QbClientService, and runs the device parameter sync as a chain of steps.
 * startSyncDeviceParams records the wanted step bits in the service's shared FlagTracker, stamps
 * the start time and the role, and calls syncNextDeviceParams, which dispatches one step per bit.
 * Every write goes through writeCommand, which fails at once while characteristic is null, so the
 * role must attach the characteristic before syncing. Results come back through QbProtocol
 * callbacks, where status 0 means success.
 */
package app.pedometer;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.SystemClock;

import app.ble.TaskCallback;
import app.rsc.RscRole;
import app.support.BtDataBuffer;
import app.support.TimeZoneHelper;
import ble.DeviceModel;
import device.DeviceSyncState;
import device.WriteCommandListener;
import protocol.CommandEncoder;
import sdk.App;

import java.nio.charset.Charset;
import java.util.Calendar;

public final class QbDevice implements QbProtocol {
    public static final int[][] COMMAND_TABLE;
    public static int tableVersion;

    static {
        Math.ceil(6.736842155456543);
        COMMAND_TABLE = new int[][]{{0, 180031488, 16777215, 1}, {0, 180031489, 16777213, 1}, {0, 180031490, 16777214, 1}, {0, 180031493, 16777212, 1}, {0, 180031494, 16777200, 7}, {16, -1430577152, 0, 2}, {16, -1430577151, 2, 2}};
        tableVersion = 2;
        Charset.forName("ISO-8859-15").newEncoder();
    }

    public final QbClientService owner;
    /**
     * Set by QbRole.open and cleared by close; writeCommand and readDataNext refuse to run while
     * it is null.
     */
    public BluetoothGattCharacteristic characteristic;
    public int syncState;

    public QbDevice(QbClientService client) {
        owner = client;
    }

    /**
     * Runs the sync step named by its bit, or picks the lowest pending one when step is -1. The
     * role check stops a sync started for one role with result -2 if the active role has changed
     * since; SyncCallback never retries on -2.
     */
    public final void syncNextDeviceParams(int step, QbProtocol.Callback callback) {
        FlagTracker tracker = owner.syncParams;
        if (step == -1) {
            step = tracker.lowestChangedBit();
            if (step == -1) {
                // Result -1 with status 1004 reports that no step is pending.
                callback.onResult(-1, 1004);
                return;
            }
        }

        QbRole.RoleType role = getRole();
        if (tracker.lastRole != getRole()) {
            App.logger.warn("t0", "[QB] syncNextDeviceParams canceled! syncRoleID=%s, curRoleID=%s", tracker.lastRole, role);
            callback.onResult(-2, 1008);
            return;
        }

        SyncResultCallback stepCallback = new SyncResultCallback(this, callback);
        switch (step) {
            case 0:
                // Nothing left to sync; turn the negative start mark into the elapsed time
                if (tracker.timeBase < 0L) {
                    // Example: a sync started at elapsed time 10000 ms stored -10000, so finishing
                    // at 12500 leaves 2500.
                    tracker.timeBase = SystemClock.elapsedRealtime() + tracker.timeBase;
                }
                // Once lastRole is cleared, further calls for this run fail the role check while a
                // role is active.
                tracker.lastRole = null;
                App.logger.info("t0", "[QB] syncNextDeviceParams done, role=%s, spentTime=%d", role, tracker.timeBase);
                callback.onResult(0, 0);
                break;
            case 2: {
                RuntimeVariablesCallback runtimeCallback = new RuntimeVariablesCallback(this, stepCallback);
                App.logger.debugMessage("[QB] readRuntimeVariables", "t0");
                // Each read first sets the device's reading address with command 0. Its callback
                // is given stepCallback, as are the write steps below.
                writeReadingAddress(new SampleCursor(this, 16777215), new ValueForwardCallback(runtimeCallback));
                break;
            }
            case 4:
                writeConnectionPriority(stepCallback);
                break;
            case 8: {
                AuthRandCallback authCallback = new AuthRandCallback(this, stepCallback);
                App.logger.debugMessage("[QB] readAuthenticationRand", "t0");
                writeReadingAddress(new SampleCursor(this, 16777214), new ValueForwardCallback(authCallback));
                break;
            }
            case 16: {
                CalibrationInfoCallback calibrationCallback = new CalibrationInfoCallback(this, stepCallback);
                App.logger.debugMessage("[QB] readCalibrationInfo", "t0");
                writeReadingAddress(new SampleCursor(this, 16777213), new ValueForwardCallback(calibrationCallback));
                break;
            }
            case 32:
                writeDeviceMidnightOffset(stepCallback);
                break;
        }
    }

    public final void startSyncDeviceParams(final QbProtocol.Callback callback) {
        QbRole.RoleType role = getRole();
        FlagTracker tracker = owner.syncParams;
        // When the tracker reports no pending step, success is reported without any write.
        if (tracker.lowestChangedBit() == 0) {
            App.logger.infoMessage("[QB] startSyncDeviceParams, SYNCED NOP", "t0");
            callback.onResult(0, 0);
        } else {
            // Step bits to run: 58 is 2, 8, 16 and 32 (runtime variables, auth rand, calibration,
            // midnight offset), and 42 leaves out calibration. Roles other than the pedometer also
            // add 4, the connection priority write.
            int mask = owner.profile.session.type == DeviceModel.POD30 ? 58 : 42;
            if (getRole() != QbRole.RoleType.PEDOMETER) {
                mask |= 4;
            }

            // seen takes the wanted bits and mask is cleared before the tracker is asked for the
            // first step; a result of 0 means nothing is left.
            tracker.seen = mask;
            tracker.mask = 0;
            mask = tracker.lowestChangedBit();
            App.logger.info("t0", "[QB] startSyncDeviceParams, role=%s, doneMark=0x%x, curDone=0x%x, next=0x%x", role, tracker.seen, tracker.mask, mask);
            if (mask == 0) {
                tracker.lastRole = null;
                callback.onResult(0, 0);
            } else {
                tracker.lastRole = role;
                // Stored negative so that the final step can turn it into a duration by adding the
                // clock at that time.
                tracker.timeBase = -SystemClock.elapsedRealtime();
                syncNextDeviceParams(mask, callback);
            }
        }
    }

    /**
     * POD30 devices take only 0 or 1, so any nonzero mode is sent as 1; the callback still gets
     * the original mode.
     */
    public final void writeTrackerMode(int mode, InitStateCommand callback) {
        TrackerModeCallback taskCallback = new TrackerModeCallback(this, mode, callback);
        int option = mode;
        if (owner.profile.session.type == DeviceModel.POD30) {
            option = mode == 0 ? 0 : 1;
        }

        App.logger.debug("t0", "[QB] writeTrackerMode, mode=%d", mode);
        writeCommand(4, option, null, true, null, taskCallback);
    }

    /**
     * Sends command 21 with the next-midnight offset as its option, plus a 14-byte payload holding
     * the day index and the current clock.
     */
    public final boolean writeDeviceMidnightOffset(QbProtocol.CommandCallback callback) {
        MidnightOffsetCallback listener = new MidnightOffsetCallback(this, callback);
        QbClientService owner = this.owner;
        long baseTime = owner.syncContext.timestamp;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        long nextMidnight = calendar.getTimeInMillis();
        // Microseconds from the device RTC reference (rtcEpochMicros plus syncContext.timestamp)
        // to the next local midnight, in units of 65536 µs. For example, a difference of
        // 3,600,000,000 µs gives 54931. The cap keeps the value below that bound before it is cast
        // to int.
        long offset = (nextMidnight * 1000L - DeviceSyncState.rtcEpochMicros - baseTime) / 65536L;
        if (offset >= 1318359L) {
            offset = 1318358L;
        }

        // Day index counts days since 2013-01-01, starting at 1
        calendar.clear();
        calendar.set(2013, Calendar.JANUARY, 1);
        long dayZero = calendar.getTimeInMillis();
        // Whole days since the reference date, plus one. Values outside 0 to 65534 are sent as 0
        // so that they fit the two-byte field.
        int dayIndex = (int) ((Calendar.getInstance().getTimeInMillis() - dayZero) / 86400000L) + 1;
        if (dayIndex < 0 || dayIndex >= 65535) {
            dayIndex = 0;
        }

        App.logger.debug("t0", "[QB] RTC offset for next midnight=%d, dayIndex=%d", offset, dayIndex);
        long now = System.currentTimeMillis();
        // Wall clock in microseconds.
        long deviceTime = now * 1000L;
        long localTime = TimeZoneHelper.toLocalTime(now) / 1000L;
        // Layout: day index in bytes 0-1, the microsecond clock in bytes 2-9, and the local time
        // value in bytes 10-13.
        byte[] payload = new byte[14];
        AddressConverter.write(dayIndex, 2, payload, 0);
        AddressConverter.write(deviceTime, 8, payload, 2);
        AddressConverter.write(localTime, 4, payload, 10);
        App.logger.debug("t0", "[QB] writeDeviceMidnightOffset, t1=0x%x, t2=0x%x", deviceTime, localTime);
        return writeCommand(21, (int) offset, payload, true, null, listener);
    }

    public final void writeConnectionPriority(SyncResultCallback callback) {
        TaskCallback taskCallback = new ConnectionPriorityCallback(this, callback);
        int mode;
        if (Build.BRAND.equalsIgnoreCase("SAMSUNG")) {
            String model = Build.MODEL.toUpperCase();
            // Option 24 goes only to Samsung models matching N900 or I9300; every other device
            // gets 9.
            mode = !model.matches(".*N900.*") && !model.matches(".*I9300.*") ? 9 : 24;
        } else {
            mode = 9;
        }

        App.logger.debug("t0", "[QB] writeConnectionPriority, hiSpeed=%b", true);
        writeCommand(3, mode, null, true, null, taskCallback);
    }

    /**
     * Returns false without calling back when no characteristic is attached. Otherwise it wraps
     * callback in a WriteCommandListener carrying the command number and returns whether the
     * service accepted the write.
     */
    public final boolean writeCommand(int cmd, int option, byte[] data, boolean allowFallback, Object context, TaskCallback callback) {
        BluetoothGattCharacteristic characteristic = this.characteristic;
        if (characteristic == null) {
            App.logger.error("t0", "[QB] writeCommand (cmd=0x%x, role=%s) fail! No QB Characteristic!", cmd, getRole());
            return false;
        } else {
            WriteCommandListener listener = new WriteCommandListener(this, cmd, callback);
            App.logger.debug("t0", "[QB] writeCommand, cmd=0x%x, option=0x%x (role=%s)", cmd, option, getRole());
            byte[] value = CommandEncoder.encode(cmd, option, data);
            // Only command 3, the connection priority write, gets a 1500 ms timeout; every other
            // command passes 0.
            int timeout = cmd == 3 ? 1500 : 0;
            return owner.writeCharacteristic(characteristic, value, allowFallback, timeout, context, listener);
        }
    }

    public final boolean writeReadingAddress(SampleCursor cursor, TaskCallback callback) {
        // Needs a cursor whose base is 0. Its position goes out as the option of command 0, and
        // the cursor itself is passed as context.
        if (cursor != null && cursor.type == 0) {
            ReadNextCallback taskCallback = new ReadNextCallback(this, callback);
            return writeCommand(0, cursor.address, null, true, cursor, taskCallback);
        } else {
            App.logger.error("t0", "[QB] writeReadingAddress fail! Invalid opctx=%s", cursor);
            return false;
        }
    }

    public final boolean readDataNext(SampleCursor cursor, TaskCallback callback) {
        BluetoothGattCharacteristic characteristic = this.characteristic;
        if (characteristic == null) {
            App.logger.error("t0", "[QB] readDataNext (role=%s) fail! No QB Characteristic!", getRole());
            return false;
        } else {
            AckResponseCallback listener = new AckResponseCallback(this, callback);
            // Each read restarts from lastPosition, so a repeated call reads the same address
            // again.
            cursor.address = cursor.next;
            App.logger.debug("t0", "[QB] readDataNext, address=0x%x (role=%s)", cursor.address, getRole());
            // The 256-byte buffer is created once per cursor and kept across reads.
            if (cursor.tracker == null) {
                cursor.tracker = new BtDataBuffer(256);
            }

            // cursor must not be null here. A base of 0 selects the notify path of
            // readCharacteristic.
            boolean isNotify = cursor.type == 0;
            return owner.readCharacteristic(characteristic, cursor, isNotify, listener);
        }
    }

    public final QbRole.RoleType getRole() {
        RscRole role = owner.getActiveRole(false);
        // null when no role is active; the role id is cast straight to RoleType.
        return role != null ? (QbRole.RoleType) role.roleId : null;
    }
}

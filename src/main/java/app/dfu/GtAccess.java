/*
 * Drives a GATT tracker through one command characteristic: commands are encoded by CommandEncoder
 * and written through the session, and responses come back through chains of callback objects.
 * Memory reads go through readMemory and startRead, with readDataNext fetching each chunk. Flash
 * erase and program requests are bounded by dataRegion and start by erasing the first 4 KiB block.
 * Settings and unlock calls are built on these primitives. syncNextDeviceParams runs connection
 * setup one bit step at a time, using the masks in the session's SyncState; its PHY and MTU steps
 * go through the shared GATT request queue instead. The characteristic is looked up once and
 * cached, and the region fields must be loaded with loadFlashRegions before any flash or settings
 * call.
 */
package app.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.SystemClock;

import ble.BleDevice;
import ble.BleManager;
import ble.BleUuids;
import ble.DeviceModel;
import app.state.BleManagerHolder;
import app.pedometer.AddressConverter;
import decode.DecoderTask;
import app.ble.BleTask;
import app.ble.GattRequestQueue;
import app.ble.RequestBuilder;
import app.ble.TaskCallback;
import app.ble.TaskType;
import app.ble.profile.ResultCallback;
import program.FlashProgramCallback;
import protocol.CommandEncoder;
import tracklog.TrackSegment;
import app.database.DeviceRecord;
import sdk.App;
import tracker.DeviceModelSwitch;
import app.zaldeza.FlashEraseCallback;
import app.support.BtDataBuffer;
import app.support.FlashRegion;
import app.support.ProgressState;
import app.support.TimeZoneHelper;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class GtAccess {

    /**
     * writeCommand and readDataNext both look up the characteristic with this UUID.
     */
    public static final UUID COMMAND_UUID = BleUuids.fromShort32(0x2aff);

    /**
     * Filled on the first writeCommand or readDataNext and then reused. While the session cannot
     * find the characteristic it stays null and those calls return false.
     */
    public BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Set by loadFlashRegions from entries 0, 1 and 2 and the last entry of the session cache's
     * region array. dataRegion bounds every erase and program request.
     */
    public FlashRegion dataRegion;
    public FlashRegion secondRegion;
    public FlashRegion thirdRegion;
    public FlashRegion lastRegion;
    // Command used for memory reads: 0 in advertising mode, 33 otherwise
    public final int addressBase;
    /**
     * Shared session: its cache holds the SyncState, and its profile resolves the status reported
     * when a write cannot be queued.
     */
    public final GtClientService session;
    public int mtu;

    /**
     * Sync bookkeeping shared through the session: nextFreeBit treats allowedMask as the steps to
     * run and doneMask as those finished, and roleId ties a run to one connection role.
     * getPayloadSize reads priority, the PHY step reads phyMode, and loadFlashRegions reads
     * regions.
     */
    public static final class SyncState {
        public FlashRegion[] regions = new FlashRegion[4];
        public int allowedMask = 0;
        public int doneMask = 0;
        public long startTime = 0L;
        public ScanTask.DeviceType roleId = null;
        public int priority = 20;
        public int phyMode = 1;

        public SyncState() {
        }

        // Lowest bit set in allowedMask but not yet in doneMask; -1 if nothing is allowed, 0 if all are done
        public final int nextFreeBit() {
            // Example: allowedMask 0x56 (bits 1, 2, 4, 6) with doneMask 0x06 gives 16, which is
            // bit 4. Only bits 0 to 7 are scanned, so a pending bit above bit 7 also yields 0.
            int allowed = this.allowedMask;
            if (allowed == 0) return -1;
            if (this.doneMask != allowed) {
                for (int i = 0; i < 8; i++) {
                    int mask = 1 << i;
                    boolean isAllowed = (this.allowedMask & mask) != 0;
                    boolean notDone = (this.doneMask & mask) == 0;
                    if (isAllowed && notDone) {
                        return mask;
                    }
                }
            }
            return 0;
        }
    }

    public interface Decoder<T> {
        T decode(byte[] bArr);
    }

    /**
     * One memory read in progress: address is the position of the current chunk, and nextAddress
     * is where the following chunk starts. The buffer is sized to the requested length.
     */
    public final class ReadRequest {
        public final int command;
        public int address;
        public int nextAddress;
        public final int chunkSize;
        public int totalLength;
        public final int handle;
        public final BtDataBuffer buffer;
        public int retries;
        public TrackSegment layout;
        public boolean done;

        public ReadRequest(int cmd, int addr, int len) {
            this(cmd, addr, len, 0);
        }

        public ReadRequest(int cmd, int addr, int len, int handle) {
            this.command = cmd;
            this.address = addr;
            this.nextAddress = addr;
            // A negative length is clamped to 0 so the buffer is never given a negative size;
            // totalLength keeps the raw value.
            this.chunkSize = Math.max(len, 0);
            this.totalLength = len;
            this.handle = -1;
            this.buffer = new BtDataBuffer(this.chunkSize);
        }
    }

    /**
     * A write gets the cached priority minus one, but never less than 19; a read gets a fixed 16.
     * With the default priority 20 a write payload is 19, with 9 it is raised to 19, and with 100
     * it is 99.
     */
    public final int getPayloadSize(boolean isWrite) {
        int v = this.session.cache.priority;
        if (isWrite) {
            v--;
            return Math.max(v, 19);
        }
        return 16;
    }

    /**
     * Falls back to GT120B when no device record is attached, so model checks such as the G2S/G6S
     * branch take the generic path.
     */
    public final GtModel getModel() {
        DeviceRecord curDev = this.session.device;
        if (curDev != null) {
            return curDev.model;
        }
        return GtModel.GT120B;
    }

    public final String getDeviceName() {
        DeviceRecord curDev = this.session.device;
        return curDev != null ? curDev.getName() : "";
    }

    /**
     * isAdv selects the read command kept in addressBase; mtu starts at 120.
     */
    public GtAccess(GtClientService session, boolean isAdv) {
        this.addressBase = isAdv ? 0 : 33;
        this.session = session;
        this.mtu = 120;
    }

    /**
     * Reads the next chunk of req: the request's address is moved to nextAddress first. The
     * boolean passed to the session tells whether the request uses this instance's read command.
     * Returns false, without calling the callback, when the characteristic cannot be found.
     */
    public final boolean readDataNext(ReadRequest req, TaskCallback callback) {
        BluetoothGattCharacteristic ch = this.commandCharacteristic;
        if (ch == null) {
            ch = this.session.findCharacteristic(COMMAND_UUID);
            this.commandCharacteristic = ch;
        }
        if (ch == null) {
            App.logger.error("GtAccess", "[GTR] readDataNext (cmd=0x%x) fail! Characteristic unknown!", Integer.valueOf(req.command));
            return false;
        }
        ReadCallback callback1 = new ReadCallback(this, callback);
        int addr = req.nextAddress;
        req.address = addr;
        req.nextAddress = addr;
        App.logger.debug("GtAccess", "[GTR] readDataNext, address=0x%x", Integer.valueOf(addr));
        return this.session.readCharacteristic(ch, req, req.command == this.addressBase, callback1);
    }

    /**
     * The caller's callback is wrapped first by ReadResultCallback kind 0 and then by a progress
     * callback counting len bytes. If the first write cannot be queued, the profile's status goes
     * straight to the caller's callback, bypassing both wrappers.
     */
    public final void readMemory(int addr, int len, ResultCallback callback) {
        ReadResultCallback task = new ReadResultCallback(0, callback);
        ProgressState progress = new ProgressState(len);
        ProgressReadCallback cb = new ProgressReadCallback(this, progress, task);
        ReadRequest req = new ReadRequest(this.addressBase, addr, len, 0);
        App.logger.info("GtAccess", "[GTR] readMemory, address=0x%x, length=%d", Integer.valueOf(addr), Integer.valueOf(len));
        if (!startRead(req, cb)) {
            int status = this.session.profile.resolveStatus(null);
            App.logger.error("GtAccess", "[GTR] onReadMemory, address=0x%x, status=%d", Integer.valueOf(addr), Integer.valueOf(status));
            callback.onResult(0L, null, null, status);
        }
    }

    /**
     * Reads 19 bytes at the fixed address 16777215, and the result passes through
     * ReadResultCallback kind 2 before the caller sees it.
     */
    public final void readRecordCount(ResultCallback callback) {
        ReadResultCallback cb = new ReadResultCallback(2, callback);
        App.logger.verboseMessage("[GTR] readRecordCount", "GtAccess");
        readMemory(16777215, 19, cb);
    }

    /**
     * Refused with status 1301 whenever session.connected is true; otherwise the read length and
     * the follow-up depend on the model.
     */
    public void readDeviceSettings(ResultCallback callback) {
        if (this.session.connected) {
            App.logger.warnMessage("[GTR] readDeviceSettings failed! ERR_DENIED", "GtAccess");
            ResultCallback.callWith(callback, 0L, null, null, 1301);
            return;
        }
        App.logger.debugMessage("[GTR] readDeviceSettings", "GtAccess");
        SettingsCallback cb = new SettingsCallback(this, callback, 0);
        GtModel model = getModel();
        // Models other than G2S and G6S read 234 bytes, handled by SettingsCallback kind 3 before
        // reaching cb. G2S and G6S read 250 bytes and then continue through WriteFlashCallback
        // with the address 4096 bytes further on.
        if (model != GtModel.G2S && model != GtModel.G6S) {
            App.logger.debugMessage("[GTR] doReadDeviceSettings", "GtAccess");
            readMemory(this.secondRegion.start, 234, new SettingsCallback(this, cb, 3));
        } else {
            App.logger.debugMessage("[GTR] doReadDeviceSettings_G2S", "GtAccess");
            int address = this.secondRegion.start;
            readMemory(address, 250, new WriteFlashCallback(this, cb, address + 4096, 0));
        }
    }

    /**
     * Programs the settings (ScheduleCodec.buildPayload) at the settings address, on the G2S and
     * G6S the schedule table 4096 bytes on, then restarts the device (SettingsCallback kind 6).
     * Refused with 1301 while the device is locked, like the read.
     */
    public final void writeDeviceSettings(TrackerSettings settings, ResultCallback callback) {
        // Uses the same guard as readDeviceSettings: while session.connected is true nothing is
        // written and the caller gets 1301.
        if (this.session.connected) {
            App.logger.warnMessage("[GTR] writeDeviceSettings failed! ERR_DENIED", "GtAccess");
            ResultCallback.callWith(callback, 0L, null, null, 1301);
            return;
        }
        DeviceRecord curDev = this.session.device;
        // When no device record is attached, the codec receives an empty firmware version string.
        byte[][] parts = ScheduleCodec.buildPayload(settings, getModel(), curDev != null ? curDev.getFwVersion() : "");
        SettingsCallback cb = new SettingsCallback(this, callback, 6);
        int address = this.secondRegion.start;
        App.logger.info("GtAccess", "[GTR] writeDeviceSettings, settings=%s", settings);
        // Only parts[0] is programmed here. When more parts exist, WrappedCallback carries the
        // array and index 1 so the next part can follow at address + 4096.
        programFlashMemory(address, parts[0], parts.length > 1 ? new WrappedCallback(this, cb, address + 4096, parts, 1) : cb, null);
    }

    /**
     * When session.connected is false, nothing is sent and the call succeeds at once with status
     * 0. Otherwise the password's CRC goes out as the 4-byte payload of command 180, and
     * UnlockDeviceCallback also receives the secret.
     */
    public final void unlockDevice(String password, ResultCallback callback) {
        if (!this.session.connected) {
            ResultCallback.callWith(callback, 0L, null, null, 0);
            return;
        }
        long secret = TrackerSettings.Secret.crcOf(password);
        UnlockDeviceCallback cb = new UnlockDeviceCallback(this, secret, callback);
        byte[] cmd = AddressConverter.write(secret, 4, null, 0);
        App.logger.info("[GTR] unlockDevice", "GtAccess");
        sendCommandChecked(180, 0, cmd, true, null, cb, callback);
    }

    /**
     * Sends command 22 with options in the option field and no payload; WrappedCallback keeps the
     * options and model for the response.
     */
    public void writeAuxCommand16(int options, ResultCallback callback) {
        GtModel model = getModel();
        WrappedCallback cb = new WrappedCallback(this, options, model, callback, 0);
        App.logger.debug("GtAccess", "[GTR] writeAuxCommand16, options=0x%x", Integer.valueOf(options));
        sendCommandChecked(22, options, null, true, null, cb, callback);
    }

    // restId is one step bit; -1 picks the next pending bit, 0 finishes the sync
    public final void syncNextDeviceParams(int restId, ResultCallback callback) {
        SyncState state = this.session.cache;
        BleDevice device = this.session.profile.session;
        // With -1 the step comes from nextFreeBit. If no step is allowed, the call ends at once
        // with 1004; if all steps are done, the result is 0, the finish step.
        if (restId == -1) {
            restId = state.nextFreeBit();
            if (restId == -1) {
                callback.onResult(0L, null, null, 1004);
                return;
            }
        }
        ScanTask role = this.session.activeRole;
        ScanTask.DeviceType curRoleId = role != null ? role.connection : null;
        ScanTask.DeviceType syncRoleId = state.roleId;
        // Cancels with 1008 when the active connection role is not the one the sync was started
        // for, compared by reference. After the finish step clears roleId, a later call passes
        // only while no role is active.
        if (syncRoleId != curRoleId) {
            App.logger.warn("GtAccess", "[GTR] syncNextDeviceParams canceled! syncRoleID=%s, curRoleID=%s", syncRoleId, curRoleId);
            callback.onResult(0L, null, null, 1008);
            return;
        }
        // Every step except the finish step reports to this kind 1 wrapper around callback, not to
        // callback itself.
        SettingsCallback next = new SettingsCallback(this, callback, 1);
        int v = restId;
        if (v == 0) {
            // A negative startTime is turned into elapsed time. If it held the negated start
            // clock, such as -1000, and the clock now reads 4500, it becomes 3500, the value
            // logged as spentTime. A non-negative value is left as it is.
            if (state.startTime < 0L) {
                state.startTime = SystemClock.elapsedRealtime() + state.startTime;
            }
            state.roleId = null;
            App.logger.info("GtAccess", "[GTR] syncNextDeviceParams done, role=%s, spentTime=%d", curRoleId, Long.valueOf(state.startTime));
            callback.onResult(0L, null, null, 0);
        } else if (v == 2) {
            // Bit 2 only reads the current PHY; SettingsCallback kind 5 handles the result before
            // next.
            SettingsCallback step = new SettingsCallback(this, next, 5);
            App.logger.verboseMessage("[GTR] getPhy", "GtAccess");
            RequestBuilder built = new RequestBuilder(TaskType.READ_PHY, step);
            built.put(this.session.profile.currentSession, "session");
            BleTask task = built.build();
            GattRequestQueue.getInstance(null).enqueue(task);
        } else if (v == 4) {
            // The Coded PHY is tried only when phyMode is 3 and the platform is API 26 or newer,
            // where the adapter capability checks exist.
            boolean useCodedPhy = state.phyMode == 3;
            SettingsCallback step = new SettingsCallback(this, next, 2);
            BleManager manager = BleManagerHolder.manager;
            boolean codedSupported = false;
            if (useCodedPhy && Build.VERSION.SDK_INT >= 26) {
                BluetoothAdapter adapter = manager.getAdapter();
                codedSupported = adapter != null && adapter.isLeCodedPhySupported();
            }
            // PHY mask: 1 = 1M, 2 = 2M, 4 = Coded
            int phy;
            // Coded (4) is used when supported; otherwise 1M plus 2M (3) when 2M is supported;
            // otherwise 1M alone. Below API 26 the result is therefore always 1.
            if (codedSupported) {
                phy = 4;
            } else {
                boolean le2MSupported = false;
                if (Build.VERSION.SDK_INT >= 26) {
                    BluetoothAdapter adapter2 = manager.getAdapter();
                    le2MSupported = adapter2 != null && adapter2.isLe2MPhySupported();
                }
                phy = le2MSupported ? 3 : 1;
            }
            App.logger.debug("GtAccess", "[GTR] setPreferredPhy, Tx=Rx=0x%x", Integer.valueOf(phy));
            RequestBuilder built2 = new RequestBuilder(TaskType.SET_PREFERRED_PHY, step);
            built2.put(this.session.profile.currentSession, "session");
            built2.put(phy, "txPhy");
            built2.put(phy, "rxPhy");
            built2.put(0, "phyOpts");
            BleTask task2 = built2.build();
            GattRequestQueue.getInstance(null).enqueue(task2);
        } else if (v == 8) {
            // Bit 8 writes command 3 with value 24 on Samsung devices whose model contains N900 or
            // I9300, and with 9 everywhere else.
            PriorityWriteCallback cb1 = new PriorityWriteCallback(this, true, next);
            int priority;
            if (Build.BRAND.equalsIgnoreCase("SAMSUNG")) {
                String model = Build.MODEL.toUpperCase();
                if (model.matches(".*N900.*") || model.matches(".*I9300.*")) {
                    priority = 24;
                } else {
                    priority = 9;
                }
            } else {
                priority = 9;
            }
            App.logger.debug("GtAccess", "[GTR] writeConnectionPriority, hiSpeed=%b", Boolean.TRUE);
            writeCommand(3, priority, null, true, null, cb1);
        } else if (v == 16) {
            // Bit 16 asks for an MTU of 247 bytes; SettingsCallback kind 4 sees the result.
            SettingsCallback step = new SettingsCallback(this, next, 4);
            App.logger.debug("GtAccess", "[GTR] requestMtuSize, size=%d", 247);
            RequestBuilder built3 = new RequestBuilder(TaskType.SET_MTU, step);
            built3.put(this.session.profile.currentSession, "session");
            built3.put(247, "mtu");
            BleTask task3 = built3.build();
            GattRequestQueue.getInstance(null).enqueue(task3);
        } else if (v == 32) {
            SettingsCallback next3 = new SettingsCallback(this, next, 7);
            long utcMillis = System.currentTimeMillis();
            long newUtc = TimeZoneHelper.toLocalTime(utcMillis) / 1000L;
            // The 14-byte payload of command 21 holds utcMillis * 1000 as 8 bytes at offset 2 and
            // the local time in seconds as 4 bytes at offset 10; bytes 0 and 1 stay zero.
            byte[] cmd = new byte[14];
            AddressConverter.write(utcMillis * 1000L, 8, cmd, 2);
            AddressConverter.write(newUtc, 4, cmd, 10);
            App.logger.debug("GtAccess", "[GTR] writeDeviceTime, time=%d", Long.valueOf(newUtc));
            writeCommand(21, 0, cmd, true, null, next3);
        } else if (v == 64) {
            // Bits 64 and 128 both read device info and differ only in isUpdate. Any other restId
            // value matches no branch, so nothing is sent and callback is not called.
            readDeviceInfo(false, next);
        } else if (v == 128) {
            readDeviceInfo(true, next);
        }
    }

    /**
     * Must run after the session cache's region array is filled, because erase, program and
     * settings calls dereference these fields. The last entry is taken by index length - 1, which
     * is 3 for the default four-slot array.
     */
    public void loadFlashRegions() {
        FlashRegion[] regions = this.session.cache.regions;
        this.dataRegion = regions[0];
        this.secondRegion = regions[1];
        this.thirdRegion = regions[2];
        this.lastRegion = regions[regions.length - 1];
    }

    /**
     * Like sendCommandChecked, but wraps callback in ReadResultCallback kind 1; a write that
     * cannot be queued reports the profile's status directly.
     */
    public final void sendCommand(int cmd, int option, byte[] data, ResultCallback callback) {
        if (!writeCommand(cmd, option, data, true, null, new ReadResultCallback(1, callback))) {
            int status = this.session.profile.resolveStatus(null);
            App.logger.error("GtAccess", "[GTR] onWriteCommand, cmd=0x%x, status=%d", Integer.valueOf(cmd), Integer.valueOf(status));
            ResultCallback.callWith(callback, 0L, null, null, status);
        }
    }

    /**
     * Reads 19 bytes at the fixed address 16777207. DeviceInfoCallback gets a DecoderTask and
     * isUpdate, and continues with next.
     */
    public final void readDeviceInfo(boolean isUpdate, SettingsCallback next) {
        BleDevice device = this.session.profile.session;
        DecoderTask decoder = new DecoderTask(3, this, device);
        App.logger.debugMessage("[GTR] readDeviceInfo", "GtAccess");
        readMemory(16777207, 19, new DeviceInfoCallback(this, next, decoder, isUpdate));
    }

    public final void eraseFlashMemory(int addr, int length, ResultCallback callback) {
        // Accepts only a start inside dataRegion and a non-negative length, then clips the length
        // at the region end. Block entries step by 4096 from addr itself, and eraseFlashBlock
        // aligns each one down. Example: addr 0x10000 with length 10000 ends at 0x12710 and lists
        // 0x10000, 0x11000 and 0x12000, so ProgressState counts 3.
        if (this.dataRegion.contains(addr) && length >= 0) {
            FlashRegion region = this.dataRegion;
            int length2 = Math.min(region.start + region.length - addr, length);
            int endAddr = addr + length2;
            ArrayList<Integer> erasedAddrs = new ArrayList<>();
            // One entry per 4 KiB block
            for (int cur = addr; cur < endAddr; cur += 4096) {
                erasedAddrs.add(Integer.valueOf(cur));
            }
            // Length 0 lists no blocks, so the caller gets code 0 and nothing is sent. A negative
            // length or a start outside the region gives 1013 instead.
            if (erasedAddrs.size() == 0) {
                App.logger.info("GtAccess", "[GTR] eraseFlashMemory NOP (0x%x, %d)", Integer.valueOf(addr), Integer.valueOf(length2));
                ResultCallback.callWithCode(0, callback);
                return;
            }
            int count = erasedAddrs.size();
            ProgressState state = new ProgressState(count);
            App.logger.info("GtAccess", "[GTR] eraseFlashMemory, address=0x%x, len=%d", Integer.valueOf(addr), Integer.valueOf(length2));
            FlashEraseCallback rawCb = new FlashEraseCallback(this, callback, erasedAddrs, state, count);
            // Only the first block is erased here; FlashEraseCallback receives the block list, the
            // count and the progress state.
            eraseFlashBlock(erasedAddrs.get(0), rawCb);
            return;
        }
        App.logger.error("GtAccess", "[GTR] eraseFlashMemory failed! Bad range (0x%x, %d)", Integer.valueOf(addr), Integer.valueOf(length));
        ResultCallback.callWithCode(1013, callback);
    }

    public final void programFlashMemory(int addr, byte[] data, ResultCallback callback, DfuCallback listener) {
        // Unlike eraseFlashMemory, no length check is made; an empty array lists no blocks and
        // ends with code 0.
        if (!this.dataRegion.contains(addr)) {
            App.logger.error("GtAccess", "[GTR] programFlashMemory failed! Bad range (0x%x, %d)", Integer.valueOf(addr), Integer.valueOf(data.length));
            ResultCallback.callWithCode(1013, callback);
            return;
        }
        FlashRegion region = this.dataRegion;
        int length = Math.min(region.start + region.length - addr, data.length);
        int endAddr = addr + length;
        ArrayList<Integer> eraseAddrs = new ArrayList<>();
        // One entry per 4 KiB block
        for (int cur = addr; cur < endAddr; cur += 4096) {
            eraseAddrs.add(Integer.valueOf(cur));
        }
        if (eraseAddrs.size() == 0) {
            App.logger.info("GtAccess", "[GTR] programFlashMemory NOP (0x%x, %d)", Integer.valueOf(addr), Integer.valueOf(length));
            ResultCallback.callWithCode(0, callback);
            return;
        }
        App.logger.info("GtAccess", "[GTR] programFlashMemory, address=0x%x, len=%d/%d", Integer.valueOf(addr), Integer.valueOf(length), Integer.valueOf(data.length));
        // Data beyond the region end is cut off. With dataRegion ending at 0x800000 and addr
        // 0x7FF800, 4096 bytes shrink to 2048 and a single block is listed.
        byte[] newData = length != data.length ? Arrays.copyOf(data, length) : data;
        FlashProgramCallback progressCb = new FlashProgramCallback(this, callback, eraseAddrs, addr, newData, listener);
        // Programming starts by erasing the first block; FlashProgramCallback receives the block
        // list, the start address, the trimmed data and the listener.
        eraseFlashBlock(eraseAddrs.get(0), progressCb);
    }

    public void readAllRecords(PriorityWriteCallback wrapped) {
        // Starts by reading the record count; SettingsCallback kind 9 receives that result along
        // with wrapped.
        readRecordCount(new SettingsCallback(this, wrapped, 9));
    }

    public final boolean startRead(ReadRequest request, TaskCallback callback) {
        ResultForwarder cb = new ResultForwarder(this, callback, 0);
        // Example: with addressBase 0, a read at 0x1000 sends command 0 with option 0x1000 and no
        // payload. With addressBase 33 it sends option 0 and the address as 4 bytes. The request
        // itself travels as the write's tag.
        int cmd = request.command;
        int option = request.address;
        byte[] data = null;
        // Command 33 carries the address in the payload instead of the option field
        if (cmd == 33) {
            data = AddressConverter.write(option, 4, null, 0);
            option = 0;
        }
        return writeCommand(cmd, option, data, true, request, cb);
    }

    /**
     * Returns four regions: the full device size, a first region, a span from start that is
     * shorter than the device by an overlap, and the last 256 KiB. Case 1 gives (0, 2097152), (0,
     * 4096), (4096, 2093056), (1835008, 262144). Cases 2 and 3 give (0, 8388608), (0, 8192),
     * (65536, 8323072), (8126464, 262144). Other models give (0, 8388608), (0, 4096), (4096,
     * 8384512), (8126464, 262144).
     */
    public FlashRegion[] getFlashLayout(DeviceModel model) {
        int size = 4096;
        int deviceSize;
        int deviceOverlap;
        int start;
        switch (DeviceModelSwitch.$SwitchMap$ble$DeviceModel[model.ordinal()]) {
            case 1:
                deviceSize = 2097152;
                start = 4096;
                deviceOverlap = 4096;
                break;
            case 2:
            case 3:
                deviceSize = 8388608;
                deviceOverlap = 65536;
                size = 8192;
                start = 65536;
                break;
            default:
                deviceSize = 8388608;
                start = 4096;
                deviceOverlap = 4096;
                break;
        }
        return new FlashRegion[]{new FlashRegion(0, deviceSize), new FlashRegion(0, size), new FlashRegion(start, deviceSize - deviceOverlap),
                new FlashRegion(deviceSize - 262144, 262144)};
    }

    /**
     * Every command write in this class ends here. The characteristic is looked up once and
     * cached, and the command, option and payload are encoded by CommandEncoder. Returns false
     * when the characteristic is missing, and otherwise whatever the session's write returns.
     */
    public final boolean writeCommand(int cmd, int option, byte[] data, boolean flag, Object tag, TaskCallback callback) {
        BluetoothGattCharacteristic ch = this.commandCharacteristic;
        if (ch == null) {
            ch = this.session.findCharacteristic(COMMAND_UUID);
            this.commandCharacteristic = ch;
        }
        if (ch == null) {
            App.logger.error("GtAccess", "[GTR] writeCommand (cmd=0x%x) fail! Characteristic unknown!", Integer.valueOf(cmd));
            return false;
        }
        GtCallbackDispatcher cb = new GtCallbackDispatcher(cmd, 1, callback);
        App.logger.debug("GtAccess", "[GTR] writeCommand, cmd=0x%x, option=0x%x", Integer.valueOf(cmd), Integer.valueOf(option));
        byte[] cmdData = CommandEncoder.encode(cmd, option, data);
        return this.session.writeCharacteristic(ch, cmdData, flag, 0, tag, cb);
    }

    public final void eraseFlashBlock(int addr, ResultCallback callback) {
        // Align down to the 4 KiB block
        int block = addr & ~0xfff;
        // Example: 0x12345 becomes block 0x12000. The dispatcher gets the block address as its
        // first argument, where writeCommand passes the command number.
        GtCallbackDispatcher cb = new GtCallbackDispatcher(block, 0, callback);
        App.logger.info("GtAccess", "[GTR] eraseFlashBlock, block=0x%x", Integer.valueOf(block));
        sendCommandChecked(2, block, null, true, null, cb, callback);
    }

    /**
     * Turns a write that could not be queued into a callback with the profile's status, so callers
     * see every outcome through callback.
     */
    public final void sendCommandChecked(int cmd, int option, byte[] cmdData, boolean force, ReadRequest request, TaskCallback cb, ResultCallback callback) {
        if (!writeCommand(cmd, option, cmdData, force, request, cb)) {
            int status = this.session.profile.resolveStatus(null);
            App.logger.error("GtAccess", "[GTR] onWriteCommand, cmd=0x%x, status=%d", Integer.valueOf(cmd), Integer.valueOf(status));
            ResultCallback.callWith(callback, 0L, null, null, status);
        }
    }

    public final void writeFlashPart(int address, ResultCallback callback, byte[] data) {
        // An empty part is only logged and the callback is called with code 0.
        if (data.length == 0) {
            String errMsg = String.format("[GTR] writeFlashPart, address=0x%x, len=0", Integer.valueOf(address));
            App.logger.info("GtAccess", "%s, status=%d", errMsg, 0);
            ResultCallback.callWithCode(0, callback);
            return;
        }
        // Command 1 carries the target address in the option field and the bytes as payload;
        // WriteFlashCallback keeps the address and data.
        WriteFlashCallback cb = new WriteFlashCallback(address, callback, data);
        App.logger.info("GtAccess", "[GTR] writeFlashPart, address=0x%x, len=%d", Integer.valueOf(address), Integer.valueOf(data.length));
        sendCommandChecked(1, address, data, true, null, cb, callback);
    }
}

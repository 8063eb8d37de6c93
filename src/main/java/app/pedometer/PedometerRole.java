/*
 * Pedometer role over the Qb BLE channel. open() resets the per-session state, binds the Qb
 * characteristic and starts the device-parameter sync, whose listener marks the role opened.
 * Incoming notifications go through parseMeasure, which dispatches on the top two bits of the
 * first byte: PPG packets, 3-axis accelerometer packets with gap interpolation, or step
 * measurements parsed by QbMeasure or HrMeasure. PPG and accelerometer results are forwarded by
 * the role itself and null is returned; step records are forwarded and also returned. The timing
 * fields carry continuity between packets and are cleared by open, close and disabling
 * notifications.
 */
package app.pedometer;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import java.util.Arrays;
import java.util.UUID;

import app.rsc.RscMeasure;
import app.rsc.RscPedometer;
import bitset.BitReader;
import ble.DeviceModel;
import sdk.App;
import device.DeviceSession;

public final class PedometerRole extends RscPedometer implements DeviceSession {
    public static final int DEFAULT_STATE = 0;
    /**
     * Picks HrMeasure over QbMeasure for step packets; it is set in open() from the session's
     * device model.
     */
    public boolean useExtendedFormat;
    /**
     * Counts measurement notifications, so that notifications still arriving after they were
     * disabled are switched off again.
     */
    public long notifyCount;
    public int sequenceCounter;
    /**
     * Holds the last HrMeasure hrValue, although the field is named for steps; it is -1 until one
     * arrives, and PPG packets copy it into their hr field.
     */
    public int lastStepCount;
    public HrAccMeasure lastSample; // cache last 3-axis accelerometer sample
    public final QbDevice channel;
    /**
     * Arrival and report times for PPG (lastArrival/lastReport) and accelerometer (lastHr*)
     * packets, in the same units as the report argument. Each packet's timestamp is derived from
     * them.
     */
    public long lastArrivalTime, lastReportTime, lastHrArrivalTime, lastHrReportTime;
    public final Handler handler = new Handler();

    /**
     * The base-class characteristic queries are turned off; the Qb sync in open() takes their
     * place.
     */
    public PedometerRole(QbClientService owner) {
        super(QbRole.RoleType.PEDOMETER, owner);
        channel = new QbDevice(owner);
        // disable built-in querying methods
        needScIndication = needFeatureRead = needSensorRead = false;
    }

    // invokes the base class open() from outside this class
    public static void openBase(PedometerRole role) {
        // Calls the base open() directly, skipping this class's override with its reset and sync
        // steps.
        role.superOpen();
    }

    private void superOpen() {
        super.open();
    }

    @Override
    public void open() {
        // Returns early when already opened. Otherwise it clears all per-session parse state
        // before the sync starts, so the first packets of a new session are not tied to the old
        // timing.
        App.instance.ensureInitialized();
        App.logger.info("y2", "[%s] open, mIsOpened=%b", roleId, opened);
        if (opened) return;
        BluetoothGattCharacteristic clientChar = service.findCharacteristic(QbProtocol.QB_SERVICE_UUID);
        DeviceModel model = service.profile.session.type;
        // A null session model selects the plain QbMeasure format.
        useExtendedFormat = model != null && model.isCompatible();
        notifyCount = 0;
        sequenceCounter = 0;
        lastStepCount = -1;
        lastArrivalTime = lastReportTime = lastHrArrivalTime = lastHrReportTime = 0;
        lastSample = null;
        // bind the characteristic only when its UUID matches
        if (clientChar != null) {
            if (QbProtocol.QB_SERVICE_UUID.equals(clientChar.getUuid())) {
                channel.characteristic = clientChar;
            }
        } else {
            channel.characteristic = null;
        }
        // The role becomes opened only when the sync listener sees status 0.
        channel.startSyncDeviceParams(new SyncCallback(this));
    }

    @Override
    public void onMeasure(BluetoothGattCharacteristic ch, long arrivalTime) {
        UUID uuid = ch.getUuid();
        if (measurementUuid.equals(uuid)) {
            // data keeps arriving while notifications are disabled, so disable them again
            if (++notifyCount > 3) {
                if (!notificationEnabled) {
                    notifyCount = 0;
                    setNotificationEnabled(false);
                }
            }
        }
        super.onMeasure(ch, arrivalTime);
    }

    @Override
    public boolean isReady() {
        // Ready requires both the opened flag and lowestChangedBit() returning 0 on the
        // sync-params tracker.
        return opened && channel.owner.syncParams.lowestChangedBit() == 0;
    }

    @Override
    public boolean isDiscovered() {
        // Discovery also needs the Qb characteristic on the service.
        return super.isDiscovered() && (channel.owner.findCharacteristic(QbProtocol.QB_SERVICE_UUID) != null);
    }

    @Override
    public void close() {
        App.logger.info("y2", "[%s] close, mIsOpened=%b", roleId, opened);
        // Closing an unopened role does nothing. Otherwise the binding, the retry counter and any
        // posted handler work are dropped, so nothing runs after close.
        if (!opened) return;
        super.close();
        channel.characteristic = null;
        channel.syncState = 0;
        handler.removeCallbacksAndMessages(null);
        lastSample = null;
    }

    @Override
    public RscMeasure parseMeasure(byte[] data, long report, RscMeasure prev) {
        int streaming = data[0] & 0xC0;
        int lastIndex = 0; // record last parsed byte index within data buffer
        if (streaming == 0xC0) { // [1100_0000]
            // PPG packet: flags byte, 16-bit base value, then 7-bit signed deltas
            int seq = 0;
            // The report time is floored to whole seconds minus one second, but never earlier than
            // one second after the last report. For example, report 12345 with lastReportTime 0
            // gives max(11000, 1000) = 11000. A packet within 1500 of the previous arrival is
            // placed exactly one second after the last report.
            long timestamp = Math.max(report / 1000 * 1000 - 1000L, lastReportTime + 1000L);
            if (report - lastArrivalTime <= 1500L) {
                timestamp = lastReportTime + 1000L;
            }
            PpgMeasure m = new PpgMeasure(timestamp);
            // Only full 20-byte frames or 3-byte frames are parsed; any other length leaves
            // lastIndex at 0, and nothing is forwarded.
            if (data.length >= 20 || data.length == 3) {
                m.flags = data[0] & 0xFF;
                // The 16-bit value at bytes 1 and 2 is the running base; each channel stores the
                // negated running sum.
                seq = (short) AddressConverter.readInt16(1, data);
                int size = data.length - 3; // remained data size in bytes
                boolean changed = size >= 17;
                // A 3-byte frame with zero flags and a zero base is not filled in, but lastIndex =
                // 3 still lets the empty measure be forwarded.
                if (data.length != 3 || m.flags != 0 || seq != 0) {
                    int sum = seq;
                    PpgMeasure.ChannelValue[] n = new PpgMeasure.ChannelValue[20];
                    n[0] = new PpgMeasure.ChannelValue(0, 0 - seq);
                    m.channels[0] = n;
                    if (changed) {
                        // The 3-bit flag is skipped first, then 19 deltas of 7 bits each are read
                        // and accumulated onto the base.
                        BitReader reader = new BitReader(size * 8, data);
                        BitReader.checkBitLength(3, 32);
                        reader.readBits(3); // skip packet flag (3-bit)
                        int bits = 0;
                        for (int i = 1; i < 20; i++) {
                            BitReader.checkBitLength(7, 32);
                            long delta = reader.readBits(7);
                            // sign-extend the 7-bit delta
                            sum += (int) ((delta & 64) != 0L ? -(64 - (delta ^ 64)) : delta);
                            bits |= sum;
                            n[i] = new PpgMeasure.ChannelValue(i, 0 - sum);
                        }
                        data = Arrays.copyOf(data, bits != 0 ? 20 : 3);
                        lastIndex = 20;
                    } else {
                        // fill remaining samples with zero
                        for (int i = 1; i < 20; i++) {
                            n[i] = new PpgMeasure.ChannelValue(i, 0.0F);
                        }
                        data = Arrays.copyOf(data, lastIndex = 3);
                    }
                } else lastIndex = 3;
            } // if length >= 20

            // Only an unparsed length gives a null here; a parsed packet updates the PPG timing
            // and is forwarded by the role, so the method returns null.
            m = lastIndex > 0 ? m : null;
            if (m != null) {
                m.hr = lastStepCount;
                lastReportTime = timestamp;
                lastArrivalTime = report;
            }
            if (m != null) service.forwardEvent(measurementUuid, m);
            return null;
        } // if 0xC0, parsed PpgMeasure packet

        if (streaming == 0x80) { // [1000_0000]
            // 3-axis accelerometer packet
            int seq;
            HrAccMeasure last = lastSample;
            // With no usable previous interval, 75 is assumed; a packet then starts 3 * 75 = 225
            // before its report time, and it is chained 225 after the last one when it arrives
            // within 1500.
            int avgInterval = (last == null || last.interval == 0) ? 25 * 3 : last.interval;
            long timestamp = report - 3 * avgInterval;
            if (report - lastHrArrivalTime <= 1500L) {
                timestamp = lastHrReportTime + 3 * avgInterval;
            }
            HrAccMeasure m = new HrAccMeasure(timestamp);
            if (data.length >= 20) {
                // The sequence number is the low 6 bits, so it wraps after 63.
                m.seq = (data[lastIndex++] & 0xFF) & 0x3F; // lastIndex=0
                int x = data[lastIndex++] & 0xFF;
                // A raw 0xFF is treated as no value and stored as -1.
                m.hr = (x == 0xFF) ? -1 : x;

                // Each of the three samples takes six bytes as three signed 16-bit axis values, so
                // reading starts at byte 2 and ends at byte 20.
                for (seq = 0; seq < 3; seq++) {
                    int upper = (short) AddressConverter.readInt16(lastIndex, data);
                    lastIndex += 2;
                    int lower = (short) AddressConverter.readInt16(lastIndex, data);
                    lastIndex += 2;
                    if (seq == 0) { // low nibbles of v1 hold the sample rate
                        // The low nibbles of the first two axes form the rate byte. For example,
                        // nibbles 4 and 1 give 0x14 = 20, and 10000 / (500 - 20) * 3 = 20 * 3 = 60
                        // with integer division.
                        m.interval = 10000 / (500 - ((upper & 0xF) | ((lower & 0xF) << 4))) * 3;
                    }
                    // The low 4 bits of every axis are cleared before the value is stored.
                    int v1a = (upper & ~0xF);
                    int v1b = (lower & ~0xF);
                    int v1c = (int) (short) AddressConverter.readInt16(lastIndex, data) & ~0xF;
                    lastIndex += 2;
                    HrAccMeasure.Vectors v = new HrAccMeasure.Vectors(seq, v1a, v1b, v1c);
                    m.gvalues[seq] = v;
                }
                data = Arrays.copyOf(data, lastIndex);
            } // if length >= 20
            if (lastIndex <= 0) m = null;
            HrAccMeasure[] batch = null;

            // interpolate acceleration samples with previous one
            if (m != null) {
                // A packet equal to the previous sample is logged as a duplicate; it is not
                // forwarded and does not update the timing state.
                if (!m.equals(last)) {
                    if (last != null) {
                        // The gap is counted modulo 64: last 62 and current 1 give 1 - 62 + 64 =
                        // 3, meaning two packets were lost.
                        seq = m.seq - last.seq;
                        // check if any loss between two successive samples, sequence loops at 64
                        if (seq < 0) seq += 64;
                        if (seq > 1) {
                            seq = m.seq - last.seq;
                            if (seq < 0) seq += 64;
                            HrAccMeasure[] allSamples = null;
                            if (seq >= 2) {
                                // seq becomes the count of lost packets. The array holds the
                                // previous sample, one filler per lost packet, and the current
                                // sample.
                                seq -= 1; // number of interpolated samples
                                allSamples = new HrAccMeasure[seq + 2];
                                allSamples[0] = last;
                                allSamples[allSamples.length - 1] = m;
                                // Each filler needs three points, so num = lost * 3 + 1 steps span
                                // from the previous sample's third vector to the current sample's
                                // first. Points 1 to num - 1 are the new values. For 2 lost
                                // packets, num = 7: filler 1 takes points 1 to 3 and filler 2
                                // takes points 4 to 6.
                                int num = seq * 3 + 1; // number of intermediate points after interpolate
                                int i, i1, i2;
                                i1 = last.gvalues[2].vectors[0];
                                i2 = m.gvalues[0].vectors[0];
                                int[] x = new int[num + 1];
                                for (i = 0; i <= num; i++) x[i] = i1 + (i2 - i1) * i / num;
                                i1 = last.gvalues[2].vectors[1];
                                i2 = m.gvalues[0].vectors[1];
                                int[] y = new int[num + 1];
                                for (i = 0; i <= num; i++) y[i] = i1 + (i2 - i1) * i / num;
                                i1 = last.gvalues[2].vectors[2];
                                i2 = m.gvalues[0].vectors[2];
                                int[] z = new int[num + 1];
                                for (i = 0; i <= num; i++) z[i] = i1 + (i2 - i1) * i / num;
                                for (i = 1; i <= seq; i++) {
                                    int k = (i - 1) * 3 + 1;
                                    // Fillers are spaced three average intervals apart from the
                                    // previous sample and keep its hr and interval; the pseudo
                                    // flag marks them as not received.
                                    HrAccMeasure a = new HrAccMeasure(last.timestamp + i * (avgInterval * 3));
                                    allSamples[i] = a;
                                    a.gvalues[0] = new HrAccMeasure.Vectors(0, x[k + 0], y[k + 0], z[k + 0]);
                                    a.gvalues[1] = new HrAccMeasure.Vectors(1, x[k + 1], y[k + 1], z[k + 1]);
                                    a.gvalues[2] = new HrAccMeasure.Vectors(2, x[k + 2], y[k + 2], z[k + 2]);
                                    a.seq = (last.seq + i) % 64;
                                    a.hr = last.hr;
                                    a.interval = last.interval;
                                    a.pseudo = true; // mark as pseudo
                                }
                                // The current sample is moved to one step after the last filler,
                                // so the batch keeps even spacing.
                                m.timestamp = allSamples[allSamples.length - 2].timestamp + avgInterval * 3;
                            }
                            if (allSamples != null) {
                                // interpolated and actual samples, exclude previous actual sample
                                batch = Arrays.copyOfRange(allSamples, 1, allSamples.length);
                                // store time-info again as interpolate may modify timestamp
                                timestamp = m.timestamp;
                            }
                        }
                    }
                    if (batch == null) batch = new HrAccMeasure[] { m };
                    lastSample = m;
                    lastHrReportTime = timestamp;
                    lastHrArrivalTime = report;
                } else {
                    App.logger.print("parseHRAccMeasurement, skip duplicate notification! SEQ#=" + m.seq, "y2");
                }
            }

            // forward captured/interpolated samples
            if (batch != null) {
                for (HrAccMeasure a : batch) {
                    service.forwardEvent(measurementUuid, a);
                }
            }
            return null;
        } // if 0x80, parsed 3-axis accelerometer packet

        // The record class must have a no-arg constructor; any reflection or parse failure is
        // logged, and null is returned with nothing forwarded.
        Class<? extends QbMeasure> clazz = useExtendedFormat ? HrMeasure.class : QbMeasure.class;
        QbMeasure rec = null, model = (prev instanceof QbMeasure) ? (QbMeasure) prev : null;
        try {
            rec = clazz.newInstance();
            // parse() returns the number of bytes consumed.
            lastIndex = rec.parse(data);
            data = Arrays.copyOf(data, lastIndex);
            if (model != null) {
                // Compared with the previous record, only positive gaps are stored. The time gap
                // goes into extraSteps and the step gap into extraCalories; otherwise those fields
                // keep what parse() left. With no previous record, both are zeroed.
                long skippedTime = rec.timestamp - model.timestamp;
                int skippedSteps = (int) (rec.steps - model.steps);
                if (skippedTime > 0) rec.extraSteps = (int) skippedTime;
                if (skippedSteps > 0) rec.extraCalories = skippedSteps; // backup steps into calories
            } else {
                rec.extraSteps = rec.extraCalories = 0;
            }
        } catch (Exception e) {
            App.logger.error("QbMeasure", "parse Q60 Measurement failure!", e);
            rec = null;
        }
        if (rec == null) return null;
        // The heart-rate value is kept for later PPG packets.
        if (rec instanceof HrMeasure) lastStepCount = ((HrMeasure) rec).hrValue;

        QbClientService qpp = (QbClientService) service;
        qpp.forwardEvent(measurementUuid, rec);
        return rec;
    }

    @Override
    public void setNotificationEnabled(boolean enabled) {
        boolean status = false;
        byte[] cmd = null;
        if (enabled) {
            // With table version 2, enabling sends command 0x13 with 0x8000 as a separate write,
            // and the notification is enabled without an extra value; other versions pass
            // ENABLE_NOTIFY_VALUE along. Disabling never sends a value.
            if (QbDevice.tableVersion != 2) {
                cmd = QbProtocol.ENABLE_NOTIFY_VALUE;
            } else {
                channel.writeCommand(0x13, 0x8000, null, true, null, new ExtensionWriteCallback());
            }
        }
        BluetoothGattCharacteristic ch = channel.owner.findCharacteristic(measurementUuid);
        status = channel.owner.setNotification(ch, enabled ? 1 : 0, cmd, new AckForwardCallback());
        // Local state follows only a successful request. A successful disable also clears the
        // timing and cached sample, so re-enabled streams start a fresh timeline.
        if (status) {
            notificationEnabled = enabled;
            if (!enabled) {
                notifyCount = 0;
                lastArrivalTime = lastReportTime = lastHrArrivalTime = lastHrReportTime = 0;
                lastSample = null;
            }
        }
        App.logger.info("y2", "[%s] setNotificationEnabled(%b), result=%b", roleId, enabled, status);
    }

    @Override
    public QbDevice getTransport() {
        return channel;
    }

}

/*
 * Converts tracker configuration between a TrackerSettings object and the raw byte buffers sent to
 * and read from the device. G2S and G6S use a 250-byte settings block plus a 4036-byte per-slot
 * value table; every other model uses one 234-byte block. parseSettings and buildPayload mirror
 * each other field by field, and parsing starts from defaultSettings so that absent data falls
 * back to model defaults. Weekly schedules are 84-byte bitmaps of 15-minute slots. Encoding shifts
 * each period by the negative timezone offset through splitAcrossDays, and decoding shifts it back
 * through decodeDaySegments.
 */
package app.dfu;

import android.util.Pair;
import android.util.Range;

import app.database.DeviceRecord;
import app.pedometer.AddressConverter;
import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every member shown is static, and the class is abstract, so it serves as a holder for codec
 * routines rather than being instantiated.
 */
public abstract class ScheduleCodec {

	// ── Public parse/build ────────────────────────────────────────────────────

	/**
	 * Decodes raw settings payloads into a {@link TrackerSettings} instance.
	 * G2S and G6S use two buffers, all other models one.
	 * Returns null when a buffer is missing or too short.
	 */
	public static TrackerSettings parseSettings(byte[][] array, GtModel gtModel) {
		// G2S and G6S take the two-buffer layout; all other models fall through to the
		// single-block layout further down.
		if(gtModel == GtModel.G2S || gtModel == GtModel.G6S) {
			if(array.length != 2) return null;
			byte[] a1 = array[0];
			// 0xFA is 250 and 0xFC4 is 4036, the exact sizes buildPayload allocates for this
			// layout, so a buffer built here always passes these checks.
			if(a1 == null || a1.length < 0xFA) return null;
			byte[] a2 = array[1];
			if(a2 == null || a2.length < 0xFC4) return null;
			TrackerSettings tr = defaultSettings(gtModel);
			// Header word: bits 0-16 hold a signed timezone offset, bit 17 is the DST flag for the
			// main schedule and bit 18 is the DST flag for the BT schedule.
			int value = AddressConverter.readInt32(0, a1);
			boolean dst1 = (value & 0x00020000) != 0; // bit17
			boolean dst2 = (value & 0x00040000) != 0; // bit18
			int offset = value & 0x0001FFFF;
			boolean signed = (value & 0x00010000) != 0; // bit16
			// Example: low 17 bits 0x1F1F0 have bit 16 set, so OR-ing 0xFFFE0000 gives 0xFFFFF1F0,
			// which is -3600.
			if(signed) offset |= 0xFFFE0000; // sign-extend 17 bit to 32
			// The schedule bitmaps are decoded with the DST hour added, which undoes the extra
			// hour that encodeSchedulePayload subtracts when the DST flag is set.
			int dst1Offset = dst1 ? offset + 3600 : offset;
			int dst2Offset = dst2 ? offset + 3600 : offset;
			Date visitBegin = new Date(), visitEnd = new Date();
			long steps = AddressConverter.readUInt32(4, a1), longInterval = AddressConverter.readUInt32(8, a1), longestInterval = AddressConverter.readUInt32(12, a1);
			int upperLevel = a1[16] & 0xFF, lowerLevel = a1[17] & 0xFF;
			int alarmMask = AddressConverter.readInt16(18, a1);
			long alarmDuration = AddressConverter.readUInt32(20, a1);
			int screenFlags = AddressConverter.readInt16(24, a1);
			long secKey = AddressConverter.readUInt32(26, a1);
			String message = AddressConverter.bytesToString(30, 32, a1);
			// 0x54 is 84, the size of one bitmap: 7 days of 12 bytes each.
			byte[] schedule = new byte[84];
			System.arraycopy(a1, 62, schedule, 0, 0x54);
			long visitBeginTime = AddressConverter.readUInt32(146, a1);
			long visitEndTime = AddressConverter.readUInt32(150, a1);
			byte[] mSchedule = new byte[84];
			System.arraycopy(a1, 154, mSchedule, 0, 0x54);
			byte adjustment = a1[238];
			int mInterval = a1[239] & 0xFF, mInterval2 = a1[240] & 0xFF, mInterval3 = a1[241] & 0xFF;
			short tempMin = (short)AddressConverter.readInt16(242, a1);
			short tempMax = (short)AddressConverter.readInt16(244, a1);
			// The fields are applied only when the 4-byte word at 246 is not all ones. Otherwise
			// the model defaults are returned untouched.
			if(AddressConverter.readUInt32(246, a1) != 0xFFFFFFFFL) {
				// Each interval is floored at 1, so a zero read from the device never reaches the
				// settings.
				tr.logInterval = Math.max((int)steps, 1);
				tr.logIntervalM = Math.max((int)longInterval, 1);
				tr.logIntervalL = Math.max((int)longestInterval, 1);
				tr.minBatteryG = AddressConverter.clamp(upperLevel, 10, 100);
				// The second battery threshold is capped at the first. Example: upperLevel 40 and
				// lowerLevel 70 give minBatteryG 40 and minBatteryM 40.
				tr.minBatteryM = AddressConverter.clamp(lowerLevel, 10, tr.minBatteryG);
				// Bits 7 and 6 are inverted: a clear bit means the LED or button is enabled.
				// buildPayload sets these bits only when the feature is off.
				tr.ledEnabled = (screenFlags & 0x80) == 0; // bit7
				tr.btnEnabled = (screenFlags & 0x40) == 0; // bit6
				tr.gpsEnabled = true;
				tr.smartTracking.enabled = alarmMask != 0;
				tr.smartTracking.interval = (int)alarmDuration;
				tr.smartTracking.velocity = alarmMask;
				tr.debugEnabled = (screenFlags & 1) != 0; // bit0
				tr.cyclicLogEnabled = (screenFlags & 2) != 0; // bit1
				tr.gpsOnCharging = (screenFlags & 8) != 0;// bit3
				tr.gSensorEnabled = (screenFlags & 0x100) != 0;// bit8
				tr.dualModeEnabled = (screenFlags & 0x10) != 0;
				tr.btKeepAlive = (screenFlags & 0x2000) != 0;
				tr.security.enabled = secKey != 0;
				tr.security.setCode(secKey);
				tr.aliasName = message;
				// A zero timestamp leaves the start time at the current time. A nonzero one gets
				// back the hour that buildPayload subtracted when the DST flag was set.
				if(visitBeginTime != 0) {
					if(dst1) visitBeginTime += 3600;
					visitBegin = new Date(visitBeginTime*1000);
				}
				if(visitEndTime != 0) {
					if(dst2) visitEndTime += 3600;
					visitEnd = new Date(visitEndTime*1000);
				}
				tr.schedule.enabled = (screenFlags & 4) != 0; // bit2
				tr.schedule.startTime = visitBegin;
				tr.schedule.startTimeDST = dst1;
				tr.schedule.tzOffset = offset;
				// For the main schedule the value table is read as 4-byte values, and empty
				// entries fall back to the log interval.
				if(tr.schedule.enabled) ScheduleCodec.loadBitmapSchedule(tr.schedule, schedule, dst1Offset, a2, true, new TrackerSettings.Interval(tr.logInterval));
				tr.btAdvInterval = Math.max(mInterval, 1);
				tr.btSchedule.enabled = (screenFlags & 0x400) != 0;// bit10
				tr.btSchedule.startTime = visitEnd;
				tr.btSchedule.startTimeDST = dst2;
				tr.btSchedule.tzOffset = offset;
				// The BT schedule reads only byte 4 of each table entry, with the advertising
				// interval as its fallback.
				if(tr.btSchedule.enabled) ScheduleCodec.loadBitmapSchedule(tr.btSchedule, mSchedule, dst2Offset, a2, false, new TrackerSettings.Interval(tr.btAdvInterval));
				tr.posAdvEnabled = (screenFlags & 0x200) != 0; // bit9
				tr.btAlwaysOn = (screenFlags & 0x1000) != 0; // bit12
				tr.btLongRange = (screenFlags & 0x800) != 0; // bit11
				tr.btTxPower = adjustment;
				tr.btAdvInterval = Math.max(mInterval, 1);
				tr.btAdvIntervalM = Math.max(mInterval2, 1);
				tr.btAdvIntervalL = Math.max(mInterval3, 1);
				// Temperatures are stored in quarter degrees. Example: raw -40 and 260 give a
				// Range of -10 to 65, and reversed raw values are ordered by min and max.
				tr.chargingTemp = new Range<>(Math.min(tempMin, tempMax) * 0.25f, Math.max(tempMin, tempMax) * 0.25f);
			}
			return tr;
		}
		GtModel m = gtModel;
		byte[] a1 = array[0];
		// 234 matches the buffer size that buildPayload allocates for these models.
		if(a1 == null || a1.length < 234) return null;
		TrackerSettings tr = defaultSettings(gtModel);

		int value = AddressConverter.readInt32(0, a1);
		boolean dst1 = (value & 0x00020000) != 0; // bit17
		boolean dst2 = (value & 0x00040000) != 0; // bit18
		int offset = value & 0x0001FFFF;
		boolean signed = (value & 0x00010000) != 0; // bit16
		if(signed) offset |= 0xFFFE0000; // sign-extend 17 bit to 32
		int dst1Offset = dst1 ? offset + 3600 : offset;
		int dst2Offset = dst2 ? offset + 3600 : offset;

		Date dst1From = new Date(), dst2From = new Date();

		// In this layout the interval and smart-tracking values are 16-bit, where the G2S/G6S
		// layout uses 4 bytes.
		int steps = AddressConverter.readInt16(4, a1);
		int calStart = AddressConverter.readInt16(6, a1);
		int calEnd = AddressConverter.readInt16(8, a1);
		int flags = AddressConverter.readInt16(10, a1);
		long secKey = AddressConverter.readUInt32(12, a1);
		String message = AddressConverter.bytesToString(16, 32, a1);
		byte[] sched1 = new byte[84];
		System.arraycopy(a1, 48, sched1, 0, 0x54);
		long sch1Start = AddressConverter.readUInt32(132, a1);
		long sch2Start = AddressConverter.readUInt32(136, a1);
		byte[] sched2 = new byte[84];
		System.arraycopy(a1, 0x8C, sched2, 0, 0x54);
		byte vibrDays = a1[224];
		int maxVisitDuration = a1[225]&0xFF;
		short tempMin = (short)AddressConverter.readInt16(226, a1);
		short tempMax = (short)AddressConverter.readInt16(228, a1);
		long endCommand = AddressConverter.readUInt32(230, a1);
		tr.logInterval = steps;
		tr.ledEnabled = (flags & 0x80) == 0; // bit7
		tr.btnEnabled = (flags & 0x40) == 0; // bit6
		tr.security.enabled = secKey != 0;
		tr.security.setCode(secKey);
		tr.schedule.enabled = (flags & 4) != 0; // bit2
		tr.gpsEnabled = true;
		tr.smartTracking.enabled = calStart != 0;
		tr.smartTracking.interval = calEnd;
		tr.smartTracking.velocity = calStart;
		tr.debugEnabled = (flags & 1) != 0; // bit0
		tr.cyclicLogEnabled = (flags & 2) != 0; // bit1
		tr.gpsOnCharging = (flags & 8) != 0;// bit3
		// Bit 8 is ignored for GT120B, matching buildPayload, which never sets it for that model.
		tr.gSensorEnabled = (flags & 0x100) != 0 && (m != GtModel.GT120B);// bit8
		tr.dualModeEnabled = (flags & 0x10) != 0;
		// When bit 13 is clear, btKeepAlive keeps its default value instead of being set to false.
		if((flags & 0x2000) != 0) tr.btKeepAlive = true; // bit13
		tr.posAdvEnabled = (flags & 0x200) != 0;// bit9
		tr.btAlwaysOn = (flags & 0x1000) != 0;// bit12
		tr.btLongRange = (flags & 0x800) != 0;// bit11
		tr.aliasName = message;
		if (sch1Start != 0) {
			if (dst1) sch1Start += 3600;
			dst1From = new Date(sch1Start * 1000);
		}
		if (sch2Start != 0) {
			if (dst2) sch2Start += 3600;
			dst2From = new Date(sch2Start * 1000);
		}
		tr.schedule.startTime = dst1From;
		tr.schedule.startTimeDST = dst1;
		tr.schedule.tzOffset = offset;
		// This layout has no value table, so loadSchedule rebuilds periods from the bitmap alone.
		if ((flags & 4) != 0)
			ScheduleCodec.loadSchedule(tr.schedule, sched1, dst1Offset);
		// Byte 225 holds the advertising interval, floored at 1. buildPayload writes this byte
		// clamped to 1..255.
		tr.btAdvInterval = Math.max(maxVisitDuration, 1);
		tr.btSchedule.enabled = (flags & 0x400) != 0; // bit10
		tr.btSchedule.startTime = dst2From;
		tr.btSchedule.startTimeDST = dst2;
		tr.btSchedule.tzOffset = offset;
		if ((flags & 0x400) != 0)
			ScheduleCodec.loadSchedule(tr.btSchedule, sched2, dst2Offset);
		// The byte at 224 is stored as a signed value, so negative transmit powers survive the
		// round trip.
		tr.btTxPower = vibrDays;
		if(endCommand == 0xFFFFFFFFL) {
			// end marker not written: drop the loaded values
			tr = defaultSettings(gtModel);
			tr.schedule.reset();
			tr.aliasName = "";
			tr.btTxPower = 0;
			tr.btAdvInterval = 1;
			tr.btSchedule.reset();
		} else {
			// A reversed min and max are swapped here, so the Range bounds are ordered.
			short lower = tempMin > tempMax ? tempMax : tempMin;
			short upper = tempMin > tempMax ? tempMin : tempMax;
			tr.chargingTemp = new Range<>(lower * 0.25f, upper * 0.25f);
		}
		return tr;
	}

	/**
	 * Encodes a {@link TrackerSettings} instance into a raw BLE payload.
	 */
	public static byte[][] buildPayload(TrackerSettings data, GtModel gtModel, String firmware){
		GtModel m = gtModel;
		// These are aliases, not copies: writes such as clearing SCHEDULE.enabled below change the
		// caller's data.
		final TrackerSettings.Schedule SCHEDULE = data.btSchedule;
		final TrackerSettings.Schedule PERIOD = data.schedule;
		final TrackerSettings.Security SEC_KEY = data.security;
		final TrackerSettings.SmartTracking ST = data.smartTracking;
		if(m == GtModel.G2S || m == GtModel.G6S) {
			// Both buffers start zero-filled, so any field that is skipped reads back as zero, for
			// example an absent security code, which parse then treats as security disabled.
			byte[] a1 = new byte[250];
			byte[] a2 = new byte[4036];
			byte buff[];

			int steps = Math.max(1, data.logInterval);
			int minMtHrAlrm = AddressConverter.clamp(data.btAdvInterval, 1, 255);
			boolean normalDst = PERIOD.startTimeDST;
			boolean hrDst = SCHEDULE.startTimeDST;
			// The timezone offset comes from the main schedule unless only the BT schedule is
			// enabled. Both schedules share this one offset field.
			int offset = (PERIOD.enabled || !SCHEDULE.enabled) ? PERIOD.tzOffset : SCHEDULE.tzOffset;
			// Masking to 17 bits keeps bit 16 as the sign for parseSettings. Example: -3600
			// becomes 0x1F1F0.
			int flags = (normalDst ? 0x00020000 : 0) /* bit17 */
					| (hrDst ? 0x00040000 : 0) /* bit18 */
					| (offset & 0x0001FFFF);   /* bits0-16 */

			// value table: 672 entries of 6 bytes, a 4-byte interval and a 1-byte interval each
			int i = 0;
			// 672 entries cover 7 days of 96 quarter-hour slots. Each entry is pre-filled with the
			// defaults so that unscheduled slots hold valid values. After the loop i is 4032,
			// leaving 4 bytes for the marker.
			for(int s=0; s<672; ++s, i+=6) {
				AddressConverter.write(steps, 4, a2, i);
				a2[i+4] = (byte)minMtHrAlrm;
			}
			// end marker of the value table
			AddressConverter.write(539100946L, 4, a2, i);

			AddressConverter.write(flags, 4, a1, 0);
			AddressConverter.write(steps, 4, a1, 4);
			int longInterval = Math.max(data.logIntervalM, 1);
			AddressConverter.write(longInterval, 4, a1, 8);
			// The longest interval is raised to at least the middle one, so the three stay
			// non-decreasing.
			AddressConverter.write(Math.max(data.logIntervalL, longInterval), 4, a1, 12);
			a1[16] = (byte)AddressConverter.clamp(data.minBatteryG, 10, 100);
			// Casting a1[16] back is safe to read as a positive bound because it is clamped to
			// 10..100.
			a1[17] = (byte)AddressConverter.clamp(data.minBatteryM, 10, a1[16]);
			// A disabled smart-tracking setting is written as velocity 0, which parseSettings
			// reads back as disabled.
			AddressConverter.write(ST.enabled ? ST.velocity : 0, 2, a1, 18);
			AddressConverter.write(Math.max(1, ST.interval), 4, a1, 20);

			i = 0;
			if(!data.ledEnabled) i |= 0x80;  // bit7
			if(PERIOD.enabled) i |= 0x04;  // bit2
			if(data.debugEnabled) i |= 0x01;  // bit0
			if(data.cyclicLogEnabled) i |= 0x02; // bit1
			if(data.gpsOnCharging) i |= 0x08;  // bit3
			if(data.gSensorEnabled) i |= 0x100;  // bit8
			if(data.dualModeEnabled) i |= 0x10; // bit4
			if(data.posAdvEnabled) i |= 0x0200;  // bit9
			// Always-on BT clears the BT schedule flag in the caller's settings, so bit 10 and the
			// BT schedule bitmap are not written.
			if(data.btAlwaysOn) { i |= 0x1000; SCHEDULE.enabled = false; }  // bit12
			if(SCHEDULE.enabled) i |= 0x0400;  // bit10
			if(data.btKeepAlive) i |= 0x2000;  // bit13
			AddressConverter.write(i, 2, a1, 24);
			TrackerSettings.Secret key = SEC_KEY.secret;
			// The cast to int keeps the low 32 bits of the code. The code is written only when
			// security is enabled and the value is nonzero.
			i = key != null ? (int)(key.SecCode() & 0xFFFFFFFF) : 0;
			if(SEC_KEY.enabled && i != 0) AddressConverter.write(i, 4, a1, 26);
			// The alias is cut to 32 characters and then to 32 bytes after encoding, and the
			// unused bytes stay zero.
			buff = data.aliasName
					.substring(0, Math.min(data.aliasName.length(), 32))
					.getBytes();
			System.arraycopy(buff, 0, a1, 30, Math.min(buff.length, 32));
			if(PERIOD.enabled) {
				// encodeSchedulePayload fills the main schedule's slots in a2 with 4-byte values
				// and returns the 84-byte bitmap placed at 62.
				buff = encodeSchedulePayload(a2, true, PERIOD, steps);
				System.arraycopy(buff, 0, a1, 62, Math.min(buff.length, 84));
			}
			// Start times are epoch seconds. With DST set, one hour is subtracted, floored at 0,
			// and parseSettings adds it back.
			long ts = PERIOD.startTime.getTime() / 1000;
			AddressConverter.write(normalDst ? Math.max(ts - 3600, 0) : ts, 4, a1, 146);
			ts = SCHEDULE.startTime.getTime() / 1000;
			AddressConverter.write(hrDst ? Math.max(ts - 3600, 0) : ts, 4, a1, 150);

			if(SCHEDULE.enabled) {
				buff = encodeSchedulePayload(a2, false, SCHEDULE, minMtHrAlrm);
				System.arraycopy(buff, 0, a1, 154, Math.min(buff.length, 84));
			}
			// The transmit power is clamped to -20..8 and then truncated toward zero to a multiple
			// of 4. Examples: 7 becomes 4, and -7 becomes -4.
			i = AddressConverter.clamp(data.btTxPower, -20, 8) / 4 * 4;
			a1[238] = (byte)i;
			a1[239] = (byte)minMtHrAlrm;
			a1[240] = (byte)AddressConverter.clamp(data.btAdvIntervalM, minMtHrAlrm, 255);
			// The interval triple is kept non-decreasing: minMtHrAlrm ≤ alternateInterval2 ≤
			// alternateInterval3. The byte a1[240] is read unsigned for the clamp floor.
			a1[241] = (byte)AddressConverter.clamp(data.btAdvIntervalL, a1[240] & 0xFF, 255);
			// Degrees are converted to quarter-degree units. Example: 25.5 becomes 102. Without a
			// range, the defaults -40 and 260 encode -10 and 65.
			int minTempThresholdSensor = data.chargingTemp != null ? (int)(data.chargingTemp.getLower().floatValue() / 0.25f) : -40;
			int maxTempThresholdSensor = data.chargingTemp != null ? (int)(data.chargingTemp.getUpper().floatValue() / 0.25f) : 260;
			// An empty or inverted range falls back to the default bounds instead of being
			// written.
			if(minTempThresholdSensor >= maxTempThresholdSensor) {
				minTempThresholdSensor = -40;
				maxTempThresholdSensor = 260;
			}
			AddressConverter.write(minTempThresholdSensor, 2, a1, 242);
			AddressConverter.write(maxTempThresholdSensor, 2, a1, 244);
			// This end marker sits at 246, the word that parseSettings compares against all ones
			// before applying any fields.
			AddressConverter.write(539035910, 4, a1, 246);
			return new byte[][] {a1, a2};
		}
		else {
			byte[] a1 = new byte[234];

			// The same offset choice as the G2S/G6S branch is used here. Only the field widths and
			// positions differ in this layout.
			int offset = (PERIOD.enabled || !SCHEDULE.enabled) ? PERIOD.tzOffset : SCHEDULE.tzOffset;
			int flags = (PERIOD.startTimeDST ? 0x00020000 : 0) // bit17
					| (SCHEDULE.startTimeDST ? 0x00040000 : 0); // bit18
			offset &= 0x0001FFFF;
			flags |= offset;

			int steps = Math.max(1, data.logInterval);
			AddressConverter.write(flags, 4, a1, 0);
			// steps is written as 2 bytes, so values above 65535 do not fit in this layout.
			AddressConverter.write(steps, 2, a1, 4);
			AddressConverter.write(ST.enabled ? ST.velocity : 0, 2, a1, 6);
			AddressConverter.write(Math.max(1, ST.interval), 2, a1, 8);

			flags = 0;
			if(!data.ledEnabled) flags |= 0x80;  // bit7
			if(PERIOD.enabled) flags |= 0x04;  // bit2
			if(data.debugEnabled) flags |= 0x01; // bit0
			if(data.cyclicLogEnabled) flags |= 0x02; // bit1
			if(data.gpsOnCharging) flags |= 0x08;  // bit3
			if(m != GtModel.GT120B && data.gSensorEnabled) flags |= 0x100;  // bit8
			if(data.dualModeEnabled) flags |= 0x10; // bit4
			if(data.posAdvEnabled) flags |= 0x200;  // bit9
			// Always-on BT is honoured only when DeviceRecord.compareVersions ranks the firmware
			// at or above the fixed version string. Otherwise bit 12 stays clear and the BT
			// schedule is left alone.
			if(data.btAlwaysOn && DeviceRecord.compareVersions(firmware, "1.2.220920") >= 0) {
				flags |= 0x1000;
				SCHEDULE.enabled = false;
			}  // bit12
			if(SCHEDULE.enabled) flags |= 0x0400;  // bit10
			if(data.btKeepAlive) flags |= 0x2000; // bit13
			AddressConverter.write(flags, 2, a1, 10);

			TrackerSettings.Secret key = SEC_KEY.secret;
			long kv = key != null ? key.SecCode() : 0;
			// The low 32 bits of the code are tested and written, so a code whose low word is zero
			// leaves the field zero.
			if(SEC_KEY.enabled && (kv & 0xFFFFFFFFL) != 0) AddressConverter.write((int)(kv & 0xFFFFFFFF), 4, a1, 12);
			byte[] buff = data.aliasName
					.substring(0, Math.min(data.aliasName.length(), 32))
					.getBytes();
			System.arraycopy(buff, 0, a1, 16, Math.min(buff.length, 32));
			byte[] schedule;

			if(PERIOD.enabled) {
				// This layout has no value table, so only the bitmap from encodeSchedule is
				// written.
				schedule = encodeSchedule(PERIOD);
				System.arraycopy(schedule, 0, a1, 48, Math.min(schedule.length, 84));
			}

			long ts = PERIOD.startTime.getTime() / 1000;
			AddressConverter.write(PERIOD.startTimeDST ? Math.max(ts - 3600, 0) : ts, 4, a1, 132);
			ts = SCHEDULE.startTime.getTime() / 1000;
			AddressConverter.write(SCHEDULE.startTimeDST ? Math.max(ts - 3600, 0) : ts, 4, a1, 136);

			if(SCHEDULE.enabled) {
				schedule = encodeSchedule(SCHEDULE);
				System.arraycopy(schedule, 0, a1, 140, Math.min(schedule.length, 84));
			}

			kv = AddressConverter.clamp(data.btTxPower, -20, 8) / 4 * 4;
			a1[224] = (byte)kv;
			// parseSettings reads this byte back as btAdvInterval.
			a1[225] = (byte)AddressConverter.clamp(data.btAdvInterval, 1, 0xFF);
			int minTempThresholdSensor = data.chargingTemp != null ? (int)(data.chargingTemp.getLower().floatValue() / 0.25f) : -40;
			int maxTempThresholdSensor = data.chargingTemp != null ? (int)(data.chargingTemp.getUpper().floatValue() / 0.25f) : 260;
			if(minTempThresholdSensor >= maxTempThresholdSensor) {
				minTempThresholdSensor = -40;
				maxTempThresholdSensor = 260;
			}
			AddressConverter.write(minTempThresholdSensor, 2, a1, 226);
			AddressConverter.write(maxTempThresholdSensor, 2, a1, 228);
			// This is the same end-marker value as the G2S/G6S layout, here at 230. parseSettings
			// resets to defaults when the word reads as all ones.
			AddressConverter.write(539035910, 4, a1, 230);
			return new byte[][] {a1};
		}
	}

	// ── Schedule decode ───────────────────────────────────────────────────────

	/**
	 * Decodes a 7-day schedule stored in an 84-byte bitmap into
	 * {@link TrackerSettings.Period} entries of the given schedule. Each day occupies 12 bytes,
	 * one bit per quarter hour.
	 */
	public static void loadSchedule(TrackerSettings.Schedule out, byte[] bytes, int offsetSeconds) {
		// The positive minute offset here undoes the negative shift that encodeSchedule applied.
		int minutes = offsetSeconds / 60;
		// decodeDaySegments returns segments per day
		// Each day array entry is [startMin, durationMin]
		ArrayList<ArrayList<Pair<Integer, Integer>>> segments = decodeDaySegments(offsetSeconds, bytes);

		for(int day = 0; day < segments.size(); day++) {
			for(Pair<Integer, Integer> seg : segments.get(day)) {
				int startMin = seg.first;
				TrackerSettings.Period sp =  new TrackerSettings.Period(
						startMin / 60, startMin % 60, seg.second, null);
				// Shifting can move part or all of a segment to the previous or next weekday, so
				// one segment may yield two periods on different days.
				List<Pair<Integer, TrackerSettings.Period>> splits = splitAcrossDays(day, sp, minutes);

				for(Pair<Integer, TrackerSettings.Period> res : splits) out.addPeriod(res.first, res.second);
			}
		}
	}

	/**
	 * Decodes a 7-day bitmap schedule into quarter-hour {@link TrackerSettings.Period} entries.
	 * Each slot's value is read from its 6-byte entry of the value table (a 4-byte value when
	 * {@code isSteps} is set, else the byte at position 4); slots whose entry is empty take the
	 * given default.
	 */
	public static void loadBitmapSchedule(
			TrackerSettings.Schedule out, byte[] bitmaps, int offsetSeconds,
			byte[] intensityBlob, boolean isSteps, TrackerSettings.Interval defaultIntensity) {
		// Minutes are derived as in loadSchedule, so decoding reverses the shift applied by
		// encodeSchedulePayload.
		int minutes = offsetSeconds / 60;
		// decodeDaySegments returns segments per day
		// Each day array entry is [startMin, durationMin]
		ArrayList<ArrayList<Pair<Integer, Integer>>> segments = decodeDaySegments(offsetSeconds, bitmaps);

		for(int day = 0; day < segments.size(); ++day) {
			ArrayList<TrackerSettings.Period> avgPeriod = new ArrayList<>();
			for(Pair<Integer, Integer> seg : segments.get(day)) {
				// Each segment is expanded into its 15-minute slots. Example: a segment (480, 30)
				// covers slots 32 and 33.
				for(int slot = seg.first / 15, end = (seg.first + seg.second) / 15; slot < end; ++slot) {
					// Table entries are indexed by the day and slot before the timezone shift,
					// matching the pre-shift positions that encodeSchedulePayload writes. Example:
					// day 1, slot 32 gives offset (96+32)*6 = 768.
					int iOffset = (day * 24 * 4 + slot) * 6; // each day: 96 slots × 6 bytes = 576 bytes
					TrackerSettings.Interval interval;
					// Five blank bytes mean that neither the 4-byte value nor the byte at position
					// 4 was set, so the default interval is used.
					if(AddressConverter.isBlank(iOffset, 5, intensityBlob)) {
						interval = defaultIntensity;
					} else {
						int intensity = isSteps ?
							(int)AddressConverter.readUInt32(iOffset, intensityBlob) :
							intensityBlob[iOffset + 4] & 0xFF;
						interval = new TrackerSettings.Interval(intensity);
					}
					// Each slot becomes its own 15-minute period with based value 1. Adjacent
					// slots are not merged, so each one can carry its own interval.
					avgPeriod.add(new TrackerSettings.Period(1, slot * 15, 15, interval, null));
				}
			}

			for(TrackerSettings.Period res : avgPeriod) {
				// The per-slot periods are then shifted and split across days exactly as in
				// loadSchedule.
				List<Pair<Integer, TrackerSettings.Period>> splits = splitAcrossDays(day, res, minutes);

				for(Pair<Integer, TrackerSettings.Period> it : splits) out.addPeriod(it.first, it.second);
			}
		}
	}

	/**
	 * Core bitmap decoder. Returns per-day arrays of [startMinute, durationMinutes] pairs.
	 *   - 7 days, 3 uint32 values per day
	 *   - 32 bits per uint32, each bit = one 15-minute slot
	 *   - Adjacent active slots merge into a single segment
	 *   - Incomplete trailing segment is pushed at end of day
	 */
	public static ArrayList<ArrayList<Pair<Integer, Integer>>> decodeDaySegments(int offset, byte[] bytes) {
		int tzOffset = offset / 60;
		final ArrayList<ArrayList<Pair<Integer, Integer>>> result = new ArrayList<>(7);
		for(int day = 0; day < 7; ++day) {
			final int base = day * 12;
			ArrayList<Pair<Integer, Integer>> segs = new ArrayList<>();
			result.add(segs);
			// pos, count and start are not reset between the three words, so a run of set bits
			// continues across word boundaries within a day.
			int pos = 0, count = 0;
			int start = -1;
			for(int word = 0; word < 3; ++word) {
				long v = AddressConverter.readUInt32(base + word * 4, bytes);
				for(int bit = 0; bit < 32; ++bit) {
					if((v & (1L << bit)) != 0L) {
						// Each word covers 480 minutes (32 slots of 15). Example: bit 2 of word 1
						// gives start 480 + 30 = 510.
						if(start == -1) start = word * 60 * 8 + 15 * bit;
						count += 15;
						++pos;
					} else {
						// A clear bit closes the current run. Example: bits 0-1 of word 1 set and
						// bit 2 clear give the segment (480, 30).
						if(pos != 0 && count != 0) segs.add(new Pair<>(start, count));
						start = -1;
						pos = 0;
						count = 0;
					}
				}
			}
			// A run still open at the end of the day's 96 bits is closed here, so a run never
			// merges into the next day.
			if(pos != 0 && count != 0) segs.add(new Pair<>(start, count));
		}
		return result;
	}

	/**
	 * Builds the 84-byte bitmap for a schedule without a value table. Each non-empty period is
	 * normalized, shifted by the negative offset (plus an hour when DST is set) and split across
	 * days. Example: on day 2 with no offset, a period starting at 1380 for 30 minutes sets bits 4
	 * and 5 of byte 35.
	 */
	public static byte[] encodeSchedule(TrackerSettings.Schedule s) {
		byte[] bytes = new byte[84];
		// The sign is negative so that loadSchedule's positive shift restores the original times.
		int minutes = -((s.startTimeDST ? 3600 + s.tzOffset : s.tzOffset) / 60);

		// 12 bytes per day, one bit per quarter hour
		for(int day = 0; day < 7; ++day) {
			for(int slot = 0; slot < 4; slot++) {
				TrackerSettings.Period p =  s.periods[day][slot];
				// periods holds 4 entries per day, and empty ones set no bits.
				if(p.isEmpty()) continue;
				p.normalize();
				List<Pair<Integer, TrackerSettings.Period>> splits = splitAcrossDays(day, p, minutes);

				for(Pair<Integer, TrackerSettings.Period> res : splits) {
					int idx = res.second.start / 15;
					// Every period sets at least one slot, even when its duration is under 15
					// minutes.
					int end = idx + Math.max(res.second.duration / 15, 1);
					for(; idx < end; idx++) bytes[res.first * 12 + (idx / 8)] |= 1 << (idx % 8);
				}
			}
		}

		return bytes;
	}

	/// arr is the 4036-byte value table; each scheduled slot's value is written into it
	public static byte[] encodeSchedulePayload(byte[] arr, boolean mode, TrackerSettings.Schedule s, int def) {
		// Works like encodeSchedule, but also writes each set slot's value into the value table
		// arr at the slot's post-shift day and index. mode chooses between a 4-byte value and the
		// single byte at position 4 of the entry.
		byte[] bytes = new byte[84];
		int minutes = -((s.startTimeDST ? 3600 + s.tzOffset : s.tzOffset) / 60);

		for(int day = 0; day < 7; ++day) {
			for(int slot = 0; slot < 4; slot++) {
				TrackerSettings.Period p =  s.periods[day][slot];
				if(p.isEmpty()) continue;
				p.normalize();
				List<Pair<Integer, TrackerSettings.Period>> splits = splitAcrossDays(day, p, minutes);

				for(Pair<Integer, TrackerSettings.Period> res : splits) {
					// A period without a positive interval gets def, the same fallback value used
					// to pre-fill the table.
					final int val = res.second.interval.value > 0 ? res.second.interval.value : def;
					int idx = res.second.start / 15;
					int end = idx + Math.max(res.second.duration / 15, 1);

					for(; idx < end; idx++) {
						bytes[(idx / 8) + res.first * 12] |= (byte)(1 << (idx % 8));
						// Each day spans 576 bytes of the table. Example: day 1, slot 32 gives 576
						// + 192 = 768.
						int pos = res.first * (24 * 4 * 6) + idx * 6;
						// The 4-byte write and the byte at position 4 do not overlap, so both
						// schedules can share one table.
						if(mode) AddressConverter.write(val, 4, arr, pos);
						else arr[pos + 4] = (byte)val;
					}
				}
			}
		}

		return bytes;
	}

	/**
	 * Shifts a period by the given minutes and splits it at the day boundary, carrying the
	 * overflow into the next or previous day.
	 */
	public static ArrayList<Pair<Integer, TrackerSettings.Period>> splitAcrossDays(
			int day, TrackerSettings.Period p, int tzMin) {
		// tzMin moves the period within a 0..1440 minute day, and the branches below place any
		// part that falls outside it.
		int startTime = p.start + tzMin;
		int endTime = startTime + p.duration;
		ArrayList<Pair<Integer, TrackerSettings.Period>> res = new ArrayList<>();

		if(startTime < 0) {
			// wraps to previous day
			int prevDay = day > 0 ? day - 1 : 6;
			int beforeMin = startTime + 1440;
			// Example: start 60, duration 90 and tzMin -120 give startTime -60, so 60 minutes go
			// to the previous day at 1380 and 30 minutes stay on this day at 0.
			int prevDur = Math.min(-startTime, p.duration);
			int afterDur = p.duration - prevDur;
			res.add(new Pair<>(prevDay, new TrackerSettings.Period(
					p.based, beforeMin, prevDur, p.interval, null)));
			if(afterDur > 0)
				res.add(new Pair<>(day, new TrackerSettings.Period(
						p.based, 0, afterDur, p.interval, null)));
		} else if(startTime >= 1440) {
			// entirely on next day
			int nextDay = (day + 1) % 7;
			res.add(new Pair<>(nextDay, new TrackerSettings.Period(
					p.based, startTime - 1440, p.duration, p.interval, null)));
		} else if(endTime > 1440) {
			// spans two days
			int overlap = endTime - 1440;
			int nextDay = (day + 1) % 7;
			res.add(new Pair<>(day, new TrackerSettings.Period(
					p.based, startTime, p.duration - overlap, p.interval, null)));
			res.add(new Pair<>(nextDay, new TrackerSettings.Period(
					p.based, 0, overlap, p.interval, null)));
		} else {
			// entirely on this day
			res.add(new Pair<>(day, new TrackerSettings.Period(
					p.based, startTime, p.duration, p.interval, null)));
		}
		return res;
	}

	// ── Default settings ──────────────────────────────────────────────────────

	public static TrackerSettings defaultSettings(GtModel model) {
		// Both parse branches start from this object, so every field not set here keeps
		// TrackerSettings' own initial value.
		final TrackerSettings settings = new TrackerSettings();
		if(model == GtModel.G2S || model == GtModel.G6S) {
			// G2S and G6S get log intervals of 1800, 3600 and 7200, with battery thresholds that
			// satisfy parseSettings' clamps.
			settings.logInterval = 30*60;
			settings.logIntervalM = 3600;
			settings.logIntervalL = 2*3600;
			settings.ledEnabled = true;
			settings.btnEnabled = true;
			settings.gpsEnabled = true;
			settings.smartTracking.enabled = false;
			settings.smartTracking.velocity = 0;
			settings.smartTracking.interval = 2;
			settings.gpsOnCharging = false;
			settings.cyclicLogEnabled = false;
			settings.gSensorEnabled = false;
			settings.dualModeEnabled = false;
			settings.powerSaveEnabled = true;
			settings.posAdvEnabled = true;
			settings.btLongRange = false;
			settings.btAlwaysOn = false;
			settings.btAdvInterval = 5;
			settings.btAdvIntervalM = 5;
			settings.btAdvIntervalL = 5;
			settings.btTxPower = 8;
			settings.btSchedule.enabled = false;
			// -10 to 65 matches the -40 and 260 quarter-degree fallback bounds in buildPayload.
			settings.chargingTemp = new Range<>(-10.0f, 65.0f);
			settings.minBatteryG = 50;
			settings.minBatteryM = 20;
		}
		else {
			// Other models get interval 3 and advertising interval 1, the floor that parsing and
			// building enforce.
			settings.logInterval = 3;
			settings.logIntervalM = 3;
			settings.logIntervalL = 3;
			settings.ledEnabled = true;
			settings.btnEnabled = true;
			settings.gpsEnabled = true;
			settings.smartTracking.enabled = false;
			settings.smartTracking.velocity = 0;
			settings.smartTracking.interval = 2;
			settings.gpsOnCharging = false;
			settings.cyclicLogEnabled = false;
			// Of the single-block models, only GT600B has the G-sensor enabled by default.
			settings.gSensorEnabled = model == GtModel.GT600B;
			settings.dualModeEnabled = false;
			settings.powerSaveEnabled = true;
			settings.posAdvEnabled = true;
			settings.btLongRange = false;
			settings.btAlwaysOn = false;
			settings.btAdvInterval = 1;
			settings.btAdvIntervalM = 1;
			settings.btAdvIntervalL = 1;
			settings.btTxPower = 0;
			settings.btSchedule.enabled = false;
			settings.chargingTemp = new Range<>(-10.0f, 65f);
		}
		return settings;
	}
}

/*
 * Holds one device status entry from a type-13 block. parse decodes the raw bytes, and toRecord
 * converts the entry into a ScanRecord2 with scaled units, attaching a location only when a fix
 * time exists.
 */
package app.quaveren;

import app.pedometer.AddressConverter;
import app.dralania.ScanRecord2;

    public final class DeviceStatus
    {

    public int rssi;

    public int flags;

    public long recvTime;

    public long btAddr;

    public int sensorState;

    public long lastFixTime;

    public int latitude;

    public int longitude;

    public int battery;

    public int coreTemp;

    ////

    //  reads one 30-byte status entry, null if short or all zero
    public static DeviceStatus parse(int off, byte[] src)
    {
        if (src.length - off < 30) return null;
        if (AddressConverter.isBlank(off, 30, src)) return null;

        DeviceStatus o = new DeviceStatus();
        // Byte layout: 0 rssi (signed), 1 flags, 2-5 recvTime, 6-11 address, 12-13 sensorState,
        // 14-17 lastFixTime, 18-21 latitude, 22-25 longitude, 26 battery, 27 not read, 28-29
        // coreTemp.
        o.rssi = src[off++];
        o.flags = src[off++] & 0xff;
        o.recvTime = AddressConverter.readUInt32(off, src);
        // The address joins a 32-bit low part with a 16-bit high part shifted up 32 bits into one
        // long.
        o.btAddr = AddressConverter.readUInt32(off + 4, src) | (long) AddressConverter.readInt16(off + 8, src) << 32;
        off += 4 + 6;
        o.sensorState = AddressConverter.readInt16(off, src); off += 2;
        o.lastFixTime = AddressConverter.readUInt32(off, src); off += 4;
        o.latitude = AddressConverter.readInt32(off, src); off += 4;
        o.longitude = AddressConverter.readInt32(off, src); off += 4;
        o.battery = src[off] & 0xff;
        o.coreTemp = (short) AddressConverter.readInt16(off + 2, src);
        return o;
    }

    public final ScanRecord2 toRecord()
    {
        ScanRecord2 s = new ScanRecord2(btAddr);
        s.flags = flags;
        int rssi = this.rssi;
        // rssi comes from a signed byte, so only -128 and 127 fall outside the kept range, and
        // both become 127.
        s.rssi = rssi < -127 || rssi > 126? 127: rssi;
        s.discTime = recvTime * 1000L;
        s.battery = battery;
        s.sensorIndex = sensorState;
        // The raw temperature counts quarter units, so 100 becomes 25.0. The short cast in parse
        // keeps negative readings negative.
        s.temperature = coreTemp * 0.25F;

        long lastFixTime = this.lastFixTime;
        // A zero lastFixTime leaves locTime and the coordinates unset. Otherwise each coordinate
        // is divided by 10^7, so 251234567 becomes 25.1234567.
        if (lastFixTime != 0L)
        {
            s.locTime = lastFixTime * 1000L;
            s.latitude = latitude / 1E07;
            s.longitude = longitude / 1E07;
        }
        return s;
    }

    @Override
    public final String toString()
    {
        return "DralaNia{rssi=" + rssi + ", flags=" + flags + ", recvTime=" + recvTime + ", btAddr=" + btAddr
                + ", lastFixTime=" + lastFixTime
                + ", latitude=" + latitude + ", longitude=" + longitude
                + ", battery=" + battery + ", coreTemp=" + coreTemp + "}";
    }

}

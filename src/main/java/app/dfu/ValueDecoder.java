/*
 * Turns raw characteristic bytes into one of three values, chosen by kind: an unlock Boolean, a
 * DeviceStatus or a DeviceInfo. Each variant first checks a minimum length. It then reads fixed
 * offsets through AddressConverter and maps state codes 0..7 through enum table 8. A short payload
 * yields false for kind 0 and null for the others.
 */
package app.dfu;

import util.EnumTables;

import app.dralania.DeviceInfo;
import app.dralania.DeviceStatus;
import app.pedometer.AddressConverter;

public final class ValueDecoder implements GtAccess.Decoder {

    public final int kind;

    public ValueDecoder(int kind){
        this.kind = kind;
    }

    @Override
    public Object decode(byte[] data) {
        switch(kind){
            case 0: return decodeAuthState(data);
            case 1: return decodeAuthStateEx(data);
            default: return decodeCutInState(data);
        }
    }

    private Boolean decodeAuthState(byte[] payload){
        if(payload.length < 4)
            return Boolean.FALSE;

        // Unlocked means the first 32-bit word is zero; 0, 1, 2 or 3 bytes give false.
        return AddressConverter.readUInt32(0, payload) == 0;
    }

    private DeviceStatus decodeAuthStateEx(byte[] payload){
        if(payload.length < 18)
            return null;

        DeviceStatus status = new DeviceStatus();
        status.isUnlocked = AddressConverter.readUInt32(0, payload) == 0;
        AddressConverter.readUInt32(4, payload);
        // The same constant is added here and in decodeCutInState before the value becomes a MAC
        // string or the DeviceInfo argument.
        status.centralTarget = AddressConverter.formatMacAddress(AddressConverter.readUInt32(8, payload) + 103079215104L);
        status.dlRecordCount = (int) AddressConverter.readUInt32(12, payload);
        int code = AddressConverter.readInt16(16, payload);
        // Codes 0..7 index the table; any other code becomes 0.
        status.centralState = code >= 0 && code <= 7? EnumTables.table(8)[code]: 0;
        return status;
    }

    private DeviceInfo decodeCutInState(byte[] payload){
        // Payloads under 14 bytes give null, which ReadResultCallback2 forwards as it is.
        if(payload.length < 14)
            return null;

        long time = AddressConverter.readUInt32(0, payload);
        long serial = AddressConverter.readUInt32(4, payload);
        int prog = AddressConverter.readInt16(8, payload);
        int erase = AddressConverter.readInt16(10, payload);
        int code = payload[12] & 0xFF;
        int phyCode = payload[13] & 0xFF;
        DeviceInfo status = new DeviceInfo(time + 103079215104L);
        status.serialNo = serial;
        status.totalCount = prog;
        status.progCount = erase;
        status.state = code >= 0 && code <= 7? EnumTables.table(8)[code]: 0;
        // Only phy byte 1 means coded PHY; any other value gives false.
        status.isCodedPhy = phyCode == 1;
        return status;
    }
}

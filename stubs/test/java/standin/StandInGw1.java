/*
 * Stand-in for a GW1 gateway (a host these machines lack): advertises as "GW1" with its log
 * memory in service data 0x09F8, offers the GW1 service 00002aff-0077-... with characteristic
 * 0x2AFF and the Battery service, and answers the app's commands from its 8 MiB flash image (see
 * StandInDevice); command 34 reads the 30-byte scan entry whose index is the option, from
 * scanEntries. The register 0xFFFFF8 holds the 16-byte bitmap of the entries pending (bit i =
 * entry i, least significant bit first): addScanEntry sets the bit, a read by command 34 clears it.
 * Command 22 with option bit 0x10 (restore defaults) erases the settings header and target tables.
 *
 *   StandInGw1 g = StandInGw1.install(context, "00:18:8C:77:00:02");
 *   g.memory.write(0, header); g.addScanEntry(0, entry); g.logBlocks = 12;
 */
package standin;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class StandInGw1 extends StandInDevice {
    /** The service the app's GW1 profile discovers (ble.BleUuids.SERVICE_UUID_G). */
    public static final UUID SERVICE_UUID = UUID.fromString("00002aff-0077-1000-8000-00805f9b34fb");

    public static final int PENDING_BITMAP = 0xFFFFF8;
    /** The state of the download from a tracker that command 182 asked for (app.dfu.ValueDecoder 2). */
    public static final int CUT_IN_STATE = 0xFFFFFD;

    /** Blocks of its log memory in use, advertised in 0x09F8. */
    public int logBlocks;
    public final Map<Integer, byte[]> scanEntries = new HashMap<>();

    private StandInGw1(Context context, String address) {
        super(context, "GW1", address, SERVICE_UUID, 8 * 1024 * 1024);
    }

    public static StandInGw1 install(Context context, String address) {
        return new StandInGw1(context, address);
    }

    /** A new scan entry at index (0..127), pending until the app reads it. */
    public void addScanEntry(int index, byte[] entry) {
        scanEntries.put(index, entry);
        setPending(index, true);
    }

    private void setPending(int index, boolean pending) {
        byte[] bitmap = Arrays.copyOf(memory.register(PENDING_BITMAP), 16);
        bitmap[index / 8] = (byte) (pending ? bitmap[index / 8] | 1 << index % 8 : bitmap[index / 8] & ~(1 << index % 8));
        memory.setRegister(PENDING_BITMAP, bitmap);
    }

    @Override
    protected byte[] storageData() {
        byte[] data = new byte[7];
        put(data, 0, logBlocks, 4);
        return data;
    }

    @Override
    protected boolean onCommand(int cmd, int option, byte[] payload) {
        if (cmd == 34) {
            readAddress = option;
            byte[] entry = scanEntries.get(option);
            readStream = entry != null ? entry : new byte[30];
            readStreamPos = 0;
            if (option < 128) {
                setPending(option, false);
            }
            return true;
        }
        if (cmd == 182) {
            // "download this tracker now" (address low 32 bits, serial): the stand-in has no
            // tracker to fetch from, so its cut-in state reports the download done at once
            // (code 5, 1 of 1 blocks); the blocks are whatever its log holds
            byte[] state = new byte[14];
            System.arraycopy(payload, 0, state, 0, 8);
            put(state, 8, 1, 2);
            put(state, 10, 1, 2);
            state[12] = 5;
            memory.setRegister(CUT_IN_STATE, state);
            return true;
        }
        if (cmd == 22 && (option & 0x10) != 0) {
            // the factory defaults: a blank settings header and target tables read as defaults
            memory.erase(0);
            memory.erase(4096);
            memory.erase(8192);
            return true;
        }
        return super.onCommand(cmd, option, payload);
    }
}

/*
 * Turns raw track segments into typed block objects. parseBlocks walks the segment data in
 * 128-byte steps and reads each block's 8-byte header. It builds a DeviceRecord for type 14 and a
 * ScanBlock for type 13, and skips all other types. For device records it keeps per-address
 * DeviceState in DeviceRecord.cache, loads the stored sync position and count from the database
 * the first time an address is seen, and threads them through TrackParser.parseTrack so each block
 * continues where the previous one stopped.
 */
package app.quaveren;

import app.pedometer.AddressConverter;
import app.database.RouteDatabase;
import app.database.Waypoint;
import app.dfu.RecordHeader;
import app.dfu.TrackParser;
import ble.DeviceProfiles;
import tracklog.TrackSegment;

import android.database.sqlite.SQLiteDatabase;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class LogParser
{

    /**
     * Splits the segment data into 128-byte blocks and parses the known block types.
     */
    public static ArrayList parseBlocks(SQLiteDatabase db, TrackSegment segment, ArrayList blocks)
    {
        // The caller's list is cleared and reused, so anything it held from an earlier call is
        // gone. Callers must consume the result before calling again.
        if (blocks == null) blocks = new ArrayList();
        else blocks.clear();

        // An empty segment returns the empty list and leaves segment.blockType untouched.
        if (segment.isEmpty()) return blocks;

        final byte[] src = segment.data;
        // iBlock starts at the segment's index and rises by one per 128-byte step, giving each
        // header an absolute block number.
        int iBlock = segment.index;

        // A trailing partial block is ignored. For example, 300 bytes give blocks at 0 and 128,
        // and the last 44 bytes are dropped.
        for (int pos = 0; src.length - pos >= 128; ++iBlock, pos += 128)
        {
            //  8-byte block header: type and stamp
            RecordHeader.HeaderFields key;
            if (src.length - pos < 8)
            {
                key = null;
            }
            else
            {
                int type = AddressConverter.readInt16(pos, src);
                // The stamp puts the 16-bit value at offset 2 into the high 32 bits and the
                // unsigned 32-bit value at offset 4 into the low bits.
                long stamp = (long) AddressConverter.readInt16(pos + 2, src) << 32 | AddressConverter.readUInt32(pos + 4, src);
                key = new RecordHeader.HeaderFields(iBlock, type, stamp);
            }
            if (key == null) continue;

            ////
            RecordHeader block;

            switch (key.type)
            {
                case 14:          //  scan log of one device
                    {
                        block = null;
                        if (src.length - pos >= 128)
                        {
                            DeviceRecord record = new DeviceRecord(key);
                            //  the upper address bytes are fixed
                            long addr = AddressConverter.readUInt32(pos + 4, src) + 103079215104L;
                            HashMap cache = DeviceRecord.cache;
                            DeviceState state = (DeviceState) cache.get(addr);
                            // A new address gets its model from the profile matching the formatted
                            // MAC. When no profile is found, fromMaDeviceType receives null.
                            if (state == null)
                            {
                                String mac = AddressConverter.formatMacAddress(addr);
                                DeviceProfiles.DeviceProfile profile = DeviceProfiles.findProfile(null, mac);
                                GtModel model = GtModel.fromMaDeviceType(profile != null ? profile.model : null);
                                state = new DeviceState(model);
                                cache.put(addr, state);
                            }
                            // The stored position is loaded only once per address. The device
                            // cache is filled from the database if it has not been loaded yet, and
                            // a device with no entry starts at position 0 and count 0.
                            if (state.syncPos == -1L)
                            {
                                androidx.collection.ArrayMap deviceCache = RouteDatabase.deviceByRowIdCache;
                                app.database.DeviceRecord entry;
                                // loadDeviceItems takes the row map's lock before the cache's, so
                                // it runs before the cache is locked here.
                                if (!RouteDatabase.devicesLoaded)
                                {
                                    RouteDatabase.loadDeviceItems(db);
                                }
                                synchronized (deviceCache)
                                {
                                    entry = (app.database.DeviceRecord) deviceCache.getOrDefault(addr, null);
                                }
                                if (entry != null)
                                {
                                    long rowId = entry.rowId;
                                    state.syncPos = RouteDatabase.getMaxSessionId(db, rowId);
                                    state.syncCount = RouteDatabase.getDownloadPendingFlag(db, rowId);
                                }
                                else
                                {
                                    state.syncPos = 0L;
                                    state.syncCount = 0;
                                }
                            }
                            // One-element arrays let parseTrack hand back the advanced position
                            // and count. Writing them back into the cached state makes the next
                            // block for this address start from there.
                            long[] syncPos = {state.syncPos};
                            int[] syncCount = {state.syncCount};
                            record.btAddress = addr;
                            GtModel model = state.model;
                            ArrayList items = record.items;
                            TrackParser.parseRecords(model, items, src, pos + 8, null, null, syncPos, syncCount);
                            // Every waypoint from this block gets the 0x1000000 bit ORed into its
                            // existing flags.
                            for (Object item : items)
                            {
                                ((Waypoint) item).flags |= 0x1000000;
                            }
                            state.syncPos = syncPos[0];
                            state.syncCount = syncCount[0];
                            block = record;
                        }
                    }
                    break;
                case 13:          //  list of device status entries
                    {
                        int start = pos + 8;
                        // At most 120 bytes after the header are read, in 30-byte steps, so
                        // offsets start, +30, +60 and +90 give up to four entries. Short or
                        // all-zero entries are skipped by parse.
                        int end = Math.min(src.length - start, 120) + start;

                        ScanBlock deviceBlock = new ScanBlock(key);
                        block = deviceBlock;

                        for (int off = start; off < end; off += 30)
                        {
                            DeviceStatus o = DeviceStatus.parse(off, src);
                            if (o != null) deviceBlock.items.add(o.toRecord());
                        }
                    }
                    break;
                default:
                    block = null;
                    break;
            }

            if (block != null) blocks.add(block);
        }

        // blockType is updated only when exactly one block was parsed. With none or several it
        // keeps its earlier value, which UploadTask tests when choosing its checkpoint segment.
        if (blocks.size() == 1)
        {
            RecordHeader block = (RecordHeader) blocks.get(0);
            segment.blockType = block.header.type;
        }
        return blocks;
    }

}

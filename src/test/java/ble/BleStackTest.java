package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import app.ble.TaskState;
import app.ble.profile.BleClientProfile;
import app.ble.profile.GattServiceProfile;
import app.dfu.AdvStore;
import app.pedometer.AddressConverter;
import app.state.BleFacade;
import app.state.BleManagerHolder;
import app.util.callback.HandlerQueue;
import callback.ProfileListener;
import protocol.CommandEncoder;
import sdk.App;
import standin.StandInDevice;
import standin.StandInGw1;
import standin.StandInTracker;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleStackTest {
    final HashMap<String, ScanResult2> found = new HashMap<>();
    int readyStatus = -1;
    int batteryLevel = -1;

    final BleManager.StateListener scanListener = new BleManager.StateListener() {
        @Override
        public void onScanResult(ScanResultEvent event) {
            if (event.type == 2) {
                found.put(event.result.device.getAddress(), event.result);
            }
        }
    };

    final ProfileListener profileListener = new ProfileListener() {
        @Override
        public void onProfileReady(BleClientProfile profile, Object role, int status) {
            readyStatus = status;
        }

        @Override
        public void onBatteryUpdated(BleClientProfile profile, int level) {
            batteryLevel = level;
        }
    };

    /** What IGotUService does when it stops: the next test starts the BLE stack afresh. */
    @After
    public void tearDown() {
        BleManagerHolder.manager.destroy();
    }

    /** Scan, connect and read through ble.BleManager / ble.DeviceManager, set up as IGotUService does. */
    @Test
    public void scansConnectsAndReadsBattery() {
        Context context = RuntimeEnvironment.getApplication();
        StandInTracker tracker = StandInTracker.install(context, "GT600B", "00:18:8C:72:00:01");
        tracker.battery = 77;
        tracker.usedBlocks = 300;
        StandInGw1 gw1 = StandInGw1.install(context, "00:18:8C:77:00:02");
        gw1.battery = 55;
        gw1.usedBlocks = 40;

        ScanConfig scanConfig = new ScanConfig();
        App.scanConfig = scanConfig;
        scanConfig.scanMode = 2;
        scanConfig.reportOnly = false;
        scanConfig.filterDuplicates = true;
        scanConfig.active = false;
        App.initialized = true;
        BleManager manager = BleManagerHolder.manager;
        if (manager.refCount++ == 0) {
            manager.init();
        }
        manager.eventBus.callbacks.add(new HandlerQueue.HandlerTask(manager.eventBus, scanListener));
        BleClientProfile profile = new BleClientProfile(1, "GTR") {
            @Override
            public GattServiceProfile[] createServices() {
                return new GattServiceProfile[] {new GattServiceProfile(BleUuids.SERVICE_UUID_F) {}};
            }
        };
        profile.listeners.add(new WeakReference<>(profileListener));
        StandInDevice.runFor(Duration.ofMillis(100));

        assertTrue(manager.startScan(PowerMode.MEDIUM_POWER, 120_000, null, null));
        StandInDevice.runFor(Duration.ofMillis(1500));
        ScanResult2 seen = found.get(tracker.address);
        byte[] status = seen.record.getServiceData(AdvStore.advServiceUuid);
        assertEquals(DeviceModel.GT600B, seen.device.type);
        assertEquals(77, status[0]);
        assertEquals(300, AddressConverter.readInt16(6, status));
        status = found.get(gw1.address).record.getServiceData(AdvStore.advServiceUuid);
        assertEquals(DeviceModel.GW1, found.get(gw1.address).device.type);
        assertEquals(55, status[0]);
        assertEquals(40, AddressConverter.readInt16(6, status));

        // IGotUService.connectDevice: stop the scan, then connect at once (the connect waits for
        // the scan to end)
        manager.stopScan();
        BleDevice device = new BleDevice(null, tracker.address, DeviceModel.GT600B);
        BleFacade.manager.connectedDevices.add(profile);
        assertTrue(BleFacade.manager.connect(device, PairingMode.AUTO, 30_000));
        profile.session = device;
        StandInDevice.runFor(Duration.ofMillis(3000));
        assertTrue(device.isConnected());
        assertEquals(0, readyStatus);
        assertTrue(profile.primaryService.isDiscovered());

        // A command on 0x2AFF (read address 0xFFFFFF), then a read: the register's value, after the
        // echo of the address byte.
        tracker.memory.setRegister(0xFFFFFF, 12);
        GattServiceProfile service = profile.primaryService;
        BluetoothGattCharacteristic command = service.findCharacteristic(BleUuids.fromShort32(0x2AFF));
        assertTrue(service.writeCharacteristic(command, CommandEncoder.encode(0, 0xFFFFFF, null), true, 0, null, null));
        byte[][] reply = new byte[1][];
        service.readCharacteristic(command, null, false, task -> {
            if (task.state == TaskState.SUCCEEDED) {
                reply[0] = task.characteristic.getValue().clone();
            }
        });
        StandInDevice.runFor(Duration.ofMillis(500));
        assertEquals(0xFF, reply[0][0] & 0xFF);
        assertEquals(12, AddressConverter.readInt32(1, reply[0]));

        // A read the device leaves unanswered times out, is tried again (3 attempts of 4 s), and
        // the queue goes on with the next one.
        tracker.batteryLevel.setValue((byte[]) null);
        profile.readBatteryLevel();
        StandInDevice.runFor(Duration.ofSeconds(14));
        assertEquals(-1, batteryLevel);
        tracker.batteryLevel.setValue(new byte[] {77});
        profile.readBatteryLevel();
        StandInDevice.runFor(Duration.ofMillis(500));
        assertEquals(77, batteryLevel);
    }
}

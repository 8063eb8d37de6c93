/*
 * Base of the stand-in devices (a tracker, a GW1: hosts these machines lack) over Robolectric's
 * Bluetooth shadows. Once installed, the device advertises its name and its service data (0x09F6
 * battery, address, temperature and used blocks; 0x09F7 position; 0x09F8 log memory) to every
 * running scan whose filters accept it, once a second of the looper clock; accepts a GATT
 * connection; offers the command service with characteristic 0x2AFF and the Battery service
 * 0x180F/0x2A19; and answers the commands written to 0x2AFF from its FlashImage:
 *   frame [cmd][option, 24 bits LE][payload] (the app's protocol.CommandEncoder);
 *   0 / 33 set the read address (option / u32 payload), each read of 0x2AFF then returns
 *   [address & 0xFF] + 19 bytes: in flash the address moves on by 19, a register is read whole;
 *   1 programs the payload at option, 2 erases the 4 KiB block at option, 3 (link priority),
 *   21 (set time), 22 (aux: restart, defaults, erase...) and 180 (unlock) are acknowledged and kept
 *   in frames for the caller to look at. Subclasses answer their own commands (onCommand).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ble.profile.BleClientProfile;
import app.state.BleFacade;
import app.state.BleManagerHolder;
import ble.BleDevice;
import ble.BleManager;
import ble.DeviceModel;
import ble.PairingMode;
import ble.ScanConfig;
import sdk.App;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class StandInDevice {
    public static final UUID COMMAND_UUID = uuid16(0x2AFF);
    public static final UUID BATTERY_SERVICE_UUID = uuid16(0x180F);
    public static final UUID BATTERY_LEVEL_UUID = uuid16(0x2A19);
    public static final UUID CLIENT_CONFIG_UUID = uuid16(0x2902);
    public static final int ADVERT_INTERVAL_MS = 1000;

    public final String name;
    public final String address;
    public final BluetoothDevice device;
    public final FlashImage memory;
    public final UUID serviceUuid;
    /** What the adverts carry; change them at any time. */
    public int battery = 100;
    public int usedBlocks;
    public float temperature = 25f;
    public int rssi = -60;
    /** False: a connect reaches the device but it never answers (no connection, no services). */
    public boolean answering = true;
    /** Position advertised in 0x09F7 (UTC seconds, degrees) once set with setPosition. */
    public long positionTime;
    public double latitude;
    public double longitude;
    /** Looper time the device takes to answer a write or read of 0x2AFF (0: at once), as a link would. */
    public long replyDelayMs;
    /** Every command frame written to 0x2AFF, in order. */
    public final List<byte[]> frames = new ArrayList<>();

    public final BluetoothGattService commandService;
    public final BluetoothGattService batteryService;
    public final BluetoothGattCharacteristic batteryLevel;
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;
    public boolean batteryNotifying;
    /** Where the next read of 0x2AFF starts; a subclass may serve a reply of its own instead. */
    public int readAddress;
    public byte[] readStream;
    public int readStreamPos;

    private static final List<StandInDevice> advertising = new ArrayList<>();
    private static Context owner;
    private static Handler radio;

    protected StandInDevice(Context context, String name, String address, UUID serviceUuid, int flashSize) {
        this.name = name;
        this.address = address;
        this.serviceUuid = serviceUuid;
        this.memory = new FlashImage(flashSize);
        enableBluetooth(context);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        commandService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        commandService.addCharacteristic(new CommandCharacteristic());
        batteryService = new BluetoothGattService(BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryLevel = new BluetoothGattCharacteristic(BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        batteryLevel.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        batteryService.addCharacteristic(batteryLevel);

        synchronized (advertising) {
            if (owner != context.getApplicationContext()) {
                owner = context.getApplicationContext();
                advertising.clear();
                radio = new Handler(Looper.getMainLooper());
                radio.postDelayed(StandInDevice::advertise, ADVERT_INTERVAL_MS);
            }
            advertising.add(this);
        }
    }

    /** Bluetooth on, with the permissions the app asks for before it scans and connects. */
    public static void enableBluetooth(Context context) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    /**
     * Lets the looper clock run for the given time in small steps, running what falls due on the
     * main looper and on every other looper (the app's BLE worker thread among them).
     */
    public static void runFor(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 50) {
            for (int i = 0; i < 3; i++) {
                ShadowLooper.idleMainLooper();
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
            }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The host's part around a test: starts the app's BLE manager as IGotUService does, connects the
     * profile to this device as its connectDevice does, and lets 3 s pass.
     */
    public BleDevice connectProfile(BleClientProfile profile, DeviceModel model) {
        App.scanConfig = new ScanConfig();
        App.scanConfig.scanMode = 2;
        App.initialized = true;
        BleManager manager = BleManagerHolder.manager;
        if (manager.refCount++ == 0) {
            manager.init();
        }
        BleDevice target = new BleDevice(null, address, model);
        BleFacade.manager.connectedDevices.add(profile);
        BleFacade.manager.connect(target, PairingMode.AUTO, 30_000);
        profile.session = target;
        runFor(Duration.ofSeconds(3));
        return target;
    }

    private static void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        List<StandInDevice> devices;
        synchronized (advertising) {
            devices = new ArrayList<>(advertising);
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null) {
                continue;
            }
            for (StandInDevice device : devices) {
                ScanResult result = device.scanResult();
                List<ScanFilter> filters = scan.scanFilters();
                boolean accepted = filters == null || filters.isEmpty();
                for (int i = 0; !accepted && i < filters.size(); i++) {
                    accepted = filters.get(i).matches(result);
                }
                if (accepted) {
                    callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        radio.postDelayed(StandInDevice::advertise, ADVERT_INTERVAL_MS);
    }

    public ScanResult scanResult() {
        return new ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** The advertising data: flags, name, the 128-bit command service UUID and the service data. */
    public byte[] advert() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, 0x01, new byte[] {0x06});
        field(out, 0x09, name.getBytes());
        byte[] service = new byte[16];
        put(service, 0, serviceUuid.getLeastSignificantBits(), 8);
        put(service, 8, serviceUuid.getMostSignificantBits(), 8);
        field(out, 0x07, service);
        int addressLow = (int) Long.parseLong(address.replace(":", ""), 16);
        short temp = (short) Math.round(temperature * 4);
        serviceData(out, 0x09F6, new byte[] {(byte) battery, (byte) addressLow, (byte) (addressLow >> 8),
                (byte) (addressLow >> 16), (byte) temp, (byte) (temp >> 8), (byte) usedBlocks, (byte) (usedBlocks >> 8)});
        if (positionTime != 0) {
            byte[] position = new byte[12];
            put(position, 0, positionTime, 4);
            put(position, 4, Math.round(latitude * 1e7), 4);
            put(position, 8, Math.round(longitude * 1e7), 4);
            serviceData(out, 0x09F7, position);
        }
        byte[] storage = storageData();
        if (storage != null) {
            serviceData(out, 0x09F8, storage);
        }
        return out.toByteArray();
    }

    /** Service data 0x09F8, if the device advertises it. */
    protected byte[] storageData() {
        return null;
    }

    public void setPosition(long utcSeconds, double latitude, double longitude) {
        this.positionTime = utcSeconds;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** A new battery level, notified at once when the app has switched notifications on. */
    public void setBattery(int level) {
        battery = level;
        batteryLevel.setValue(new byte[] {(byte) level});
        if (batteryNotifying && app != null) {
            app.onCharacteristicChanged(gatt, batteryLevel);
        }
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        if (!answering) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        batteryLevel.setValue(new byte[] {(byte) battery});
        batteryNotifying = false;
        shadow.addDiscoverableService(commandService);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(batteryLevel);
        onConnect(shadow);
        shadow.notifyConnection(address);
    }

    /** Called as the app connects, before the connection is reported: a subclass readies more of its GATT. */
    protected void onConnect(ShadowBluetoothGatt shadow) {
    }

    private void reply(Runnable answer) {
        if (replyDelayMs > 0) {
            radio.postDelayed(answer, replyDelayMs);
        } else {
            answer.run();
        }
    }

    /** Handles one command frame; false if the command is unknown to this device. */
    protected boolean onCommand(int cmd, int option, byte[] payload) {
        switch (cmd) {
            case 0:
                readAddress = option;
                readStream = null;
                return true;
            case 33:
                readAddress = getInt(payload, 0);
                readStream = null;
                return true;
            case 1:
                memory.write(option, payload);
                return true;
            case 2:
                memory.erase(option);
                return true;
            case 3:
            case 21:
            case 22:
            case 180:
                return true;
            default:
                return false;
        }
    }

    /** The value the next read of 0x2AFF returns: an echo of the address byte and 19 data bytes. */
    protected byte[] nextReply() {
        byte[] reply = new byte[20];
        reply[0] = (byte) readAddress;
        if (readStream != null) {
            System.arraycopy(readStream, readStreamPos, reply, 1, Math.min(19, Math.max(0, readStream.length - readStreamPos)));
            readStreamPos += 19;
        } else if (memory.isFlash(readAddress)) {
            System.arraycopy(memory.read(readAddress, 19), 0, reply, 1, 19);
            readAddress += 19;
        } else {
            byte[] register = memory.register(readAddress);
            System.arraycopy(register, 0, reply, 1, Math.min(19, register.length));
        }
        return reply;
    }

    /** The command frame last written with the given command byte, or null. */
    public byte[] lastFrame(int cmd) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            if ((frames.get(i)[0] & 0xFF) == cmd) {
                return frames.get(i);
            }
        }
        return null;
    }

    /**
     * 0x2AFF. The shadow of BluetoothGatt serves a read with the value the characteristic holds,
     * and asks for getProperties() right before (on a write, after the app's setValue): that is
     * where the next reply is put in place.
     */
    private final class CommandCharacteristic extends BluetoothGattCharacteristic {
        boolean written;

        CommandCharacteristic() {
            super(COMMAND_UUID, PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            written = true;
            return super.setValue(value);
        }

        @Override
        public int getProperties() {
            if (!written) {
                super.setValue(nextReply());
            }
            return super.getProperties();
        }
    }

    /** The app's GATT callback as the device calls it: command writes and CCCD writes are handled first. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            reply(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            reply(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c instanceof CommandCharacteristic) {
                byte[] frame = c.getValue();
                ((CommandCharacteristic) c).written = false;
                frames.add(frame);
                int option = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF) << 16;
                byte[] payload = java.util.Arrays.copyOfRange(frame, 4, frame.length);
                if (!onCommand(frame[0] & 0xFF, option, payload)) {
                    status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                }
            }
            int written = status;
            reply(() -> app.onCharacteristicWrite(g, c, written));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == batteryLevel) {
                byte[] value = d.getValue();
                batteryNotifying = value != null && value.length > 0 && value[0] != 0;
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }
    }

    public static UUID uuid16(int value) {
        return new UUID(0x0000000000001000L | ((long) value << 32), 0x800000805F9B34FBL);
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    private static void serviceData(ByteArrayOutputStream out, int uuid, byte[] data) {
        byte[] field = new byte[data.length + 2];
        field[0] = (byte) uuid;
        field[1] = (byte) (uuid >> 8);
        System.arraycopy(data, 0, field, 2, data.length);
        field(out, 0x16, field);
    }

    public static int getInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /** Writes the low `size` bytes of value at offset, little-endian. */
    public static void put(byte[] data, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}

/*
 * Implements the pedometer role of the running speed and cadence service. open configures the
 * sensor once its characteristics are found: it enables measurement notifications, reads the
 * feature and sensor-location values, and enables control-point indications. Measurement
 * notifications become RscMeasure events forwarded through the service. Control-point responses
 * are parsed against the session's device model and posted to the profile as message 203, which
 * RscProfile handles.
 */
package app.rsc;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.ble.profile.ControlPoint;
import app.ble.profile.GattServiceProfile;
import app.pedometer.QbRole;

import ble.BleUuids;
import ble.DeviceModel;

import sensor.RscReadCallback;
import sensor.ConnectionCallback;

import sdk.App;

public class RscPedometer extends RscRole {
    public static final UUID measurementUuid;
    public static final UUID featureUuid;
    public static final UUID sensorLocationUuid;
    /**
     * Wired to a ConnectionCallback that points back at this role, so a response can reach this
     * role's profile.
     */
    public final ControlPoint scControl;
    public final boolean autoNotify;
    public boolean needScIndication;
    public boolean needFeatureRead;
    public boolean needSensorRead;
    public boolean notificationEnabled;
    public RscMeasure lastMeasure;
    /**
     * -1 until the feature characteristic has been read; open uses it to choose which read to
     * issue.
     */
    public int featureValue = -1;

    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
        UUID uuid = ch.getUuid();
        if (measurementUuid.equals(uuid)) {
            this.onMeasure(ch, System.currentTimeMillis());
        } else {
            UUID controlPointUuid = ControlPoint.controlPointUuid;
            if (controlPointUuid.equals(uuid)) {
                ControlPoint control = this.scControl;
                BluetoothGattCharacteristic characteristic = ch;
                if (controlPointUuid.equals(characteristic.getUuid())) {
                    byte[] value = characteristic.getValue();
                    DeviceModel model = control.profile.profile.session.type;
                    String TAG = "BleScControlPoint";
                    ControlPoint.Response resp;
                    try {
                        resp = ControlPoint.Response.parse(value, model);
                    } catch (Exception e) {
                        App.logger.exception(TAG, "parse SC response failure!", e);
                        resp = null;
                    }

                    if (resp != null) {
                        ControlPoint.Listener listener = control.listener;
                        if (listener != null) {
                            ConnectionCallback callback = (ConnectionCallback) listener;
                            App.logger.debug("RscPedometer", "[RSC:PED] SC/onRespond, resp=%s", new Object[]{resp});
                            int opCode = resp.requestCode;
                            RscRole role = callback.device;
                            role.service.profile.sendMessage(resp, 203, opCode, 0);
                        }
                    }
                }
            }
        }

    }

    public RscPedometer(QbRole.RoleType typeId, RscClientService service) {
        // RscClientService passes null, giving the id "PEDOMETER"; every configuration step in
        // open starts enabled.
        super(typeId == null ? "PEDOMETER" : typeId, service);
        ConnectionCallback callback = new ConnectionCallback(this);
        scControl = new ControlPoint(service, callback);
        autoNotify = true;
        needScIndication = true;
        needFeatureRead = true;
        needSensorRead = true;
    }

    @Override
    public void close() {
        // Does nothing unless opened; otherwise drops the last measure, clears opened and reports
        // status 1012 with this role's id, so repeated calls report once.
        App.logger.info("RscPedometer", "[RSC:PED] close, mIsOpened=%b", new Object[]{opened});
        if (!opened) {
            return;
        }
        lastMeasure = null;
        opened = false;
        service.notifyStatus(1012, roleId);
    }

    @Override
    public void open() {
        // Returns without marking opened when characteristics are missing, so a later open can
        // finish. With auto-configuration off it marks opened but writes nothing to the sensor.
        App.logger.info("RscPedometer", "[RSC:PED] open, mIsOpened=%b", new Object[]{opened});
        if (opened) {
            return;
        }
        if (!isDiscovered()) {
            App.logger.notice("[RSC:PED] open, but characteristics not fully discovery", "RscPedometer");
            return;
        }

        GattServiceProfile profile = service;
        if (!profile.autoConfigEnabled) {
            App.logger.notice("[RSC:PED] open, but autoConfigEnabled=false", "RscPedometer");
            opened = true;
            return;
        } else {
            if (autoNotify) {
                setNotificationEnabled(true);
            }

            RscReadCallback cb;
            // The feature read is issued only while featureValue is -1, the sensor-location read
            // only once it is known, so a single call issues at most one of them.
            if ((needFeatureRead || needSensorRead) && featureValue == -1) {
                cb = new RscReadCallback(this, 0);
                BluetoothGattCharacteristic chr = profile.findCharacteristic(featureUuid);
                profile.readCharacteristic(chr, null, false, cb);
            }

            if (needSensorRead && featureValue != -1) {
                cb = new RscReadCallback(this, 1);
                BluetoothGattCharacteristic chr2 = profile.findCharacteristic(sensorLocationUuid);
                profile.readCharacteristic(chr2, null, false, cb);
            }

            if (needScIndication) {
                UUID uuid3 = ControlPoint.controlPointUuid;
                GattServiceProfile svc = scControl.profile;
                boolean found = svc != null && svc.findCharacteristic(uuid3) != null;

                // A missing control point is logged and skipped; the role still becomes opened.
                if (!found) {
                    App.logger.notice("setIndicationEnabled fail! SC Control Point not found!", "BleScControlPoint");
                } else {
                    svc.setNotification(svc.findCharacteristic(uuid3), 2, null, null);
                }
            }

            opened = true;
        }
    }

    public RscMeasure parseMeasure(@NonNull byte[] data, long ts, RscMeasure lastMeasure) {
        // Returns null after logging when the bytes do not parse; only successful measures are
        // forwarded under the measurement UUID.
        RscMeasure measure;
        String TAG = "RscMeasure";
        try {
            measure = new RscMeasure();
            measure.parse(data);
        } catch (Exception e) {
            App.logger.exception(TAG, "parse RSC Measurement failure!", e);
            measure = null;
        }

        if (measure != null) {
            service.forwardEvent(measurementUuid, measure);
        }

        return measure;
    }

    public void setNotificationEnabled(boolean notify) {
        GattServiceProfile profile = service;
        // notificationEnabled is set only when the profile accepts the request; a failure leaves
        // it as it was.
        boolean result = profile.setNotification(profile.findCharacteristic(measurementUuid), 1, null, null);
        if (result) {
            notificationEnabled = true;
        }

        App.logger.info("RscPedometer", "[RSC:PED] setNotificationEnabled(%b), result=%b", new Object[]{Boolean.TRUE, result});
    }

    @Override
    public boolean isDiscovered() {
        // Requires only the measurement and feature characteristics; sensor location and the
        // control point are not checked here.
        GattServiceProfile profile = service;
        return profile != null && profile.findCharacteristic(measurementUuid) != null && profile.findCharacteristic(featureUuid) != null;
    }

    public void onMeasure(BluetoothGattCharacteristic ch, long ts) {
        // lastMeasure is replaced only when the parsed measure reports itself reliable; otherwise
        // the previous one stays.
        RscMeasure last = this.lastMeasure;
        RscMeasure measure = this.parseMeasure(ch.getValue(), ts, last);

        if (measure == null) {
            return;
        }
        if (measure.isReliable()) {
            this.lastMeasure = measure;
        }
    }

    static {
        measurementUuid = BleUuids.fromShort32(10835);
        featureUuid = BleUuids.fromShort32(10836);
        sensorLocationUuid = BleUuids.fromShort32(10845);
    }
}

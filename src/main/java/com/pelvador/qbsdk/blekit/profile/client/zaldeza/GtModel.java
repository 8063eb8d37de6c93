/*
 * The tracker and gateway models. code is the number the app stores for a model: in the database,
 * in GPX metadata ("Model") and as the first four digits of a device id ("0012-A1B2C3D4E5F6").
 */
package com.pelvador.qbsdk.blekit.profile.client.zaldeza;

import ble.DeviceModel;

public enum GtModel {
    UNKNOWN(0),
    GT120(411),
    GT200(402),
    GT600(403),
    GT120B(10),
    GT600B(11),
    G2S(12),
    G6S(14),
    GW1(13);

    public final int code;

    GtModel(int code) {
        this.code = code;
    }

    public static GtModel fromNative(int code) {
        for (GtModel model : values()) {
            if (model.code == code) return model;
        }
        return UNKNOWN;
    }

    public static GtModel fromName(String name) {
        for (GtModel model : values()) {
            if (model.name().equalsIgnoreCase(name)) return model;
        }
        return UNKNOWN;
    }

    // the model of a scanned device; models that are no tracker or gateway give UNKNOWN
    public static GtModel fromMaDeviceType(DeviceModel model) {
        return model == null ? UNKNOWN : fromName(model.name());
    }

    // the scanner's model of the same name; null for the older models and UNKNOWN
    public final DeviceModel toMaDeviceType() {
        for (DeviceModel model : DeviceModel.values()) {
            if (model.name().equals(name())) return model;
        }
        return null;
    }

    public final boolean isGateway() {
        return this == GW1;
    }
}

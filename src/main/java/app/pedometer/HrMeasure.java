package app.pedometer;

/**
 * A step record of the models with heart rate (DeviceModel.isCompatible): the QbMeasure fields,
 * then the heart rate in bpm (one byte; -1 when the record has none).
 */
public final class HrMeasure extends QbMeasure {
    public int hrValue = -1;

    @Override
    public int parse(byte[] data) {
        int offset = super.parse(data);
        if (offset < data.length) {
            hrValue = data[offset++] & 0xFF;
        }
        return offset;
    }
}

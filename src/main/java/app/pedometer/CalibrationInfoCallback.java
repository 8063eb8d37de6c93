package app.pedometer;

/** Reply of the calibration read (0xFFFFFD, sync step 16, POD30 only). */
public final class CalibrationInfoCallback extends RuntimeVariablesCallback {
    public byte[] calibration;

    public CalibrationInfoCallback(QbDevice device, QbProtocol.CommandCallback next) {
        super(device, next, 16);
    }

    @Override
    void decode(byte[] frame) {
        calibration = java.util.Arrays.copyOfRange(frame, 1, frame.length);
    }
}

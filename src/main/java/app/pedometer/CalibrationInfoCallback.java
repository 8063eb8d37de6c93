package app.pedometer;

/** Reply of the calibration read (0xFFFFFD, sync step 16, POD30 only). */
public final class CalibrationInfoCallback extends RuntimeVariablesCallback {
    public CalibrationInfoCallback(QbDevice device, QbProtocol.CommandCallback next) {
        super(device, next, 16);
    }
}

package app.pedometer;

/** Reply of the authentication random read (0xFFFFFE, sync step 8). */
public final class AuthRandCallback extends RuntimeVariablesCallback {
    public byte[] random;

    public AuthRandCallback(QbDevice device, QbProtocol.CommandCallback next) {
        super(device, next, 8);
    }

    @Override
    void decode(byte[] frame) {
        random = java.util.Arrays.copyOfRange(frame, 1, frame.length);
    }
}

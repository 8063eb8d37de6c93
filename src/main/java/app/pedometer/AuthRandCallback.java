package app.pedometer;

/** Reply of the authentication random read (0xFFFFFE, sync step 8). */
public final class AuthRandCallback extends RuntimeVariablesCallback {
    public AuthRandCallback(QbDevice device, QbProtocol.CommandCallback next) {
        super(device, next, 8);
    }
}

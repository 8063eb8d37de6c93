package errors;

/**
 * A BLE call that cannot go on; {@link #permissions} lists the runtime permissions it lacks, which the
 * screens that catch it request.
 */
public class BleException extends RuntimeException {

    public final String[] permissions;

    public BleException(String message, String[] permissions) {
        super(message);
        this.permissions = permissions;
    }
}

package device;

/**
 * A role of a QB device client (QbRole, PedometerRole): ready once open with its parameters
 * synced; its transport writes the role's commands. QbClientService reports readiness from it.
 */
public interface DeviceSession {
    boolean isReady();

    Object getTransport();
}

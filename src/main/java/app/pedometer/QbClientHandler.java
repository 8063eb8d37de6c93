package app.pedometer;

/**
 * The QB pedometer client: DeviceManager.clearAll and CallbackMessageHandler (kind 1) tell its
 * profile apart by this type; neither calls a member of it.
 */
public interface QbClientHandler {
}

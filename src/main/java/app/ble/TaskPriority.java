/*
 * Six task priority levels, declared from LOWEST to CRITICAL; the Bluetooth on and off tasks use
 * CRITICAL.
 */
package app.ble;

public enum TaskPriority {
    LOWEST, LOW, MEDIUM, MEDIUM_HIGH, HIGH, CRITICAL;
    TaskPriority() {
    }
}

/*
 * Holds one process-wide BleLogger that is created when the class first loads.
 */
package app.receiver;

import logging.BleLogger;

public abstract class LogHolder {

    public static final BleLogger log = new BleLogger();

}

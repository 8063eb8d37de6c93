/*
 * Holds one process-wide BleLogger that is created when the class first loads.
 */
package app.receiver;

import log.Logger;

public abstract class LogHolder {

    public static final Logger log = new Logger();

}

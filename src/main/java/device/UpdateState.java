package device;

/** Where the QB DfuUpdater role stands: none, device put in DFU mode (init), updating. */
public enum UpdateState {
    STATE_NONE, STATE_INIT, STATE_UPDATING
}

package app.zaldeza;

/**
 * Progress stages of a device probe and download; a GW1 scan-log poller is POLLING.
 */
public enum ProbeState
{
	NONE,
	PROBING,
	DOWNLOADING,
	POLLING;
}

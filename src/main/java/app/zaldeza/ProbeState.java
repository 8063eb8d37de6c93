package app.zaldeza;

/**
 * Progress stages of a device probe and download.
 */
public enum ProbeState
{
	NONE,
	PROBING,
	DOWNLOADING;
}

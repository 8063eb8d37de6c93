/*
 * Mutable scan settings; each field starts at a default and is unchecked.
 */
package ble;

public final class ScanConfig {
	public int scanMode		= 3;
	public int scanType		= 1;
	public boolean filterDuplicates = true;
	public boolean reportOnly = false;
	public boolean active = true;
}

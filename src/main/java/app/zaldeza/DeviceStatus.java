/*
 * Immutable snapshot of device readings, whose toString prints them in a fixed US-locale form.
 */
package app.zaldeza;

import app.dfu.MemoryUsage;
import java.util.Locale;

public final class DeviceStatus
{
	public final int battery;
	public final int btAddrL;
	public final float coreTemp;
	public final MemoryUsage memUsage;

	public DeviceStatus(int battery, int btAddrL, float coreTemp, MemoryUsage memUsage)
	{
		this.battery = battery;
		this.btAddrL = btAddrL;
		this.coreTemp = coreTemp;
		this.memUsage = memUsage;
	}

	@Override
	public final String toString()
	{
		// %6X pads to six uppercase hex digits with spaces, so btAddrL 0xABC prints as "_   ABC".
		// Locale.US keeps a dot as the decimal mark in coreTemp.
		return String.format(Locale.US, "{battery=%d%%, btAddrL=_%6X, coreTemp=%.2f, memUsage=%s}", new Object[]{Integer.valueOf(battery), Integer.valueOf(btAddrL), Float.valueOf(coreTemp), memUsage});
	}
}

package app.dralania;

import app.pedometer.AddressConverter;

public final class DeviceInfo {
	public final String btAddress;
	public int state;
	public boolean isCodedPhy;
	public long serialNo;
	public int totalCount;
	public int progCount;

	/**
	 * The numeric address is converted to its string form once, at construction.
	 */
	public DeviceInfo(long btAddress) {
		this.btAddress = AddressConverter.formatMacAddress(btAddress);
	}

	@Override
	public String toString() {
		return "{btAddress=" + btAddress +
			", state=" + state +
			", serialNo=" + serialNo +
			", progCount=" + progCount + '/' + totalCount +
			", isCodedPhy=" + isCodedPhy +
			'}';
	}
}

package ble;

import bitset.TypedFlagSet;

/**
 * Содержит флаги состояния соединения.
 */
public enum DeviceStateFlag implements TypedFlagSet<DeviceStateFlag> {
	DISCONNECTED			(0),
	CONNECTING				(1),
	CONNECTED				(2),
	DISCONNECTING			(3),
	DISCOVERED				(-1), // Обнаружен в радиусе действия
	SERVICES_DISCOVERING	(-1), // Сервисы обнаруживаются.
	SERVICES_DISCOVERED		(-1), // Сервисы обнаружены.
	AUTHENTICATING			(-1), // Идёт процесс аутентификации.
	AUTHENTICATED			(-1); // Статус аутентификации.

	/**
	 * Bits of the four connection states: 0b1111.
	 */
	public static final int ALL_CONNECTED_MASK = DISCONNECTED.bit | CONNECTING.bit
			| CONNECTED.bit | DISCONNECTING.bit;
	
	public final int value;
	public final int bit;
	
	private DeviceStateFlag(int value) {
		this.value = value;
		// Each flag's bit is 1 << ordinal, so reordering constants changes stored masks.
		bit = 1 << ordinal();
	}
	@Override
	public final int getMask() {
		return bit;
	}
	
}

/*
 * Four connection phases whose integer values match their declaration order, 0 through 3.
 */
package ble;

/**
 * Статус соединения.
 */
public enum ConnectionState {
	DISCONNECTED (0),
	CONNECTING   (1),
	CONNECTED    (2),
	DISCONNECTING(3);
	
	public final int value;
	
	ConnectionState(int value) {
		this.value = value;
	}

}

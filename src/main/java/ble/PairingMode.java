/*
 * Three pairing modes, declared without fields or methods of their own.
 */
package ble;

public enum PairingMode {
	NONE,
	AUTO,
	AUTO_PASSIVE
}

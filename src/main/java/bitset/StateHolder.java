package bitset;

import app.pedometer.AddressConverter;
import ble.DeviceStateFlag;
import sdk.App;

/**
 * {@code StateHolder} keeps a state bitmap, which gets updated from multiple
 * threads. Every change of the state gets logged with the old and the new
 * state.
 * <p>
 * holder.update(status, myState.A, myState.B, isBitBOn)
 *
 * @param <T>
 *            The {@link FlagSet} type which holds the bitfield layout.
 */
public final class StateHolder<T extends TypedFlagSet<T>> {

	public int                  state;
	public final TypedFlagSet[] flags;
	/**
	 * This mask holds all bits which are part of defined flagset (bitfield
	 * value).
	 */
	public final int            allMask;

	/**
	 * Creates a new StateHolder.
	 *
	 * @param initBitsLayout
	 *            The initially set flag.
	 */
	public StateHolder(final DeviceStateFlag initBitsLayout) {
		// The flag set is always DeviceStateFlag, whatever T is.
		flags = (TypedFlagSet[]) DeviceStateFlag.values();
		int mask = 0;
		for (int index = 0; index < flags.length; index++) {
			mask |= flags[index].getMask();
		}
		allMask = mask;
		update(0, initBitsLayout);
	}

	/**
	 * Helper to build an Int32 (bitfield) from a list of bitfields.
	 *
	 * @param bits
	 *            The bitfield to start with
	 * @param ac
	 *            A list of flags, each optionally followed by a Boolean telling
	 *            if the flag is set (TRUE) or unset (FALSE); nested arrays are
	 *            processed recursively
	 * @return The new value of the bitfield
	 */
	public static int combineFlags(int bits, final Object... ac) {
		for (int index = 0; index < ac.length; index++) {
			if (ac[index] != null) {
				if (ac[index] instanceof Object[]) {
					bits = StateHolder.combineFlags(bits, (Object[]) ac[index]);
				} else {
					final TypedFlagSet<?> tf = (TypedFlagSet<?>) ac[index];
					// A flag without a following Boolean is set; a Boolean after it chooses set or
					// clear and is consumed.
					if (index + 1 >= ac.length || !(ac[index + 1] instanceof Boolean)) {
						bits = bits | tf.getMask();
					} else {
						if ((boolean) ac[index + 1]) {
							bits = bits | tf.getMask();
						} else {
							bits = bits & (~tf.getMask());
						}
						// Skips the Boolean that was just used.
						index++;
					}
				}
			}
		}
		return bits;
	}

	public final void applyState(final int newState, final int status) {
		final int oldState = state;
		state = newState;

		int intentMask;
		if (newState != oldState) {
			// The mask starts at 0, so the clears below leave it at 0.
			intentMask = allMask & 0;
			// Assumes flag i sits at bit i; only the lowest flags.length bits are looked at.
			int mask = 1;
			for (int nSubFlag = 0; nSubFlag < flags.length; nSubFlag++) {

				if ((oldState & mask) == 0 || (newState & mask) != 0) {
					if ((oldState & mask) != 0 || (newState & mask) == 0) {
						intentMask = intentMask & ~mask;
					}
				}
				mask = mask << 1;
			}
		} else {
			intentMask = 0;
		}
		// Logs only when the state actually changes.
		if (newState != oldState) {
			App.logger.printf("StateTrace", "onStateChange(%s), newBits=0x%x %s, oldBits=0x%x %s, intentMask=0x%x, status=%s",
			        flags[0].getClass().getSimpleName(), newState, AddressConverter.describeFlags(newState, flags), oldState,
			        AddressConverter.describeFlags(oldState, flags), intentMask, status);
		}
	}

	/**
	 * Execute a list of bit changes.
	 *
	 * @param status
	 *            The status that gets logged with the change
	 * @param ac
	 *            Either a single Integer holding the new state or a list of
	 *            flags as accepted by {@link #combineFlags(int, Object...)}
	 */
	public synchronized void update(final int status, final Object... ac) {
		int flags;
		// A lone Integer replaces the state; otherwise the flags are combined starting from 0, not
		// from the current state.
		if (ac.length == 1 && ac[0] instanceof Integer) {
			flags = (int) ac[0];
		} else {
			flags = StateHolder.combineFlags(0, ac);
		}
		applyState(flags, status);
	}
}

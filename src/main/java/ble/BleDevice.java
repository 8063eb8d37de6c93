package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import bitset.StateHolder;
import app.state.BleFacade;
import app.state.DeviceInfo;
import sdk.App;

import java.util.Locale;

/**
 * Представление периферийного устройства.
 */
public final class BleDevice implements Parcelable {
	static {
		// Lookups by reflection; a missing method is ignored and the result is not kept.
		try {
			BluetoothDevice.class.getMethod("createBond");
		} catch (Exception e) {
			// Метод недоступен.
		}
		
		try {
			BluetoothDevice.class.getMethod("removeBond");
		} catch (Exception e) {
			// Метод недоступен.
		}
		
		try {
			BluetoothDevice.class.getMethod("cancelBondProcess");
		} catch (Exception e) {
			// Метод недоступен.
		}
	}
	
	/**
	 * Нативное Ble-устройство.
	 */
	public final BluetoothDevice nativeDevice;
	/**
	 * Переопределяет адрес устройства, если объект android.bluetooth.BluetoothDevice не создан.
	 */
	public String fallbackAddress;
	/**
	 * Тип пользовательского Ble-устройства.
	 */
	public final DeviceModel type;
	/**
	 * Сопряжён с этим устройством.
	 */
	public boolean bonded;
	
	/**
	 * Uses device if given, otherwise tries to build one from address; fallbackAddress is set only
	 * when that fails.
	 */
	public BleDevice(BluetoothDevice device, String address, DeviceModel model) {
		// Получить устройство.
		if (null != device) {
			// Получем нативное устройство (если оно есть).
			nativeDevice = device;
			fallbackAddress = null;
		} else if (!TextUtils.isEmpty(address)) {
			// Создаём новое устройство, если оно отсутствует.
			BluetoothDevice tmpDevice;
			try {
				tmpDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			} catch (Exception e) {
				tmpDevice = null;
			}
			nativeDevice = tmpDevice;
			// fallbackAddress stays null whenever a native device exists, so getAddress prefers
			// the native address.
			fallbackAddress = (null == tmpDevice)? address : null;
		} else {
			nativeDevice = null;
			fallbackAddress = null;
		}

		// Дополнительная информация:
		String shortName = null;
		// device may be null here, which throws and is caught, leaving shortName null.
		try {
			// Имя на устройстве.
			shortName = device.getName();
		} catch (Exception ignore) {
		}
		final boolean nativeCacheReady = !TextUtils.isEmpty(shortName);
		// TextUtils.isEmpty(null) is true, so this block never runs.
		if (!TextUtils.isEmpty(null)) {
			final DeviceInfo d = BleFacade.manager.obtainDevice(address);
			if (null != d) {
				d.name = null;
			}
		}
		
		// Необходимо определить тип.
		if (model != null) {
			type = model; // Тип задан кодом.
		} else {
			DeviceProfiles.DeviceProfile profile;
			// Always true for the same reason, so the else branch never runs.
			if (nativeCacheReady || TextUtils.isEmpty(null)) {
				DeviceProfiles.lookupCache.getClass();
				String name = null;
				try {
					name = nativeDevice.getName();
				} catch (Exception ignore) {
				}
				String mac = "";
				try {
					mac = nativeDevice.getAddress();
				} catch (Exception ignore) {
				}
				// Tries name with MAC, then name alone, then MAC alone.
				if (!TextUtils.isEmpty(name)) {
					profile = DeviceProfiles.findProfile(name, mac);
					if (profile == null) {
						profile = DeviceProfiles.findProfile(name, null);
					}
				} else {
					profile = null;
				}
				if (profile == null) {
					profile = DeviceProfiles.findProfile(null, mac);
				}
			} else {
				DeviceProfiles.lookupCache.getClass();
				profile = DeviceProfiles.findProfile(null, null);
			}
			// type stays null when no profile matches.
			type = (null == profile)? null : profile.model;
		}
		
	}

	public BleDevice() {
		// Always throws.
		throw null;
	}

	public BleDevice(Parcel source) {
		// Must read in the same order writeToParcel writes: type, bonded, fallback address, then the
		// native device presence flag and the native device.
		type = (DeviceModel) source.readSerializable();
		bonded = (1 == source.readInt());
		fallbackAddress = source.readString();
		nativeDevice = (1 == source.readInt())? BluetoothDevice.CREATOR.createFromParcel(source) : null;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(type);
		dest.writeInt(bonded? 1 : 0);
		dest.writeString(fallbackAddress);
		// The native device is written only when present, for example not for a device known
		// only by fallbackAddress.
		dest.writeInt(null != nativeDevice? 1 : 0);
		if (null != nativeDevice) {
			nativeDevice.writeToParcel(dest, flags);
		}
	}

	public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
		@Override
		public BleDevice createFromParcel(Parcel source) {
			return new BleDevice(source);
		}

		@Override
		public BleDevice[] newArray(int size) {
			return new BleDevice[size];
		}
	};
	
	@Override
	public final boolean equals(Object o) {
		// Equality and hash use the address only, so two objects for the same MAC are equal.
		return this == o || o instanceof BleDevice && getAddress().equals(((BleDevice) o).getAddress());
	}
	
	@Override
	public final int hashCode() {
		return getAddress().hashCode();
	}
	
	public final DeviceInfo getDeviceCache() {
		return BleFacade.manager.obtainDevice(getAddress());
	}
	
	/**
	 * Получить MAC-адрес устройства.
	 * @return Адрес устройства или пустая строка, если адрес неизвестен.
	 */
	public final String getAddress() {
		// Never returns null: it falls back to the stored address, then to "".
		return null != nativeDevice? 
				nativeDevice.getAddress() : ((null == fallbackAddress)? "" : fallbackAddress);
	}
	
	/** 
	 * Получить отображаемое имя устройства.
	 * @return Имя или адрес устройства.
	 */
	public final String getDisplayName() {
		final DeviceInfo d = getDeviceCache();
		// Assumes the cache entry exists; a null entry throws here.
		return (TextUtils.isEmpty(d.alias))? d.deviceId : d.alias;
	}

	/** 
	 * Возвращает локальное имя устройства.
	 * @return Локальное имя устройства, сохранённое имя или пустая строка. 
	 */
	public final String getName() {
		final String name = (null != nativeDevice)? nativeDevice.getName() : null;
		final String lastName;
		if (!TextUtils.isEmpty(name)) {
			// Обновляем имя в кеше.
			lastName = name;
			// A non-empty native name overwrites the cached one, so the cache keeps the last name
			// seen.
			getDeviceCache().name = lastName;
		} else {
			// Берём сохранённое имя.
			lastName = getDeviceCache().name;
		}
		return (lastName == null)? "" : lastName;
	}

	public final boolean isConnected() {
		return hasState(DeviceStateFlag.CONNECTED);
	}

	@SuppressWarnings("unchecked")
	public final boolean hasState(DeviceStateFlag state) {
		return state.hasFlag(getStateFlags());
	}
	
	/**
	 * Обновляет состояние для устройства Ble.
	 * @param state Флаг состояния.
	 */
	public final void updateState(int mask, DeviceStateFlag state) {
		// Обновляем состояние флага.
		if (state.value != -1) {
			final DeviceInfo info = getDeviceCache();
			info.getClass();
			if (state.value != -1) {
				// The old connection bits are always cleared, so only one of the four stays set.
				int erase = DeviceStateFlag.ALL_CONNECTED_MASK;
				final int add;
				if (state != DeviceStateFlag.DISCONNECTED
						&& state != DeviceStateFlag.DISCONNECTING) {
					// CONNECTED with mask 0 also marks the device as discovered.
					if (state == DeviceStateFlag.CONNECTED && mask == 0) {
						// DISCOVERED
						add = DeviceStateFlag.DISCOVERED.getMask();
					} else {
						add = 0;
					}
				} else {
					// Disconnect states also clear the service discovery bits.
					erase |= DeviceStateFlag.SERVICES_DISCOVERED.getMask()
							| DeviceStateFlag.SERVICES_DISCOVERING.getMask();
					if (state == DeviceStateFlag.DISCONNECTED
							&& mask == 1308) {
						App.config.getClass();
						erase |= DeviceStateFlag.DISCOVERED.getMask();
					}
					add = 0;
				}
				// Обновляем состояние соединения.
				synchronized (info.stateHolder) {
					final StateHolder holder = info.stateHolder;
					// Example: erase 0b1111, add DISCOVERED(0b10000), old state 0b0100 gives
					// 0b10000; the new state bit is then ORed in.
					final int newState = ~erase & (add | holder.state);
					holder.update(mask, state.getMask() | newState);
				}
			}
		}
	}

	public final int getStateFlags() {
		final DeviceInfo d = getDeviceCache();
		synchronized (d.stateHolder) {
			return d.stateHolder.state;
		}
	}
	
	public final void notifyState(int mask, Object... states) {
		final DeviceInfo info = getDeviceCache();
		synchronized (info.stateHolder) {
			final StateHolder holder = info.stateHolder;
			// Re-entrant lock on the same object as the outer block.
			synchronized (holder) {
				holder.applyState(StateHolder.combineFlags(holder.state, states), mask);
			}
		}
	}

	@Override
	public final String toString() {
		return String.format(Locale.US, "{address=%s, name=%s, type=%s}", getAddress(), getName(), type);
	}
}

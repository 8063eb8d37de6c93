package app.dralania;

import android.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dfu.TrackerSettings;
import app.pedometer.AddressConverter;

import bitset.ConfigMarker;

public final class DeviceSettings implements ConfigMarker {
	
	// Logging
	public boolean debugEnabled;
	public boolean cyclicLogEnabled;
	/**
	 * Defaults matter: ledEnabled false sets flag 128 in the written header.
	 */
	public boolean ledEnabled = true;
	public boolean btnEnabled = true;
	
	// Bluetooth radio
	public int btTxPower = 3;
	public boolean btLongRange;
	public int btAdvInterval = 1;
	
	// Battery
	public int minBatteryG = 50;
	public int minBatteryM= 20;
	
	// Download thresholds
	public int dlThldBattery;
	public int dlThldRssiCoded = -90;
	public int dlThldRssiNormal = -80;
	public int dlThldMaxBlocks = 256;
	public int dlThldInterval = 180;
	public int dlThldMinBlocks = 1;
	public final TargetList wishlist = new TargetList();
	
	public final TrackerSettings.Security security = new TrackerSettings.Security();
	public String aliasName = "";
	
	public boolean gt600bSupported;
	public Range<Float> chargingTemp = new Range<>(-10F, 65F);


	@Override
	public final JSONObject toJson(String key, JSONObject jo) {
		if (jo == null) {
			jo = new JSONObject();
		}

		String str;

		JSONObject jsonObject;

		try {
			// nest under the key when one is given
			if (key != null && !key.isEmpty()) {
				jsonObject = new JSONObject();
				jo.put(key, jsonObject);
			} else {
				jsonObject = jo;
			}

			jsonObject.put("ledEnabled", ledEnabled);
			jsonObject.put("btnEnabled", btnEnabled);
			jsonObject.put("debugEnabled", debugEnabled);
			jsonObject.put("cyclicLogEnabled", cyclicLogEnabled);
			jsonObject.put("gt600bSupported", gt600bSupported);
			jsonObject.put("btLongRange", btLongRange);

			jsonObject.put("btTxPower", btTxPower);
			jsonObject.put("btAdvInterval", btAdvInterval);
			jsonObject.put("minBatteryG", minBatteryG);
			jsonObject.put("minBatteryM", minBatteryM);
			jsonObject.put("dlThldInterval", dlThldInterval);
			jsonObject.put("dlThldRssiNormal", dlThldRssiNormal);
			jsonObject.put("dlThldRssiCoded", dlThldRssiCoded);
			jsonObject.put("dlThldBattery", dlThldBattery);
			jsonObject.put("dlThldMinBlocks", dlThldMinBlocks);
			jsonObject.put("dlThldMaxBlocks", dlThldMaxBlocks);

			HashMap hm = new HashMap<String, Float>();
			hm.put("min", this.chargingTemp.getLower());
			hm.put("max", this.chargingTemp.getUpper());
			jsonObject.put("chargingTemp", new JSONObject(hm));

			str = this.aliasName;
			jsonObject.put("aliasName", str);

			TrackerSettings.Security securityConfig = this.security;
			jsonObject.put("security", securityConfig.toJson());

			TargetList targetList = this.wishlist;
			jsonObject.put("wishlist", targetList.toJson());
		} catch (Exception exception) {
			return null;
		}

		return jo;
	}

	@Override
	public String toString() {
		return this.describe(false);
	}

	public static final class TargetList {
		public final ArrayList targets = new ArrayList();
		public TrackerSettings.Secret secretAll;
		public boolean targetAll = true;

		public final JSONObject toJson() {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("targetAll", this.targetAll);
				TrackerSettings.Secret secretKey = this.secretAll;
				Object object;
				if (secretKey != null) {
					object = secretKey.toJson();
				} else {
					object = JSONObject.NULL;
				}

				jsonObject.put("secretAll", object);
				JSONArray jsonArray = new JSONArray();
				Iterator iterator = this.targets.iterator();

				while (iterator.hasNext()) {
					Target target = (Target) iterator.next();
					String btAddr = target.btAddr;
					int type = AddressConverter.getMacFormat(btAddr);
					boolean valid = type == 1;
					// The flag is inverted, so only targets whose address type is not 1 are
					// exported.
					if (!valid) {
						valid = true;
					} else {
						valid = false;
					}

					if (valid) {
						JSONObject jo = new JSONObject();

						try {
							jo.put("btAddr", target.btAddr);
							TrackerSettings.Secret secret = target.secret;
							Object object1;
							if (secret != null) {
								object1 = secret.toJson();
							} else {
								object1 = JSONObject.NULL;
							}

							jo.put("secret", object1);
						} catch (Exception exception) {
							// A failure on one target still adds its partly filled object to the
							// array.
							;
						}

						jsonArray.put(jo);
					}
				}

				jsonObject.put("targets", jsonArray);
			} catch (Exception exception) {
				;
			}

			return jsonObject;
		}
	}

	public static final class Target {
		public TrackerSettings.Secret secret;
		public String btAddr;

		public Target(long secret, String btAddr) {
			this.btAddr = btAddr;
			TrackerSettings.Secret secretKey = null;
			// A zero secret means no key, so secret stays null.
			if (secret != 0) {
				secretKey = new TrackerSettings.Secret(secret);
			}

			this.secret = secretKey;
		}

		// DeviceFilter kind 3: the address is a tracker address in the right form
		public final boolean hasValidAddress() {
			return AddressConverter.getMacFormat(this.btAddr) != 1;
		}

		@Override
		public String toString() {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("{btAddr=");
			stringBuilder.append(this.btAddr);
			stringBuilder.append(", secret=");
			stringBuilder.append(this.secret);
			stringBuilder.append('}');
			return stringBuilder.toString();
		}
	}
}

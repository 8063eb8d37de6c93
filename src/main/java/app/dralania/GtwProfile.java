package app.dralania;

import android.util.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.ble.profile.BatteryService;
import app.ble.profile.BleClientProfile;
import app.ble.profile.GattServiceProfile;
import app.ble.profile.ResultCallback;
import app.dfu.GtClientService;
import app.database.DeviceRecord;
import app.database.LocationComparator;
import app.database.StreamSelector;
import app.device2.TaskCallback;
import app.dfu.FilterPredicate;
import app.dfu.ScanTask;
import app.dfu.StatusInfo;
import app.dfu.TrackerSettings;
import app.dfu.WriteCallback;
import app.dfu.WriteFlashCallback;
import app.dfu.WrappedCallback;
import app.quaveren.GtTrackSession;
import app.support.ProgressListener;
import app.zaldeza.ProbeState;
import app.pedometer.AddressConverter;
import sdk.App;

public final class GtwProfile extends BleClientProfile {

	// serial of the last "download device now" command (182), counted up by its sender
	public long serialNumber;
	
	public GtwProfile() {
		super(0, "GTW");
		BatteryService batteryService = (BatteryService) this.findService(BatteryService.serviceUuid);
		if (batteryService != null) {
			batteryService.notifyEnabled = false;
		}
		
	}

	@Override
	public final int resolveStatus(Object role) {
		GtClientService clientService = (GtClientService) this.primaryService;
		int status = this.checkError(clientService);
		// A 130 error is narrowed to 1009 when the caller asks about a role that is not the one
		// currently active.
		if (status == 130 && role != null) {
			ScanTask activeRole = clientService.activeRole;
			if (activeRole == null || activeRole.connection != role) {
				status = 1009;
			}
		}
		
		return status;
	}

	public final Gw1Session getSession() {
		GtClientService clientService = (GtClientService) this.primaryService;
		Gw1Session session = null;
		ScanTask role = clientService.activeRole;
		// The second clause can never add a case, so a session is returned whenever an active role
		// exists, whatever its key.
		if (role != null || (role != null && role.connection == null)) {
			session = (Gw1Session) role.protocol;
		}
		
		return session;
	}

	public final void stopDownload() {
		AbstractDownloadSession download = (AbstractDownloadSession) ((GtClientService) this.primaryService).getRole(AbstractDownloadSession.class);
		if (download == null) {
			return;
		}
		// A poller in POLLING is stopped quietly without an error callback. A running download
		// gets a single 1004 abort, and abortRequested keeps repeat calls from reporting it twice.
		if (download instanceof DralaNiaPoller) {
			DralaNiaPoller poller = (DralaNiaPoller) download;
			ProbeState state = poller.state;
			if (state == ProbeState.POLLING) {
				App.log.logf("d", "[DL0] stopPolling, state=%s", state);
				if (poller.state == ProbeState.POLLING) {
					poller.onStopDownload(0);
					poller.handler.removeCallbacksAndMessages(poller.lock);
					poller.active = false;
					GtClientService client = poller.characteristics;
					client.setRole(client.defaultRoleType);
				}
			} else {
				App.log.logf("c", "[DL%d] stopDownload, state=%s", poller.downloadType, poller.state);
				state = poller.state;
				if (state != ProbeState.NONE && !poller.abortRequested && state != ProbeState.POLLING) {
					poller.abortRequested = true;
					poller.onDownloadError(1004, true);
				}
			}

			download.statusCallback = null;
		} else if (download instanceof Dnl2Session) {
			AbstractDownloadSession session = (Dnl2Session) download;
			App.log.logf("c", "[DL%d] stopDownload, state=%s", session.downloadType, session.state);
			ProbeState state = session.state;
			if (state != ProbeState.NONE && !session.abortRequested && state != ProbeState.POLLING) {
				session.abortRequested = true;
				session.onDownloadError(1004, true);
			}
		}
	}

	public final void sendCommand(int cmd, ResultCallback callback) {
		boolean unrestricted;
		// Unrestricted only when all bits of the mask 3858 are set in cmd. Any other command is
		// refused with 1301 while the service reports connected.
		if ((cmd & 3858) == 3858) {
			unrestricted = true;
		} else {
			unrestricted = false;
		}

		if (!unrestricted && ((GtClientService) this.primaryService).connected) {
			ResultCallback.callWithCode(1301, callback);
		} else {
			Gw1Session session = this.getSession();
			WriteFlashCallback writeCallback = new WriteFlashCallback(cmd, callback, this);
			session.writeAuxCommand16(cmd, writeCallback);
		}
	}

	public final void sendCommand(int cmd, int option, byte[] data, ResultCallback callback) {
		this.getSession().sendCommand(cmd, option, data, callback);
	}

	public final DeviceRecord getRecordStore() {
		return ((GtClientService) this.primaryService).device;
	}

	public final boolean isDownloading() {
		AbstractDownloadSession download = (AbstractDownloadSession) ((GtClientService) this.primaryService).getRole(AbstractDownloadSession.class);
		boolean downloading;
		if (download != null && download.state != ProbeState.NONE) {
			downloading = true;
		} else {
			downloading = false;
		}
		
		return downloading;
	}

	public final void fetchRecords(StatusCallback callback) {
		// A second fetch while a download is active is answered at once with 1016 and nothing else
		// is started.
		if (this.isDownloading()) {
			StatusInfo dlFaultInfo = new StatusInfo(1016, 1, true);
			callback.onResult(dlFaultInfo);
		} else {
			GtClientService clientService = (GtClientService) this.primaryService;
			clientService.setRole(ScanTask.DeviceType.DNL);
			DralaNiaPoller dralaNiaPoller = (DralaNiaPoller) clientService.getRole(DralaNiaPoller.class);
			if (dralaNiaPoller == null) {
				int status = this.resolveStatus(ScanTask.DeviceType.DNL);
				StatusInfo statusInfo = new StatusInfo(status, 1, true);
				callback.onResult(statusInfo);
			} else {
				boolean canStart;
				// Polling starts only when both readiness checks pass. Otherwise the request is
				// parked in pending and runs later.
				if (dralaNiaPoller.isReady() && dralaNiaPoller.ready) {
					canStart = true;
				} else {
					canStart = false;
				}
				
				if (canStart) {
					dralaNiaPoller.startPolling(callback);
				} else {
					dralaNiaPoller.statusCallback = new TaskCallback(5, dralaNiaPoller, callback);
				}
			}
		}
	}

	/**
	 * Downloads the scan log of the gateway's flash: its scan entries with a fix become waypoints of
	 * the trackers seen. Started, data and end reports go to the callback as for fetchRecords.
	 */
	public final void downloadScanLogRecords(int flags, StatusCallback callback, ProgressListener progress) {
		this.startDownload(ScanTask.DeviceType.DNL, DralaNiaPoller.class, flags, callback, progress, 2);
	}

	/**
	 * Downloads the logs the gateway collected from its linked trackers into their waypoints.
	 */
	public final void downloadDlLogRecords(int flags, StatusCallback callback, ProgressListener progress) {
		this.startDownload(ScanTask.DeviceType.DNL2, Dnl2Session.class, flags, callback, progress, 3);
	}

	private void startDownload(ScanTask.DeviceType type, Class<? extends AbstractDownloadSession> roleClass, int flags,
			StatusCallback callback, ProgressListener progress, int kind) {
		if (this.isDownloading()) {
			callback.onResult(new StatusInfo(1016, 1, true));
			return;
		}
		GtClientService clientService = (GtClientService) this.primaryService;
		clientService.setRole(type);
		AbstractDownloadSession session = clientService.getRole(roleClass);
		if (session == null) {
			callback.onResult(new StatusInfo(this.resolveStatus(type), 1, true));
		} else if (session.isReady() && session.ready) {
			session.startDownload(flags, callback, progress);
		} else {
			// Parked like fetchRecords' start: the role's ready hook runs it.
			session.statusCallback = new WrappedCallback(session, flags, callback, progress, kind);
		}
	}

	public final void writeDeviceSettings(DeviceSettings settings, ResultCallback callback) {
		Gw1Session session = this.getSession();
		RouteCallback routeCallback = new RouteCallback(3, callback, this);
		if (session.session.connected) {
			App.log.trace("[GWR] writeDeviceSettings failed! ERR_DENIED", "a");
			ResultCallback.callWith(routeCallback, 0L, null, null, 1301);
		} else {
			App.log.info("[GWR] writeDeviceSettings, settings=%s" + settings, "a");
			WriteCallback writeCallback = new WriteCallback(session, routeCallback, settings);
			// The header sits where readDeviceSettings reads it, with the address table 4096 bytes
			// after it and the secret table 4096 bytes after that. For example, base 0 gives
			// addresses at 4096 and secrets at 8192.
			int baseAddress = session.secondRegion.start;
			int addressesAddress = baseAddress + 4096;
			int secretsAddress = addressesAddress + 4096;
			session.getClass();
			DeviceSettings.TargetList wishlist = settings.wishlist;
			ArrayList targets = wishlist.targets;
			int targetCount;
			if (wishlist.targetAll) {
				targetCount = 0;
			} else {
				Stream stream = targets.stream().filter(target -> ((DeviceSettings.Target) target).hasValidAddress());
				StreamSelector selector = new StreamSelector(2);
				HashSet<Object> seen = new HashSet<>();
				// Targets are filtered, deduplicated through the seen set and capped at 1024. The
				// result replaces the list, and an empty result switches back to targetAll.
				List filtered = ((List) stream.filter(new FilterPredicate(1, seen, selector)).limit(1024L).collect(Collectors.toList()));
				targets.clear();
				targets.addAll(filtered);
				wishlist.targetAll = targets.isEmpty();
				targetCount = targets.size();
			}

			// 70-byte header, then a 4-byte address and a 32-byte secret slot per target
			int addressesSize = targetCount * 4;
			int secretsSize = targetCount * 32;
			byte[] header = new byte[70];
			byte[] addresses = new byte[addressesSize];
			byte[] secrets = new byte[secretsSize];
			TimeZone timeZone = TimeZone.getDefault();
			long currentTime = System.currentTimeMillis();
			int offsetSeconds = timeZone.getOffset(currentTime) / 1000;
			// The zone offset in seconds is masked to 17 bits. For example, UTC+8 is 28800.
			AddressConverter.write(offsetSeconds & 0x1ffff, 4, header, 0);
			byte minBatteryG = (byte) AddressConverter.clamp(settings.minBatteryG, 10, 100);
			header[4] = minBatteryG;
			// The second battery threshold is clamped so it never exceeds the first.
			header[5] = (byte) AddressConverter.clamp(settings.minBatteryM, 10, minBatteryG);
			int flags = 0;
			if (!settings.ledEnabled) {
				flags = 128;
			}

			if (settings.debugEnabled) {
				flags |= 1;
			}

			if (settings.cyclicLogEnabled) {
				flags |= 2;
			}

			if (settings.gt600bSupported) {
				flags |= 8;
			}

			if (!settings.btnEnabled) {
				flags |= 64;
			}

			if (settings.btLongRange) {
				flags |= 0x800;
			}

			AddressConverter.write(flags, 2, header, 6);
			TrackerSettings.Security securityConfig = settings.security;
			TrackerSettings.Secret key = securityConfig.secret;
			long secCode;
			if (key != null) {
				secCode = key.SecCode();
			} else {
				secCode = 0L;
			}

			// The security code is written only when security is enabled and the code is non-zero.
			// Otherwise the bytes stay zero.
			if (securityConfig.enabled && secCode != 0L) {
				AddressConverter.write(secCode, 4, header, 8);
			}
				
			String alias = settings.aliasName;
			// The alias is cut to 32 characters and then to 32 bytes, so multi-byte text may be
			// truncated mid-character.
			byte[] bytes = alias.substring(0, Math.min(alias.length(), 32)).getBytes();
			System.arraycopy(bytes, 0, header, 12, Math.min(bytes.length, 32));
			header[44] = (byte) AddressConverter.clamp(settings.btTxPower, -20, 8);
			header[45] = (byte) AddressConverter.clamp(settings.btAdvInterval, 1, 255);
			Range<Float> chargingTemp = settings.chargingTemp;
			float lowerTemp = -10.0f;
			if (chargingTemp != null) {
				lowerTemp = chargingTemp.getLower();
			}
				
			// Temperatures are stored in 0.25 degree steps. For example, -10.0 becomes -40 and
			// 65.0 becomes 260. An inverted or empty range falls back to those defaults.
			int lowTemp = (int) (lowerTemp / 0.25f);
			chargingTemp = settings.chargingTemp;
			float upperTemp = 65.0F;
			if (chargingTemp != null) {
				upperTemp = chargingTemp.getUpper();
			}
				
			int highTemp = (int) (upperTemp / 0.25f);
			if (lowTemp >= highTemp) {
				lowTemp = -40;
				highTemp = 260;
			}
				
			AddressConverter.write(lowTemp, 2, header, 46);
			AddressConverter.write(highTemp, 2, header, 48);
			AddressConverter.write(targetCount, 2, header, 50);
			TrackerSettings.Secret secretAll = wishlist.secretAll;
			AddressConverter.write(secretAll != null ? secretAll.SecCode() : 0L, 4, header, 52);
			AddressConverter.write(AddressConverter.clamp(settings.dlThldInterval, 0, 259200), 2, header, 56);
			header[58] = (byte) AddressConverter.clamp(settings.dlThldRssiNormal, -128, 127);
			header[59] = (byte) AddressConverter.clamp(settings.dlThldRssiCoded, -128, 127);
			header[60] = (byte) AddressConverter.clamp(settings.dlThldBattery, 0, 100);
			header[61] = (byte) AddressConverter.clamp(settings.dlThldMinBlocks, 1, 255);
			AddressConverter.write(AddressConverter.clamp(settings.dlThldMaxBlocks, 1, 65535), 2, header, 62);
			AddressConverter.write(0, 2, header, 64);
			AddressConverter.write(539035910L, 4, header, 66);
			if (targetCount > 0) {
				// Targets are sorted before the tables are written, so each address slot and its
				// secret slot line up at the same index.
				Collections.sort(targets, new LocationComparator(4));
				int secretOffset = 0;
				int addressOffset = 0;

				for (Iterator iterator = targets.iterator(); iterator.hasNext(); secretOffset += 32) {
					DeviceSettings.Target target = (DeviceSettings.Target) iterator.next();
					AddressConverter.write(AddressConverter.macToLong(target.btAddr) & 0xffffffffL, 4, addresses, addressOffset);
					addressOffset += 4;
					TrackerSettings.Secret secret = target.secret;
					long targetSecCode;
					if (secret != null) {
						targetSecCode = secret.SecCode();
					} else {
						targetSecCode = 0L;
					}

					// Only 4 bytes of each 32-byte secret slot are filled. The rest stays zero.
					AddressConverter.write(targetSecCode, 4, secrets, secretOffset);
				}
			}

			byte[][] configData = new byte[][] {header, addresses, secrets};
			App.log.info("[GWR] doWriteDeviceSettings_G2S", "a");
			ConfigStepCallback stepCallback = new ConfigStepCallback(session, writeCallback, configData, addressesAddress, secretsAddress);
			// Only the header is written here. The step callback then writes the address and
			// secret tables at their offsets.
			session.programFlashMemory(baseAddress, configData[0], stepCallback, null);
		}
	}

	@Override
	public final GattServiceProfile[] createServices() {
		return new GattServiceProfile[] { new GtTrackSession() };
	}

	@Override
	public final boolean requestConnect() {
		// Any running download is stopped before connecting or checking readiness.
		this.stopDownload();
		return super.requestConnect();
	}

	@Override
	public final boolean isReady() {
		this.stopDownload();
		return super.isReady();
	}
}

package app.dfu;

import app.ble.BleUtils;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

import app.ble.profile.ResultCallback;
import app.database.DeviceRecord;
import app.zaldeza.SharedState;
import app.pedometer.AddressConverter;
import app.support.ProgressListener;
import app.support.ProgressState;
import sdk.App;

/**
 * Result and progress callback for one DFU step; kind 0 handles the pre-upload erase result, any
 * other kind handles the programming result, and progress always goes to the updater.
 */
public final class DfuCallback implements ResultCallback, ProgressListener {
    public final int kind;
    public final DfuUpdater updater;

    public DfuCallback(DfuUpdater dfuUpdater, int i10) {
        this.kind = i10;
        this.updater = dfuUpdater;
    }

    @Override
    public final void onProgress(ProgressState progressState) {
        DfuUpdater dfuUpdater = this.updater;
        // Progress is forwarded as the byte offset reached so far; reportProgress pairs it with
        // expectedSize.
        dfuUpdater.reportProgress(progressState.position);
    }

    /**
     * Kind 0 ignores the status argument and proceeds to patch and upload the image regardless of
     * how the erase ended.
     */
    @Override
    public final void onResult(long j5, byte[] bArr, Object obj, int i10) {
        DfuUpdater dfuUpdater = this.updater;
        switch (this.kind) {
            case 0: {
                Context context = App.context;
                DeviceRecord devInfo = dfuUpdater.characteristics.device;
                // The second dash-separated field of the device id is used as mfgDate; with no
                // dash it stays empty.
                String[] strArrSplit = devInfo.getDeviceId().split("-");
                String mfgDate = strArrSplit.length > 1 ? strArrSplit[1] : "";
                String sn = devInfo.serial;
                String str;
                // The first two characters of the serial are dropped; a null or short serial
                // parses as "0".
                if ((sn == null ? "" : sn).length() > 2) {
                    String sn2 = devInfo.serial;
                    str = (sn2 != null ? sn2 : "").substring(2);
                } else {
                    str = "0";
                }
                // Parses the serial digits as an unsigned decimal long
                int length = str.length();
                if (length == 0) {
                    throw new NumberFormatException("empty string");
                }
                // limit and lastDigitLimit are the unsigned maximum split into its top digits and
                // final digit, so the check before each multiply catches overflow before it wraps.
                long limit = Long.divideUnsigned(-1L, 10);
                int lastDigitLimit = (int) Long.remainderUnsigned(-1L, 10);
                // A single leading '+' is skipped, but only when more characters follow it.
                int start = (str.charAt(0) == '+' && length > 1) ? 1 : 0;
                long unsignedValue = 0L;
                while (start < length) {
                    int iDigit = Character.digit(str.charAt(start), 10);
                    if (iDigit == -1) {
                        throw new NumberFormatException(str);
                    }
                    // unsignedValue < 0 means bit 63 is already set, which is above limit when
                    // read as unsigned.
                    if (unsignedValue < 0L
                            || unsignedValue > limit
                            || (unsignedValue == limit && iDigit > lastDigitLimit)) {
                        throw new NumberFormatException("Too large for unsigned long: ".concat(str));
                    }
                    unsignedValue = unsignedValue * 10 + iDigit;
                    start++;
                }
                // When the serial digits equal this exact value and mfgDate is present, the number
                // is rebuilt from the low 16 bits of mfgDate plus a fixed base; otherwise the
                // parsed value is kept.
                long value = unsignedValue == 1144201745L && !TextUtils.isEmpty(mfgDate)
                        ? (AddressConverter.macToLong(mfgDate) & 0xffffL) + 222300000L
                        : unsignedValue;
                AssetProfileLoader loader = SharedState.lock;
                FirmwarePackage firmwarePackageLoadProfile = loader.loadProfile(context, dfuUpdater.config.firmware);
                dfuUpdater.devInfo = new DeviceRecord(devInfo);
                FirmwarePackage config = dfuUpdater.config;
                // A second load with the same firmware is tried if the first returns null; a null
                // from both makes the next line throw.
                if (firmwarePackageLoadProfile == null) {
                    firmwarePackageLoadProfile = loader.loadProfile(context, config.firmware);
                }
                FirmwarePackage patchedImage;
                if (firmwarePackageLoadProfile.data != null) {
                    DeviceConstants deviceConstants = new DeviceConstants(firmwarePackageLoadProfile);
                    String[] strArr = deviceConstants.macAddresses;
                    strArr[1] = mfgDate.trim();
                    int[] iArr = deviceConstants.values;
                    // A zero value falls back to the same constant tested above, since zero cannot
                    // be written into the image.
                    iArr[1] = value == 0L ? 1144201745 : (int) value;
                    App.instance.ensureInitialized();
                    File filesDir = App.context.getFilesDir();
                    File file = new File(filesDir, "firmware");
                    // Any earlier patch file is deleted before a new image is built.
                    AddressConverter.deleteRecursive(new File(file, "firmware_patch.bin"));
                    byte[] data = deviceConstants.profile.data;
                    // Model code 1 leaves patchedImage null, and then reading patchedImage.data
                    // below throws.
                    if (data != null && data.length > 0 && AddressConverter.getMacFormat(strArr[1]) != 1) {
                        int dataLength = data.length;
                        // The body is rounded up to a whole number of 16-byte blocks; for example
                        // 1000 bytes give 1008, and the buffer is 1024 with the header.
                        int alignedLength = (dataLength + 15) / 16 * 16;
                        int totalLength = alignedLength + 16;
                        // 16-byte header followed by the image padded with 0xFF
                        byte[] bArrCopyOf = new byte[totalLength];
                        System.arraycopy(data, 0, bArrCopyOf, 16, dataLength);
                        Arrays.fill(bArrCopyOf, dataLength + 16, totalLength, (byte) -1);
                        byte[][] bArr2 = new byte[2][];
                        // Both address strings are written as 6 little-endian bytes so they can be
                        // matched against the raw image bytes.
                        long addr = AddressConverter.macToLong(strArr[0]);
                        byte[] bArr3 = new byte[6];
                        for (int i11 = 0; i11 < 6; i11++) {
                            bArr3[i11] = (byte) (addr >>> i11 * 8 & 0xffL);
                        }
                        bArr2[0] = bArr3;
                        long addr2 = AddressConverter.macToLong(strArr[1]);
                        byte[] bArr4 = new byte[6];
                        for (int i12 = 0; i12 < 6; i12++) {
                            bArr4[i12] = (byte) (addr2 >>> i12 * 8 & 0xffL);
                        }
                        bArr2[1] = bArr4;
                        byte[][] bArr5 = {
                            AddressConverter.write(iArr[0], 4, null, 0),
                            AddressConverter.write(iArr[1], 4, null, 0)
                        };
                        // The first occurrence of the old 6-byte address is overwritten with the
                        // new one; if there is none, a 5-byte prefix match is tried instead.
                        int iIndexOfBytes = AddressConverter.indexOfBytes(bArrCopyOf, bArr2[0]);
                        if (iIndexOfBytes >= 0) {
                            System.arraycopy(bArr2[1], 0, bArrCopyOf, iIndexOfBytes, Math.min(bArr2[0].length, bArr2[1].length));
                        } else {
                            byte[] bArr6 = new byte[5];
                            byte[] bArr7 = new byte[5];
                            System.arraycopy(bArr2[0], 0, bArr6, 0, 5);
                            System.arraycopy(bArr2[1], 0, bArr7, 0, 5);
                            bArr2[0] = bArr6;
                            bArr2[1] = bArr7;
                            int iIndexOfBytes2 = AddressConverter.indexOfBytes(bArrCopyOf, bArr6);
                            if (iIndexOfBytes2 >= 0) {
                                System.arraycopy(bArr2[1], 0, bArrCopyOf, iIndexOfBytes2, Math.min(bArr2[0].length, bArr2[1].length));
                            }
                        }
                        // encodeInt with a null buffer seems to return a new 4-byte array; the old
                        // integer's first occurrence is replaced by the new one, and only when
                        // that array is non-empty.
                        if (bArr5[1].length != 0) {
                            int iIndexOfBytes3 = AddressConverter.indexOfBytes(bArrCopyOf, bArr5[0]);
                            if (iIndexOfBytes3 >= 0) {
                                System.arraycopy(bArr5[1], 0, bArrCopyOf, iIndexOfBytes3, Math.min(bArr5[0].length, bArr5[1].length));
                            }
                        }
                        // CRC-16 over the image body (after the header)
                        int i13 = 65535;
                        // The checksum covers the body and its 0xFF padding but not the header, so
                        // it must be computed before the header is written.
                        for (int i14 = 16; i14 < totalLength; i14++) {
                            int i15 = (i13 << 8 & 0xff00 | i13 >> 8 & 0xff) ^ bArrCopyOf[i14] & 0xff;
                            int i16 = i15 ^ (i15 & 0xff) >> 4;
                            int i17 = i16 ^ (i16 << 8 & 0xff00) << 4 & 0xffff;
                            i13 = i17 ^ (i17 & 0xff) << 4 << 1;
                        }
                        // Header layout: a 4-byte magic constant at 0, the checksum in the low 16
                        // bits at 4, and alignedLength at 8; bytes 12 to 15 stay zero.
                        AddressConverter.write(538380327, 4, bArrCopyOf, 0);
                        AddressConverter.write(0xffff & i13, 4, bArrCopyOf, 4);
                        AddressConverter.write(alignedLength, 4, bArrCopyOf, 8);
                        patchedImage = new FirmwarePackage(deviceConstants.profile.firmware, bArrCopyOf);
                    } else {
                        patchedImage = null;
                    }
                } else {
                    patchedImage = null;
                }
                byte[] bArr8 = patchedImage.data;
                // expectedSize adds 5% to the image length to leave room for the restart and
                // version check; for example a 1000-byte image gives 1050.
                int extra = (int) (bArr8.length * 0.05);
                dfuUpdater.expectedSize = bArr8.length + extra;
                dfuUpdater.imageSize = bArr8.length;
                dfuUpdater.state = UploadState.UPLOADING;
                GtAccess access = dfuUpdater.protocol;
                // Programming starts at lastRegion.start; kind 1 receives progress and kind 2
                // receives the result.
                access.programFlashMemory(
                        access.lastRegion.start,
                        bArr8,
                        new DfuCallback(dfuUpdater, 1),
                        new DfuCallback(dfuUpdater, 2));
                return;
            }
            default:
                App.logger.debug("i", "[DFU] onUpdateDevice, status=%d", i10);
                // Success arms a 180 s timeout token tied to lock, then sends the restart command;
                // cancelling the update removes the timeout by that token.
                if (i10 == 0) {
                    dfuUpdater.state = UploadState.RESTARTING;
                    dfuUpdater.onUpdatePhase(TransferPhase.RESTARTING);
                    Runnable actionRunnable = () -> dfuUpdater.onUpdateError(1003);
                    BleUtils.postDelayed(
                            dfuUpdater.handler,
                            actionRunnable,
                            dfuUpdater.lock,
                            180000,
                            true);
                    dfuUpdater.protocol.writeAuxCommand16(8388608, null);
                } else {
                    dfuUpdater.onUpdateError(i10);
                }
                return;
        }
    }
}

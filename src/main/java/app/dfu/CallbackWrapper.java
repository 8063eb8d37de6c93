package app.dfu;

import app.ble.profile.ResultCallback;

public final class CallbackWrapper implements ResultCallback {
    public final ResultCallback callback;
    public final int kind;
    public final ZaldezaDfuFeature target;

    public CallbackWrapper(ZaldezaDfuFeature zaldezaDfuFeature, ResultCallback resultCallback, int i10) {
        this.kind = i10;
        this.target = zaldezaDfuFeature;
        this.callback = resultCallback;
    }

    /**
     * Kinds 0, 1 and the default only forward the result through the feature's post path.
     */
    @Override
    public final void onResult(long j5, byte[] bArr, Object obj, int i10) {
        switch (this.kind) {
            case 0:
                this.target.postCallback(this.callback, j5, bArr, obj, i10);
                break;
            case 1:
                this.target.postCallback(this.callback, j5, bArr, obj, i10);
                break;
            case 2:
                ResultCallback resultCallback = this.callback;
                ZaldezaDfuFeature zaldezaDfuFeature = this.target;
                GtClientService gtClientService = (GtClientService) zaldezaDfuFeature.primaryService;
                // After a successful kind 2 call, the device's firmware cache is cleared before
                // the result is forwarded, so a stale image is not reused.
                if (i10 == 0 && gtClientService.getDeviceName() != null) {
                    FirmwareCache.deleteCache(gtClientService.getDeviceName());
                }
                zaldezaDfuFeature.postCallback(resultCallback, j5, bArr, obj, i10);
                break;
            default:
                this.target.postCallback(this.callback, j5, bArr, obj, i10);
                break;
        }
    }
}

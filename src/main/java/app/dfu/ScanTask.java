package app.dfu;

import android.os.Handler;

import app.callback.ActionRunnable;

import sdk.App;

public abstract class ScanTask {

    public static enum DeviceType {
        METER, DNL, DNL2, ACC, DFU
    }

    public final DeviceType connection;
    public final GtClientService characteristics;
    public final GtAccess protocol;
    public boolean opened;
    public boolean started;
    public boolean ready;
    // stays the active role across a disconnect
    public boolean persistent;
    public final Handler handler;
    public StatusListener statusCallback;

    public ScanTask(DeviceType connection, GtClientService characteristics){
        this.connection = connection;
        this.characteristics = characteristics;
        this.protocol = this.createProtocol(this.characteristics);
        this.handler = new Handler();
    }

    public GtAccess createProtocol(GtClientService characteristics){
        return new GtAccess(characteristics, true);
    }

    public void onRoleReady(int cause){
        this.characteristics.notifyStatus(cause, this.connection);
        if(cause == 0)
            this.protocol.loadFlashRegions();

        if(this.statusCallback != null){
            this.statusCallback.onStatus(cause);
            this.statusCallback = null;
        }
    }

    public void close(){
        App.log.info(this.getClass().getSimpleName(), "[%s] close, isOpened=%b", this.connection.name(), this.opened);

        if(this.opened)
            this.onRoleReady(1012);

        this.protocol.commandCharacteristic = null;
        this.handler.removeCallbacksAndMessages(null);
        this.opened = false;
        this.started = false;
    }

    public final boolean hasCharacteristics(){
        GtAccess p = this.protocol;
        if(p.commandCharacteristic == null)
            p.commandCharacteristic = p.session.findCharacteristic(GtAccess.COMMAND_UUID);
        return p.commandCharacteristic != null;
    }

    public final boolean isReady(){
        return this.opened && this.characteristics.cache.nextFreeBit() == 0;
    }

    public final void open(){
        App.log.info(this.getClass().getSimpleName(), "[%s] open, isOpened=%b", this.connection.name(), this.opened);
        if(this.opened){
            this.protocol.loadFlashRegions();
            return;
        }

        if(!this.hasCharacteristics()){
            App.log.warn(this.getClass().getSimpleName(),
                    "[%s] open, but characteristics not fully discovery", this.connection.name());
            return;
        }

        this.opened = true;
        this.handler.postDelayed(new ActionRunnable(5, this), 350L);
    }

    public interface StatusListener {
        void onStatus(int status);
    }
}

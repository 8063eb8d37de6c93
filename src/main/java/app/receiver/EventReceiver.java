/*
 * Dispatches broadcasts to one of three handlers chosen by kind, each working on the owner object
 * given at construction. Kind 0 updates a BleLogger's enabled flag. Kind 1 runs under a wake lock:
 * it builds a display string from an incoming notification event for the log and hands the event
 * to every registered recipient. Any other kind serves a BleManager: it forwards adapter and bond
 * state changes to its worker as messages 100 and 101, and on a date, time or time zone change it
 * pushes a time sync to every connected profile client. The owner's type must match kind or the
 * cast in onReceive fails.
 */
package app.receiver;

import app.ble.profile.BleClientProfile;
import app.ble.GattRequestQueue;
import app.ble.SyncTimeTask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvador.igotugps.R;

import ble.BleDevice;
import ble.BleManager;
import ble.DeviceManager;
import ble.DeviceStateFlag;


import java.util.ArrayList;

import androidx.collection.ArraySet;

import log.Logger;

import notification.NotificationData;
import notification.NotificationEvent;
import notification.PendingTask;
import notification.RetryScheduler;

import app.state.BleFacade;

import sdk.App;


public final class EventReceiver extends BroadcastReceiver {

    /**
     * Selects the branch of onReceive: 0 is the logger branch, 1 is event delivery, and any other
     * value is the BLE manager branch.
     */
    public final int kind;
    /**
     * Cast in onReceive to BleLogger, RetryScheduler or BleManager according to kind, so a
     * mismatched pair throws ClassCastException on the first broadcast.
     */
    public final Object owner;

    @Override
    public final void onReceive(Context context, Intent data) {
        switch (kind) {
            case 0 ://  logger
                {
                    // Other actions are ignored. The extra defaults to the current flag, so an
                    // intent without isEnabled leaves the state unchanged but still writes the log
                    // line.
                    if (Logger.ACTION_SET_ENABLED.equals(data.getAction())) {
                        Logger lg = ((Logger) owner);
                        // The chained assignment stores the new value on the logger and keeps it
                        // in en for the message, which also names the source of the shared
                        // LogHolder logger.
                        boolean en = lg.enabled = data.getBooleanExtra("isEnabled", lg.enabled);
                        lg.info("Log", "%s setEnabled(%b) follows %s", lg.name, en, LogHolder.log.name);
                    }
                }
                break;
            case 1 ://  delivery
                {
                    final RetryScheduler that = (RetryScheduler) owner;

                    // The wake lock is taken for every broadcast, whatever its action, and is
                    // released at the end of this branch, after all recipients have run.
                    that.wakeLock.acquire(-1L, false);

                    if ("QbPhoneEventMonitor.ACTION_RECEIVED".equals(data.getAction()))
                    {
                        NotificationEvent evt = data.getParcelableExtra("EXTRA_EVENT");
                        App.logger.debug("onReceiveEvent, event=" + evt, "QbPhoneEventDelivery");
                        // A null monitor is logged as closed and the event is dropped. An event
                        // without an app type is dropped the same way, and neither case reaches
                        // the recipients or the handler.
                        if (that.monitor == null)
                        {
                            App.logger.warn("QbPhoneEventDelivery", "Event id=%d, DISCARD! (close)", evt.id);
                        }
                        else if (evt.getAppType() == null)
                        {
                            App.logger.warn("QbPhoneEventDelivery", "Event id=%d, DISCARD! (appType==null)", evt.id);
                        }
                        else
                        {
                            //  category 1 with type 12 is never shown
                            boolean isUserAccept = !(evt.category == 1 && evt.type == 12 || evt.getAppType() == null);
                            //  determine whether to schedule, or dismiss
                            if (!isUserAccept)
                            {
                                // A rejected event only produces this info line: no display text
                                // is built, no recipient is called and no handler message is sent.
                                App.logger.info("QbPhoneEventDelivery", "Event id=%d, isUserAccept=false", evt.id);
                            }
                            else
                            {
                                //  make display message
                                String toDisplay;
                                NotificationData.AppType appType = evt.getAppType();
                                // Calls use only the sender. Every other app type builds its text
                                // from up to four fields chosen by the type's mask.
                                if (appType != NotificationData.AppType.CALL)
                                {
                                    //  fields in display order: sender, title, subtitle, text
                                    int[] order = {4, 2, 8, 16};
                                    StringBuilder builder = new StringBuilder();
                                    int index = appType.index;
                                    // App type indexes below 16 each have their own mask in
                                    // FIELD_MASKS, and larger indexes use 23. Traced with 23:
                                    // 4&23=4, 2&23=2, 8&23=0 and 16&23=16, so sender, title and
                                    // text are used and the subtitle is skipped.
                                    int mask = index < 16 ? RetryScheduler.eventMasks[index] : 23;
                                    for (int field : order)
                                    {
                                        String part = "";
                                        // Masking a field bit gives either the bit itself or 0, so
                                        // case 0 skips the fields this type excludes.
                                        switch (field & mask)
                                        {
                                            case 0:
                                                continue;
                                            case 2:
                                                part = evt.readString(evt.title, "title");
                                                break;
                                            case 4:
                                                part = evt.readString(evt.senderName, "senderName");
                                                if (part.isEmpty())
                                                {
                                                    part = evt.readString(evt.senderNumber, "senderNumber");
                                                }
                                                break;
                                            case 8:
                                                NotificationData extras = evt.extras;
                                                if (extras != null)
                                                {
                                                    // The subtitle is read only when extras exist. A
                                                    // null part is skipped below just like an empty one.
                                                    part = (String) extras.get("", "subtitle");
                                                }
                                                break;
                                            case 16:
                                                part = evt.getText(false);
                                                break;
                                            default:
                                                continue;
                                        }
                                        if (part != null && !part.isEmpty())
                                        {
                                            int length = builder.length();
                                            // A colon is added only while the built text holds
                                            // none. For example, sender Ann followed by title Hi
                                            // gives Ann:Hi.
                                            if (length != 0 && builder.lastIndexOf(":", length - 1) == -1)
                                            {
                                                builder.append(":");
                                            }
                                            builder.append(part);
                                        }
                                    }
                                    String joined = builder.toString().trim();
                                    // When no field produced text, evt.getText(true) is used
                                    // instead. Runs of CR, LF and tab become a single space, and
                                    // then all Unicode category C characters are removed, so
                                    // "Hi\r\n\tthere" becomes "Hi there".
                                    toDisplay = (joined.isEmpty() ? evt.getText(true) : joined)
                                            .replaceAll("[\\r\\n\\t]+", " ")
                                            .replaceAll("\\p{C}", "");
                                }
                                else
                                {
                                    String sender = evt.readString(evt.senderName, "senderName");
                                    if (sender.isEmpty())
                                    {
                                        sender = evt.readString(evt.senderNumber, "senderNumber");
                                    }
                                    // A missing or empty sender shows the private_number string
                                    // resource. For calls, category C characters become spaces
                                    // instead of being removed.
                                    toDisplay = TextUtils.isEmpty(sender)
                                            ? App.context.getString(R.string.private_number)
                                            : sender.replaceAll("\\p{C}", " ");
                                }
                                App.logger.info("QbPhoneEventDelivery", "Event id=%d, isUserAccept=true, toDisplay=\"%s\"", evt.id, toDisplay);
                                //  deliver message to all recipients
                                synchronized (that.recipients)
                                {
                                    // Delivery holds the recipients lock so the list cannot change
                                    // mid-loop for any code that also locks it. Category 1 events
                                    // go to onCall, and all others go to onEvent with their app
                                    // type.
                                    for (Object item : that.recipients)
                                    {
                                        PendingTask recipient = (PendingTask) item;
                                        if (evt.category != 1) recipient.onEvent(evt.getAppType(), evt);
                                        else recipient.onCall(evt);
                                    }
                                }
                                // Message 0 is sent to the scheduler's handler once per accepted
                                // event, after every recipient has been called.
                                that.handler.sendEmptyMessage(0);
                            }
                        }
                    }

                    that.wakeLock.release();
                }
                break;
            default ://  main
                {
                    final String s = data.getAction();
                    // Adapter and bond changes go to the manager's worker (BleManager.onBroadcast).
                    if (((BleManager) owner).onBroadcast(data))
                    {
                        return;
                    }
                    else
                    {
                        // Only date, time and time zone changes go on to the clock sync. Every
                        // other action ends here.
                        if (!Intent.ACTION_DATE_CHANGED.equals(s)
                            && !Intent.ACTION_TIME_CHANGED.equals(s)
                            && !Intent.ACTION_TIMEZONE_CHANGED.equals(s))
                        {
                            return;
                        }
                        //  resync the clock of every connected device once
                        DeviceManager manager = BleFacade.manager;
                        ArraySet<BleDevice> synced = new ArraySet<>();
                        // Only BleClientProfile clients whose device has discovered services take
                        // part. A device already added to synced is passed over, so several
                        // clients on one device cause a single sync.
                        for (BleClientProfile client : (ArrayList<BleClientProfile>) manager.connectedDevices)
                        {
                            BleDevice device = client.session;
                            if (client instanceof BleClientProfile
                                && device.hasState(DeviceStateFlag.SERVICES_DISCOVERED)
                                && !synced.contains(device))
                            {
                                BleClientProfile profile = (BleClientProfile) client;
                                GattRequestQueue executor = GattRequestQueue.getInstance(null);
                                SyncTimeTask syncTask = new SyncTimeTask(profile);
                                //  send the command directly when the task can't be queued
                                if (executor == null || !executor.enqueue(syncTask))
                                {
                                    // Command 21 with no payload is used when there is no executor
                                    // or the executor refuses the SyncTimeTask. In both cases the
                                    // device is added to synced afterwards.
                                    profile.sendCommand(21, null, "syncDeviceTime");
                                }
                                synced.add(device);
                            }
                        }
                    }
                }
        }
    }

    /**
     * Nothing is registered here. kind and owner are fixed for the receiver's lifetime, and
     * registering it with an intent filter is up to the caller.
     */
    public EventReceiver(int kind, Object owner)
    {
        super();
        this.kind = kind;
        this.owner = owner;
    }

}

/*
 * Keeps ListenerNode handlers, each holding a callback reference and an owner reference, and posts
 * messages to them. find and removeDead first prune nodes whose callback or owner has been
 * cleared. broadcast posts one Message to every node in the list, and each message is delivered on
 * that node's own looper thread. All of these lock the callbacks list.
 */
package app.support;

import android.os.Handler;
import android.os.Message;

import app.callback.ListenerNode;

import com.pelvador.service.IGotUService$Callback;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ListenerRegistryHolder<ICallback> {

    public final ArrayList callbacks;

    public ListenerRegistryHolder() {
        callbacks = new ArrayList();
    }

    public final ListenerNode find(IGotUService$Callback iCbWrapper) {
        if (iCbWrapper != null) {
            synchronized (callbacks) {
                removeDead();
                for (ListenerNode wr : ((ArrayList<ListenerNode>) callbacks)) {
                    // Compares by identity, so only the exact wrapper instance held by a node
                    // matches.
                    if (wr.callbackRef.get()==iCbWrapper) return wr;
                }
            }
        }
        return null;
    }

    // Drops every node whose callback or owner has been collected
    public final void removeDead() {
        synchronized (callbacks) {
            Iterator it = callbacks.iterator();
            ListenerNode wr;
            while (it.hasNext()) {
                if (((wr=(ListenerNode) it.next()).callbackRef.get()==null || wr.ownerRef.get()==null)) {
                    // A null token cancels every message and callback still queued on that node
                    // before it leaves the list.
                    wr.removeCallbacksAndMessages(null);
                    it.remove();
                }
            }
        }
    }

    public static final class UuidPayload {
        public final Object owner;
        public final Object callback;

        public UuidPayload(Object owner, Object callback) {
            this.owner = owner;
            this.callback = callback;
        }
    }

    public abstract void dispatch(Object payload, Message msg);

    public final void broadcast(Object payload, int what, int arg1, int arg2) {
        synchronized (callbacks) {
            for (Iterator it=callbacks.iterator(); it.hasNext(); ) {
                Handler h=(ListenerNode) it.next();
                h.sendMessage(Message.obtain(h, what, arg1, arg2, payload));
            }
        }
    }
}

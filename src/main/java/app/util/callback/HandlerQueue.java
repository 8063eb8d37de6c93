/*
 * Keeps a list of callbacks, each wrapped in a Handler-based HandlerTask, and fans messages out to
 * all of them. addListener adds a wrapper unless one already exists for the same object, and
 * enqueue posts one Message per wrapper. Each wrapper's handleMessage passes the message to the
 * subclass's handleCallbackMessage. Wrappers hold only weak references, so entries whose callback
 * was collected are dropped by removeDeadCallbacks.
 */
package app.util.callback;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class HandlerQueue<ICallback> {
    /**
     * Raw list of HandlerTask entries; every access locks on the list itself.
     */
    public final ArrayList callbacks = new ArrayList();

    /**
     * Uses Handler's implicit no-argument constructor, so messages run on the looper of the thread
     * that called addListener, and that thread must have one.
     */
    public static final class HandlerTask<ICallback> extends Handler {
        public final WeakReference<HandlerQueue<ICallback>> owner;
        public final WeakReference<ICallback> callback;

        @Override
        public final void handleMessage(Message message) {
            HandlerQueue<ICallback> past = this.owner.get();
            ICallback present = this.callback.get();

            // If the queue is gone the message is dropped; if only the callback is gone the queue
            // is pruned instead.
            if (past == null) {
                // nothing
            } else if (present != null) {
                past.handleCallbackMessage(present, message);

            } else {
                past.removeDeadCallbacks();
            }

        }

        public HandlerTask(HandlerQueue<ICallback> queue, ICallback core) {
            this.owner = new WeakReference<>(queue);
            this.callback = new WeakReference<>(core);
        }
    }

    public abstract boolean handleCallbackMessage(ICallback callback, Message message);

    public final void enqueue(Object obj, int msgWhat, int msgArg1, int msgArg2) {
        synchronized (this.callbacks) {
            Iterator it = this.callbacks.iterator();
            while (it.hasNext()) {
                HandlerTask handlerRrapper = (HandlerTask) it.next();
                // Each Message targets its own wrapper, so delivery happens on that wrapper's
                // thread rather than the caller's.
                handlerRrapper.sendMessage(Message.obtain(handlerRrapper, msgWhat, msgArg1, msgArg2, obj));
            }
        }
    }

    public final void addListener(Object o) {
        synchronized (this.callbacks) {
            // Registering the same object twice adds nothing.
            if (findHandler((ICallback) o) == null) {
                HandlerTask handlerRrapper = new HandlerTask(this, o);
                this.callbacks.add(handlerRrapper);
            }
        }
    }

    public final HandlerTask<ICallback> findHandler(ICallback obj) {
        if (obj != null) {
            synchronized (this.callbacks) {
                // Pruning first ensures a collected callback is never matched.
                removeDeadCallbacks();
                Iterator it = this.callbacks.iterator();
                while (it.hasNext()) {
                    HandlerTask handlerRrapper = (HandlerTask) it.next();
                    // Matches by reference, not equals.
                    if (handlerRrapper.callback.get() == obj) {
                        return handlerRrapper;
                    }
                }
            }
        }
        return null;
    }

    public final void removeDeadCallbacks() {
        synchronized (this.callbacks) {
            Iterator it = this.callbacks.iterator();
            while (it.hasNext()) {
                HandlerTask handlerRrapper = (HandlerTask) it.next();
                boolean dead;
                // An entry is dead when either weak reference is cleared; its pending messages are
                // removed first so none arrive after removal.
                if (handlerRrapper.callback.get() == null || handlerRrapper.owner.get() == null) {
                    dead = true;
                } else {
                    dead = false;
                }
                if (dead) {
                    handlerRrapper.removeCallbacksAndMessages(null);
                    it.remove();
                }
            }
        }
    }

    /**
     * Holder of two or three values; third stays null with the two-argument constructor and is the
     * only field that can change later.
     */
    public static final class Payload {
        public final Object first;
        public final Object second;
        public Object third;

        public Payload(Object obj, Object obj2) {
            this.first = obj;
            this.second = obj2;
        }

        public Payload(Object obj, Object obj2, Object obj3) {
            this.first = obj;
            this.second = obj2;
            this.third = obj3;
        }
    }
}

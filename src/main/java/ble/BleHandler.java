/*
 * Wraps an Android Handler bound to the main looper, the calling thread's looper, or the looper of
 * a BleHandlerThread started in the constructor. sendMessage and removeMessages both get it
 * through getHandler2.
 */
package ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import sdk.App;

public final class BleHandler {
	public static interface HandlerCallback extends Handler.Callback {}
	public final int looperType;
	public final HandlerCallback callback;
	/**
	 * Volatile so the waiting loop in getHandler2 sees a value assigned on another thread.
	 */
	public volatile Handler handler;
	
	public BleHandler(int looperType, HandlerCallback callback) {
		this.looperType = looperType;
		this.callback = callback;
		// 1 — главный поток, 3 — текущий поток, иначе отдельный поток.
		if (looperType == 1) {
			handler = new Handler(Looper.getMainLooper(), callback);
		} else if (looperType == 3) {
			handler = new Handler(Looper.myLooper(), callback);
		} else {
			final BleHandlerThread handlerThread = new BleHandlerThread(this);
			handlerThread.start();
		}
	}

	public final void sendMessage(int what, int arg1, int arg2, Object obj) {
		final Handler h = getHandler2();
		if (null != h) {
			// When no handler exists, the message is dropped after getHandler2 logs its warning.
			final Message msg = Message.obtain(h, what, arg1, arg2, obj);
			h.sendMessage(msg);
		}
	}

	public final void removeMessages() {
		final Handler h = getHandler2();
		if (h == null) {
			return;
		}
		h.removeCallbacksAndMessages(null);
	}
	
	public final Handler getHandler2() {
		if (looperType == 2) {
			// Ожидание создания обработчика в отдельном потоке.
			final long timestamp = SystemClock.elapsedRealtime();
			// Spins without sleeping for up to 3500 ms, then returns null; only looper type 2
			// waits here.
			while (null == handler) {
				if (SystemClock.elapsedRealtime() - timestamp > 3500L) {
					break;
				}
			}
		}
		if (null == handler) {
			App.log.warn("[BleHandler] getHandler() is null", "BleHandler");
		}
		return handler;
	}

}

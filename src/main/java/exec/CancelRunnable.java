/*
 * Runnable that reports cancellation to a Dispatcher's listener; if the listener is not a
 * CancelListener, the cast throws ClassCastException.
 */
package exec;

import app.async.CancelListener;
import app.async.Dispatcher;

/** Meldet dem Listener eines {@link Dispatcher} den Abbruch (19) */
public final class CancelRunnable implements Runnable {
	public final int kind;
	public final Dispatcher dispatcher;

	public CancelRunnable(int kind, Dispatcher dispatcher) {
		this.kind = kind;
		this.dispatcher = dispatcher;
	}

	@Override
	public final void run() {
		((CancelListener) dispatcher.listener).onCanceled();
	}
}

/*
 * Runnable that hands a completed task's outcome to one listener, and is given to an executor so
 * the listener runs there. For kinds 17 to 19 the owner is a Dispatcher, and its listener is cast
 * to the matching interface. Any other kind treats the owner as a Forwarder and replays the
 * outcome on it.
 */
package dispatch;

import app.async.CancelListener;
import app.async.Dispatcher;
import app.async.DoneListener;
import app.async.FailureListener;
import app.async.Forwarder;
import app.async.SuccessListener;
import app.async.Task;

/** Stellt das Ergebnis einer {@link Task} einem Listener zu, auf dem Executor des Besitzers */
public final class ListenerRunnable implements Runnable {
	/** 17: abgeschlossen, 18: fehlgeschlagen, 19: erfolgreich, 20: weiterleiten */
	public final int kind;

	public final Object owner;
	public final Task task;

	public ListenerRunnable(Object owner, Task task, int kind, boolean flag) {
		this.owner = owner;
		this.task = task;
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 17:
				((DoneListener) ((Dispatcher) owner).listener).onDone(task);
				return;
			case 18:
				((FailureListener) ((Dispatcher) owner).listener).onFailure(task.exception);
				return;
			case 19:
				((SuccessListener) ((Dispatcher) owner).listener).onSuccess(task.result);
				return;
			default:
				Forwarder forwarder = (Forwarder) owner;
				// Cancellation is checked first, then success; anything left is a failure, so a
				// forwarded failure carries task.exception.
				if (task.canceled) {
					forwarder.onCanceled();
				} else if (task.isSuccessful()) {
					forwarder.onSuccess(task.result);
				} else {
					forwarder.onFailure(task.exception);
				}
		}
	}
}

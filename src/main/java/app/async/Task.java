/*
 * Holds the single outcome of some work, which is a result, an exception or a cancellation, and
 * runs the listeners waiting for it. All three setters go through finish. It records the first
 * outcome under lock and then flushes the ListenerQueue outside the lock. Listeners added before
 * completion wait in the queue, and those added afterwards run at once on the caller's thread. The
 * four state fields are written only inside finish, under lock.
 */
package app.async;

import check.Checks;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** Ergebnis einer Arbeit, das später einmal gesetzt wird: Wert, Ausnahme oder Abbruch */
public class Task {

	/**
	 * Guards the outcome fields. ListenerQueue.add also takes it, so a listener cannot slip in
	 * between the completion check and the flush.
	 */
	public final Object lock = new Object();

	public boolean complete;
	public boolean canceled;
	public Exception exception;
	public Object result;

	public final ListenerQueue listenerQueue = new ListenerQueue();

	/** Complete, and neither canceled nor failed. */
	public boolean isSuccessful() {
		synchronized (lock) {
			return complete && !canceled && exception == null;
		}
	}

	/**
	 * Returns false and keeps the first outcome when the task is already complete; a null result
	 * still counts as success.
	 */
	public boolean setResult(Object result) {
		return finish(result, null, false);
	}

	/**
	 * A null exception throws before any state changes, so the task stays incomplete and can still
	 * be completed.
	 */
	public boolean setException(Exception exception) {
		Checks.notNull(exception, "Exception must not be null");
		return finish(null, exception, false);
	}

	public boolean setCanceled() {
		return finish(null, null, true);
	}

	/** Only the first outcome counts; the listeners run once the lock is released. */
	private boolean finish(Object result, Exception exception, boolean canceled) {
		synchronized (lock) {
			// Only one caller gets past this check, so only one flush runs. For example, setResult
			// then setCanceled returns true, then false.
			if (complete) return false;
			complete = true;
			this.result = result;
			this.exception = exception;
			this.canceled = canceled;
		}
		// Outside the lock, so listeners run without it held; TaskTest checks this with
		// Thread.holdsLock.
		listenerQueue.flush(this);
		return true;
	}

	/**
	 * Each overload wraps the listener in a Dispatcher and returns this for chaining; TaskTest
	 * expects each kind to run only for its own outcome.
	 */
	public Task addListener(Executor executor, SuccessListener listener) {
		listenerQueue.add(this, new Dispatcher(executor, listener));
		return this;
	}

	public Task addListener(Executor executor, FailureListener listener) {
		listenerQueue.add(this, new Dispatcher(executor, listener));
		return this;
	}

	public Task addListener(Executor executor, CancelListener listener) {
		listenerQueue.add(this, new Dispatcher(executor, listener));
		return this;
	}

	public Task addListener(Executor executor, DoneListener listener) {
		listenerQueue.add(this, new Dispatcher(executor, listener));
		return this;
	}

	/** Wartende Listener; sie laufen einmal, sobald die Aufgabe abgeschlossen ist */
	public static final class ListenerQueue {
		/**
		 * FIFO, so flush runs listeners in the order they were added; guarded by the queue's own
		 * monitor.
		 */
		private final ArrayDeque<CompleteListener> queue = new ArrayDeque<>();

		/** Queues the listener, or runs it at once when the task is already complete. */
		public void add(Task task, CompleteListener listener) {
			synchronized (task.lock) {
				// Checking complete and queueing under task.lock puts the listener either in the
				// queue that finish will flush or into the direct call below.
				if (!task.complete) {
					synchronized (this) {
						queue.add(listener);
					}
					return;
				}
			}
			// The task is already complete, so the listener runs on the caller's thread with
			// neither lock held.
			listener.onComplete(task);
		}

		public void flush(Task task) {
			while (true) {
				CompleteListener listener;
				synchronized (this) {
					// Takes one listener at a time and releases the monitor before calling it, so
					// listeners run without the queue locked; the loop ends when poll returns
					// null.
					listener = queue.poll();
				}
				if (listener == null) return;
				listener.onComplete(task);
			}
		}
	}
}

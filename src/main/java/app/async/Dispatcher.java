/*
 * Wraps one of four listener kinds and, when a task completes, decides from the stored kind and
 * the task's state whether to hand a runnable to the executor. Each constructor fixes the kind,
 * stores the executor and the callback, and creates its own lock. onComplete only schedules the
 * work. The runnable gets this dispatcher, and for three kinds also the task.
 */
package app.async;

import dispatch.ListenerRunnable;

import exec.CancelRunnable;

import java.util.concurrent.Executor;

/** Führt einen registrierten Listener über den Executor aus, sobald die {@link Task} abgeschlossen ist */
public final class Dispatcher implements CompleteListener {

	/** 0: abgebrochen, 1: abgeschlossen, 2: fehlgeschlagen, 3: erfolgreich */
	public final int kind;

	/**
	 * Created anew by every constructor, so no two dispatchers share it; onComplete enters it
	 * briefly before every hand-off.
	 */
	public final Object lock;

	public final Executor executor;

	/**
	 * Typed as Object because any of the four listener types can be stored; kind records which one
	 * it is.
	 */
	public final Object listener;

	public Dispatcher(Executor executor, CancelListener callback) {
		this.kind = 0;
		this.lock = new Object();
		this.executor = executor;
		this.listener = callback;
	}

	public Dispatcher(Executor executor, DoneListener callback) {
		this.kind = 1;
		this.lock = new Object();
		this.executor = executor;
		this.listener = callback;
	}

	public Dispatcher(Executor executor, FailureListener callback) {
		this.kind = 2;
		this.lock = new Object();
		this.executor = executor;
		this.listener = callback;
	}

	public Dispatcher(Executor executor, SuccessListener callback) {
		this.kind = 3;
		this.lock = new Object();
		this.executor = executor;
		this.listener = callback;
	}

	@Override
	public final void onComplete(Task task) {
		// Example: with kind 2 and a failed task that was not canceled, work is scheduled, but a
		// canceled task is skipped.
		switch (kind) {
			case 0:
				if (task.canceled) {
					// nur Synchronisierung über die Sperre
					synchronized (lock) {}
					executor.execute(new CancelRunnable(19, this));
				}
				return;
			case 1:
				// Kind 1 schedules work for every completed task, whatever its outcome.
				synchronized (lock) {}
				executor.execute(new ListenerRunnable(this, task, 17, false));
				return;
			case 2:
				if (!task.isSuccessful() && !task.canceled) {
					synchronized (lock) {}
					executor.execute(new ListenerRunnable(this, task, 18, false));
				}
				return;
			default:
				if (task.isSuccessful()) {
					synchronized (lock) {}
					executor.execute(new ListenerRunnable(this, task, 19, false));
				}
				return;
		}
	}
}

/*
 * Passes the outcome of a completed task into the task it holds. Success sets the result, failure
 * sets the exception and cancellation marks it canceled. onComplete only hands a runnable with
 * this forwarder and the completed task to the executor.
 */
package app.async;

import chain.Continuation;

import dispatch.ListenerRunnable;

import java.util.concurrent.Executor;

/** Leitet alle Tasks weiter */
public final class Forwarder implements SuccessListener, FailureListener, CancelListener, CompleteListener {

	public final Executor executor;

	public final Task task;

	public Forwarder(Executor executor, Continuation continuation, Task task) {
		this.executor = executor;
		this.task = task;
	}

	@Override
	public final void onFailure(Exception exception) {
		this.task.setException(exception);
	}

	@Override
	public final void onComplete(Task task) {
		executor.execute(new ListenerRunnable(this, task, 20, false));
	}

	@Override
	public final void onSuccess(Object result) {
		this.task.setResult(result);
	}

	@Override
	public final void onCanceled() {
		this.task.setCanceled();
	}
}

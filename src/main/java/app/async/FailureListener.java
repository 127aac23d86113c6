/*
 * Callback receiving the task's exception; ListenerRunnable kind 18 calls it.
 */
package app.async;

/** Erhält die Ausnahme einer fehlgeschlagenen {@link Task} */
public interface FailureListener {
	void onFailure(Exception exception);
}

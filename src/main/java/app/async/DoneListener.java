/*
 * Callback run for every outcome; ListenerRunnable kind 17 calls it.
 */
package app.async;

/** Wird nach jedem Abschluss einer {@link Task} aufgerufen, gleich wie sie endete */
public interface DoneListener {
	void onDone(Task task);
}

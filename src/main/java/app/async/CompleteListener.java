/*
 * Callback the ListenerQueue runs once, with the completed task.
 */
package app.async;

/** Wird aufgerufen, wenn eine {@link Task} abgeschlossen ist */
public interface CompleteListener {
	void onComplete(Task task);
}

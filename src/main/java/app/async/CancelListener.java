/*
 * Callback that CancelRunnable runs when a task ends through cancellation.
 */
package app.async;

/** Wird bei Abbruch einer {@link Task} aufgerufen */
public interface CancelListener {
	void onCanceled();
}

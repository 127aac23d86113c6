package app.async;

import check.Checks;

import token.TokenCallback;

/** Stellt ein Task zum manuellen setzen der Werte bereit */
public final class TaskSource {

	public final Task task = new Task();

	/** Setzt die Ausnahme für die zugehörige Aufgabe und teilt Beobachtern mit, dass eine
	 * Vervollständigung erfolgte. Wenn die Aufgabe vervollständigt werden
	 * konnte, wird {@code true} zurückgegeben; ansonsten wird {@code false}
	 * zurückgegeben, was anzeigt, dass die Aufgabe bereits abgeschlossen ist.
	 *
	 * @param e Ausnahme
	 */
	public final boolean trySetException(Exception e) {
		Task task = this.task;
		// The null check runs before the lock, so a null exception throws even when the task is
		// already complete.
		Checks.notNull(e, "Exception must not be null");
		// Flag and exception change together under the lock, so only the first caller completes
		// the task.
		synchronized (task.lock) {
			if (task.complete) {
				return false;
			}
			task.complete = true;
			task.exception = e;
		}
		// Listeners are flushed after the lock is released, so they never run while it is held.
		task.listenerQueue.flush(task);
		return true;
	}

	/** Erstellt ein unabhängiges Task */
	public TaskSource() {
	}

	/** Erstellt die Quelle und registriert sie beim übergebenen Token */
	public TaskSource(TokenCallback token) {
		// token.target must be a Task, or the cast on registration throws.
		TokenCallback callback = new TokenCallback(17, this);
		TokenCallback listener = new TokenCallback(14, callback);
		((Task) token.target).addListener(Handlers.completeHandler, listener);
	}
}

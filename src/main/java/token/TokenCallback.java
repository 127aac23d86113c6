/*
 * Success callback of a cancellation token: kind 14 passes the result on to another TokenCallback,
 * kind 17 cancels a TaskSource's task, and other kinds do nothing.
 */
package token;

import app.async.SuccessListener;
import app.async.TaskSource;

/**
 * Rückruf eines Abbruch-Tokens. Als Token selbst ist {@code target} dessen Task; 14 reicht den
 * Erfolg an den Rückruf in {@code target} weiter, 17 bricht die TaskSource in {@code target} ab.
 */
public final class TokenCallback implements SuccessListener {
	public final int kind;
	public final Object target;

	public TokenCallback(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onSuccess(Object result) {
		// For kind 17, a task that is already complete keeps its outcome, because setCanceled then
		// returns false.
		if (kind == 14) {
			((TokenCallback) target).onSuccess(result);
		} else if (kind == 17) {
			((TaskSource) target).task.setCanceled();
		}
	}
}

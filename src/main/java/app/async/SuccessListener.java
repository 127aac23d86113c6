/*
 * Callback receiving the task's result, which is null after setResult(null).
 */
package app.async;

/** Erhält das Ergebnis einer erfolgreichen {@link Task} */
public interface SuccessListener {
	void onSuccess(Object result);
}

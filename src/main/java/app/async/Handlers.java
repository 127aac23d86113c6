/*
 * Holds two static executors, built once when the class loads, that task code shares for listener
 * callbacks.
 */
package app.async;

import exec.DirectExecutor;
import exec.MainThreadExecutor;

/** Gemeinsame Instanzen für {@link Task}-Callbacks */
public abstract class Handlers {
	public static final DirectExecutor completeHandler = new DirectExecutor(3);

	public static final MainThreadExecutor failureHandler = new MainThreadExecutor(1);
}

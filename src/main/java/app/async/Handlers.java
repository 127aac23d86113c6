package app.async;

import exec.KindExecutor;
import exec.KindHandler;

/** Gemeinsame Instanzen für {@link Task}-Callbacks */
public abstract class Handlers {
	/**
	 * Shared by every TaskSource that is registered on a token.
	 */
	public static final KindExecutor completeHandler = new KindExecutor(3);

	public static final KindHandler failureHandler = new KindHandler(1);
}

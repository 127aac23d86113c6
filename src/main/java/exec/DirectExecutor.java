/*
 * Executor that runs each command at once on the calling thread, so exceptions reach the caller.
 */
package exec;

import java.util.concurrent.Executor;

/** Executor, der direkt auf dem aufrufenden Thread ausführt (3) */
public final class DirectExecutor implements Executor {
	public final int kind;

	public DirectExecutor(int kind) {
		this.kind = kind;
	}

	@Override
	public final void execute(Runnable command) {
		command.run();
	}
}

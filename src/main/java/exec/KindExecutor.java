package exec;

import java.util.concurrent.Executor;

/** Executor, der direkt auf dem aufrufenden Thread ausführt (3) */
public final class KindExecutor implements Executor {
	public final int kind;

	public KindExecutor(int kind) {
		this.kind = kind;
	}

	@Override
	public final void execute(Runnable command) {
		command.run();
	}
}

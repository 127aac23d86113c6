/*
 * Executor that posts each command to the main looper; execute returns before the command runs,
 * even when called on the main thread.
 */
package exec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Executor auf dem Hauptthread (1) */
public final class MainThreadExecutor implements Executor {
	public final int kind;

	public MainThreadExecutor(int kind) {
		this.kind = kind;
	}

	@Override
	public final void execute(Runnable command) {
		new Handler(Looper.getMainLooper()).post(command);
	}
}

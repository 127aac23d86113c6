package engine;

import io.flutter.plugin.common.BinaryMessenger;

/** Stand-in for Flutter's engine: runs no Dart; its executor holds the messenger of its channels. */
public final class Engine {
	public static final class Executor {
		public final BinaryMessenger messenger = new BinaryMessenger();
	}

	/**
	 * Flutter's engine exposes this through getDartExecutor().
	 */
	public final Executor executor = new Executor();
}

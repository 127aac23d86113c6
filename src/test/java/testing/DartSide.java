package testing;

import cache.EngineCache;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sync.EngineHolder;
import sync.SyncState;
import util.BayDriveState;

/** Plays the Dart side over the stand-in messenger. */
public final class DartSide {
	public static final String NOT_IMPLEMENTED = "notImplemented";

	/** Calls the app's handler and gives its answer, "error:CODE" or NOT_IMPLEMENTED. */
	public static Object call(BinaryMessenger messenger, String channel, String method, Object arguments) {
		// The messenger runs the handler synchronously, so an answer given later on another thread
		// is not seen and "no answer" is returned.
		Object[] answer = {"no answer"};
		messenger.callApp(channel, method, arguments, new MethodChannel.Result() {
			public void success(Object result) { answer[0] = result; }
			public void error(String code, String message, Object details) { answer[0] = "error:" + code; }
			public void notImplemented() { answer[0] = NOT_IMPLEMENTED; }
		});
		return answer[0];
	}

	/** Records the app's calls on a channel and answers each with reply. */
	public static List<MethodCall> answer(BinaryMessenger messenger, String channel, Object reply) {
		// A copy-on-write list lets the app add calls from another thread while a test iterates
		// it.
		List<MethodCall> calls = new CopyOnWriteArrayList<>();
		messenger.setDartHandler(channel, (call, result) -> {
			calls.add(call);
			result.success(reply);
		});
		return calls;
	}

	/** The app's static state outlives a test in Robolectric's sandbox. */
	public static void reset() {
		EngineCache.getInstance().engines.clear();
		EngineHolder.engine = null;
		SyncState.ready = false;
		SyncState.channel = null;
		BayDriveState.baseUrl = null;
	}
}

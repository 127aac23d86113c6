package io.flutter.plugin.common;

/** Stand-in for Flutter's MethodChannel over the stand-in messenger. */
public final class MethodChannel {
	public interface MethodCallHandler {
		void onMethodCall(MethodCall call, Result result);
	}

	public interface Result {
		void success(Object result);

		void error(String errorCode, String errorMessage, Object errorDetails);

		void notImplemented();
	}

	private final BinaryMessenger messenger;
	private final String name;

	public MethodChannel(BinaryMessenger messenger, String name) {
		this.messenger = messenger;
		this.name = name;
	}

	/** The app answers the Dart side's calls on this channel; null stops answering. */
	public void setMethodCallHandler(MethodCallHandler handler) {
		if (handler == null) messenger.appHandlers.remove(name);
		else messenger.appHandlers.put(name, handler);
	}

	/** Calls the Dart side's handler of this channel; without one, the result is notImplemented. */
	public void invokeMethod(String method, Object arguments, Result callback) {
		MethodCallHandler handler = messenger.dartHandlers.get(name);
		Result result = callback != null ? callback : new Result() {
			public void success(Object r) {}
			public void error(String c, String m, Object d) {}
			public void notImplemented() {}
		};
		// Answers arrive synchronously on the calling thread, before invokeMethod returns;
		// Flutter's arrive later on the platform thread.
		if (handler == null) result.notImplemented();
		else handler.onMethodCall(new MethodCall(method, arguments), result);
	}
}

package io.flutter.plugin.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Flutter's messenger: no Dart runs here. It carries method calls between the
 * app's channels and whoever plays the Dart side (a test, the README's start, an example), in
 * process and without encoding.
 */
public final class BinaryMessenger {
	/** Handlers the app set with MethodChannel.setMethodCallHandler, by channel name. */
	final Map<String, MethodChannel.MethodCallHandler> appHandlers = new ConcurrentHashMap<>();
	/** Handlers the Dart side set, by channel name; they answer MethodChannel.invokeMethod. */
	final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

	/** The Dart side calls the app's handler of a channel; notImplemented when there is none. */
	public void callApp(String channel, String method, Object arguments, MethodChannel.Result result) {
		MethodChannel.MethodCallHandler handler = appHandlers.get(channel);
		if (handler == null) result.notImplemented();
		else handler.onMethodCall(new MethodCall(method, arguments), result);
	}

	/** The Dart side answers the app's calls on a channel; null removes its handler. */
	public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
		if (handler == null) dartHandlers.remove(channel);
		else dartHandlers.put(channel, handler);
	}

	/** The channels the app's handlers answer. */
	public Set<String> appChannels() {
		// Flutter's messenger has no such method; this is the live key view, so handlers set later
		// show up in it.
		return appHandlers.keySet();
	}
}

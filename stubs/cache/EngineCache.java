package cache;

import engine.Engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Flutter's engine cache: engines kept by name. */
public final class EngineCache {
	private static final EngineCache instance = new EngineCache();

	/**
	 * Flutter's FlutterEngineCache hides this map behind get and put.
	 */
	public final Map<String, Engine> engines = new ConcurrentHashMap<>();

	public static EngineCache getInstance() {
		return instance;
	}
}

/*
 * Volatile, so a sync thread sees the engine once it is set on the main thread.
 */
package sync;

import engine.Engine;

/** Die Hintergrund-Engine, sobald sie gestartet ist */
public final class EngineHolder {
	public static volatile Engine engine;
}

/*
 * Runnable that creates the background engine once and attaches a fresh PlatformPlugin to it,
 * bound with the application context, so the Dart code running in that engine can call the app.
 */
package start;

import android.content.Context;

import app.bridge.PlatformPlugin;

import engine.Engine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import sync.EngineHolder;

/** Startet auf dem Hauptthread die Hintergrund-Engine (3), damit die Dart-Seite die App erreicht */
public final class ContextRunnable implements Runnable {
	public final Context context;
	public final int kind;

	public ContextRunnable(Context context, int kind) {
		this.context = context;
		this.kind = kind;
	}

	@Override
	public final void run() {
		// Several callers may post a start before the first has run; one engine is enough.
		if (EngineHolder.engine != null) return;
		Engine engine = new Engine();
		// The engine is published before the plugin attaches, so a thread polling EngineHolder may
		// see it before its plugin is bound.
		EngineHolder.engine = engine;
		new PlatformPlugin().onAttachedToEngine(
				new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), engine.executor.messenger));
	}
}

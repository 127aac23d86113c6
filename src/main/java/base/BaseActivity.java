/*
 * Activity that binds the shared engine cached as "haupt" to the app's platform code. onCreate
 * fetches or creates that engine and attaches the PlatformPlugin with the application context and
 * this activity. It then installs one ChannelCallHandler per entry of CHANNELS, passing the
 * entry's index as its kind. onDestroy detaches only the activity side.
 */
package base;

import android.app.Activity;
import android.os.Bundle;

import app.bridge.PlatformPlugin;

import cache.EngineCache;

import engine.Engine;
import engine.EngineActivityBinding;

import io.dorvetra.konto.MainActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import platform.ChannelCallHandler;

/** Flutter-Aktivität der App: verbindet die Engine "haupt" mit den Plattformkanälen */
public class BaseActivity extends Activity {
	/** Kanäle der ChannelCallHandler, nach Art: 0 Hotspot, 1 Dienst und Akku, 2 Apps und Speicher */
	public static final String[] CHANNELS = {"dorvetra/hotspot", "dorvetra/dienst", "dorvetra/apps"};

	public final PlatformPlugin plugin = new PlatformPlugin();
	public Engine engine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The engine outlives the activity in the cache, where KontoAbgleichDienst finds it.
		engine = EngineCache.getInstance().engines.computeIfAbsent("haupt", name -> new Engine());
		BinaryMessenger messenger = engine.executor.messenger;
		// The engine binding gets the application context, not the activity, because the engine
		// stays in the cache after this activity ends.
		plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(getApplicationContext(), messenger));
		plugin.onAttachedToActivity(new EngineActivityBinding(this));
		for (int kind = 0; kind < CHANNELS.length; kind++) {
			// The cast needs the running activity to be a MainActivity; the index, 0 to 2, becomes
			// the handler's kind.
			new MethodChannel(messenger, CHANNELS[kind]).setMethodCallHandler(new ChannelCallHandler((MainActivity) this, kind));
		}
	}

	@Override
	protected void onDestroy() {
		// The cached engine keeps its channels for the activity that comes next, as Flutter's
		// cached engines keep their plugins; only this activity is let go.
		plugin.onDetachedFromActivity();
		super.onDestroy();
	}
}

package engine;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Flutter's binding of an engine to its activity. */
public final class EngineActivityBinding implements ActivityPluginBinding {
	/**
	 * Flutter's binding offers getActivity(); here the activity is only a field.
	 */
	public final Activity activity;

	/** The plugins that follow the activity. */
	public final List<Object> listeners = new ArrayList<>();

	public EngineActivityBinding(Activity activity) {
		this.activity = activity;
	}
}

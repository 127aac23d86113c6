package io.flutter.embedding.engine.plugins.activity;

/** Stand-in for Flutter's interface of plugins that follow the activity. */
public interface ActivityAware {
	void onAttachedToActivity(ActivityPluginBinding binding);

	void onDetachedFromActivityForConfigChanges();

	void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

	void onDetachedFromActivity();
}

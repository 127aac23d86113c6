package io.flutter.embedding.engine.plugins.activity;

/** Stand-in for Flutter's activity binding; engine.EngineActivityBinding is the one in use. */
public interface ActivityPluginBinding {
}

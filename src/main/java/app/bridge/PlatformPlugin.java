/*
 * Flutter plugin that registers four method channels when it is attached to an engine. The konto
 * and speicher channels are kept in fields so their handlers can be cleared on detach. It also
 * tracks the current activity and binding. On every attach or reattach it adds itself to the
 * binding's listener list, and on every detach it removes itself. On a first attach, a launch
 * intent with the device action stores "geraete" in target, which the konto channel's "ziel" call
 * returns once.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import channel.ChannelHandler;

import engine.EngineActivityBinding;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Flutter-Plugin, das die Plattformkanäle der App einrichtet */
public final class PlatformPlugin implements FlutterPlugin, ActivityAware {
	/**
	 * Null while no activity is attached; PluginCallHandler reads it to request storage
	 * permission.
	 */
	public Activity activity;

	public MethodChannel kontoChannel;
	public MethodChannel speicherChannel;

	public ActivityPluginBinding activityBinding;

	/**
	 * One-shot value: the "ziel" call returns it and then sets it to null.
	 */
	public String target;

	@Override
	public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
		// Only the two channels kept in fields are unhooked here.
		MethodChannel p = kontoChannel;
		if (p != null) {
			p.setMethodCallHandler(null);
		}
		MethodChannel p2 = speicherChannel;
		if (p2 != null) {
			p2.setMethodCallHandler(null);
		}
		kontoChannel = null;
		speicherChannel = null;
	}

	@Override
	public final void onAttachedToActivity(ActivityPluginBinding binding) {
		String name;
		// The cast requires the binding to be an EngineActivityBinding; any other implementation
		// throws ClassCastException.
		EngineActivityBinding pluginBinding = (EngineActivityBinding) binding;
		Activity activity = pluginBinding.activity;
		this.activity = activity;
		this.activityBinding = binding;
		pluginBinding.listeners.add(this);
		Intent intent = activity.getIntent();
		String action = null;
		if (intent != null) {
			name = intent.getAction();
		} else {
			name = null;
		}
		// Any other or missing action leaves target as it was, so an unread "geraete" from an
		// earlier attach stays.
		if (name != null && name.equals("io.brightlane.konto.GERAETE")) {
			action = "geraete";
		}
		if (action != null) {
			this.target = action;
		}
	}

	@Override
	public final void onDetachedFromActivity() {
		ActivityPluginBinding binding = this.activityBinding;
		if (binding != null) {
			((EngineActivityBinding) binding).listeners.remove(this);
		}
		this.activityBinding = null;
		this.activity = null;
	}

	@Override
	public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
		Context appContext = binding.getApplicationContext();
		BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
		// The baydrive handler gets the application context of the application context, while the
		// konto and speicher handlers get appContext directly.
		Context applicationContext = appContext.getApplicationContext();
		MethodChannel baydrive = new MethodChannel(binaryMessenger, "brightlane/baydrive");
		baydrive.setMethodCallHandler(new ChannelHandler(20, applicationContext));
		MethodChannel abgleich = new MethodChannel(binaryMessenger, "brightlane/abgleich");
		// This handler is given its own channel rather than a context.
		abgleich.setMethodCallHandler(new ChannelHandler(19, abgleich));
		MethodChannel konto = new MethodChannel(binaryMessenger, "brightlane/konto");
		// The argument order picks the handler kind: context first gives the konto handling.
		konto.setMethodCallHandler(new PluginCallHandler(appContext, this));
		this.kontoChannel = konto;
		MethodChannel speicher = new MethodChannel(binaryMessenger, "brightlane/speicher");
		// Plugin first gives the speicher handling.
		speicher.setMethodCallHandler(new PluginCallHandler(this, appContext));
		this.speicherChannel = speicher;
	}

	@Override
	public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
		EngineActivityBinding pluginBinding = (EngineActivityBinding) binding;
		Activity activity = pluginBinding.activity;
		this.activity = activity;
		this.activityBinding = binding;
		// Unlike a first attach, this does not read the launch intent, so target survives a
		// configuration change.
		pluginBinding.listeners.add(this);
	}

	@Override
	public final void onDetachedFromActivityForConfigChanges() {
		// Same cleanup as a full detach.
		ActivityPluginBinding binding = this.activityBinding;
		if (binding != null) {
			((EngineActivityBinding) binding).listeners.remove(this);
		}
		this.activityBinding = null;
		this.activity = null;
	}
}

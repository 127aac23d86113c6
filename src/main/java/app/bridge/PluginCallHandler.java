/*
 * Serves two method channels from one class, with the constructor argument order setting kind. On
 * the konto side, "kontoApp" reads a state bundle from a content provider. "stelleSicher" makes
 * sure one account of the app's type exists and sets up its sync. "ziel" hands out the plugin's
 * one-shot target, and "geraetename" picks a device name from the system settings. On the speicher
 * side, "ordner" returns a storage folder path once access is granted, and "zugriffErbitten" opens
 * the access settings or asks for the permission. Every branch answers the result once, and
 * unknown methods get notImplemented.
 */
package app.bridge;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Arrays;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import sync.SyncSetup;

/** Bearbeitet verschiedene Methodenaufrufe zwischen Flutter und der Android-Plattform */
public final class PluginCallHandler implements MethodChannel.MethodCallHandler {

	/** 0: Konto-Kanal, 1: Speicher-Kanal */
	public final int kind;

	public final PlatformPlugin plugin;
	public final Context context;

	@Override
	public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String name;
		Object value;
		// Stays false when no account could be added or a SecurityException interrupts the setup.
		boolean eingerichtet = false;
		switch (this.kind) {
			case 0:
				if (call.method != null) {
				switch (call.method) {
					case "kontoApp": {
						value = null;
						// Start time for dauerMs, so the reported duration covers only the
						// provider call.
						long start = System.currentTimeMillis();
						try {
							// ContentResolver.call throws IllegalArgumentException when no
							// provider serves the authority; that case is caught and leaves value
							// null.
							Bundle bundle = context.getContentResolver().call(Uri.parse("content://io.brightlane.konto.schnittstelle"), "stand", null, null);
							if (bundle != null) {
								Pair[] pairs = new Pair[6];
								pairs[0] = new Pair<>("version", bundle.getInt("version"));
								pairs[1] = new Pair<>("konto", bundle.getBoolean("konto"));
								pairs[2] = new Pair<>("kennung", bundle.getString("kennung"));
								pairs[3] = new Pair<>("name", bundle.getString("name"));
								pairs[4] = new Pair<>("geraete", bundle.getString("geraete"));
								// Elapsed milliseconds narrowed to int for the map.
								pairs[5] = new Pair<>("dauerMs", (int) (System.currentTimeMillis() - start));
								value = MapsKt.mapOf(pairs);
							}
						} catch (IllegalArgumentException ignored) {
						} catch (Exception e) {
                            String message = e.getMessage();
							value = MapsKt.mapOf(new Pair<>("fehler", e.getClass().getSimpleName() + ": " + (message != null ? message : "")));
						}
						// value is null when there is no bundle or no provider; other exceptions
						// yield a map with only "fehler", for example "SecurityException: denied".
						result.success(value);
						return;
					}
                    case "stelleSicher": {
						String kontoName = call.argument("name");
						if (kontoName == null) {
							// Default account name when the call carries no "name" argument.
							kontoName = "Brightlane";
						}
						AccountManager manager = AccountManager.get(context);
						Account[] konten = manager.getAccountsByType("io.brightlane.konto");
						try {
							Account konto;
							if (konten.length == 0) {
								konto = new Account(kontoName, "io.brightlane.konto");
								// Sync is configured only when the add succeeds; a false return
								// leaves eingerichtet false.
								if (manager.addAccountExplicitly(konto, null, null)) {
									SyncSetup.configure(context, konto);
									eingerichtet = true;
								}
							} else {
								// Only the first account is considered; any further accounts are
								// left untouched.
								if (!kontoName.equals(konten[0].name)) {
									manager.renameAccount(konten[0], kontoName, null, null);
								}
								konto = konten[0];
								SyncSetup.configure(context, konto);
								eingerichtet = true;
							}
						} catch (SecurityException ignored) { }
						// A SecurityException from the account calls is swallowed, so the caller
						// sees false unless setup finished before it.
						result.success(eingerichtet);
						return;
					}
					default: {
						// Breaks out to notImplemented below, like a call with a null method.
						break;
                    }
					case "ziel": {
                        result.success(plugin.target);
                        // Cleared after reading, so a second call returns null.
                        plugin.target = null;
                        return;
                    }
					case "geraetename": {
                        name = null;
                        value = null;
                        ContentResolver cr = context.getContentResolver();
                        try {
                            name = Settings.Global.getString(cr, "device_name");
                        }
                        catch (Exception ignored) {}
                        String bluetoothName = null;
                        try {
                            bluetoothName = Settings.Secure.getString(cr, "bluetooth_name");
                        }
                        catch (Exception ignored) {}
                        // The global device name comes first and the Bluetooth name is the
                        // fallback; blank values are skipped and the winner is trimmed, so null
                        // and " Pixel " give "Pixel", and two blanks give null.
                        for (String candidate : Arrays.asList(name, bluetoothName)) {
                            if (!(candidate == null || StringsKt.isBlank(candidate))) {
                                value = StringsKt.trim(candidate).toString();
                                break;
                            }
                        }
                        result.success(value);
						return;
					}
				}
				}
				result.notImplemented();
				return;
			default:
				if ("ordner".equals(call.method)) {
                    boolean ok = true;
					// From API 30 full file access is required; below it the write permission.
					if (Build.VERSION.SDK_INT >= 30) {
						// On API 30 and above only the all-files access check decides.
						ok = Environment.isExternalStorageManager();
					} else if (context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
						ok = false;
					}
					// name is reused as the returned path and stays null without access, when no
					// directory results, or on an exception.
					name = null;
					if (ok) {
						try {
							File file = new File(Environment.getExternalStorageDirectory(), "BayDrive");
							// The mkdirs result is not used; isDirectory also covers a folder that
							// already exists.
							file.mkdirs();
							if (file.isDirectory()) {
								name = file.getAbsolutePath();
							}
						} catch (Exception ignored) { }
					}
					result.success(name);
				} else if ("zugriffErbitten".equals(call.method)) {
					if (Build.VERSION.SDK_INT >= 30) {
						// The app-specific settings screen is tried first; if starting it throws,
						// the general all-files screen is started, and that second call is not
						// guarded.
						Intent appScreen = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION").setData(Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(appScreen);
						} catch (Exception ignored) {
							context.startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					} else {
						Activity activity = plugin.activity;
						if (activity != null) {
							// Without an attached activity nothing is requested, yet the call
							// still succeeds below.
							activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 4713);
						}
					}
					// Null only says the request was started, not that access was granted.
					result.success(null);
				} else {
					result.notImplemented();
				}
				return;
		}
	}

	/**
	 * Plugin first: speicher handling, kind 1.
	 */
	public PluginCallHandler(PlatformPlugin plugin, Context context) {
		kind = 1;
		this.plugin = plugin;
		this.context = context;
	}

	/**
	 * Context first: konto handling, kind 0.
	 */
	public PluginCallHandler(Context context, PlatformPlugin plugin) {
		kind = 0;
		this.context = context;
		this.plugin = plugin;
	}
}

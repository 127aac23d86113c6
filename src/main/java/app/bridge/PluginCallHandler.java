package app.bridge;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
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
		String name2;
        String name;
		Object value;
		boolean z = false;
		// kind 0 serves the account channel and 1 the storage channel. A null or unknown method
		// ends in notImplemented.
		switch (this.kind) {
			case 0:
				if (call.method != null) {
				switch (call.method) {
					case "kontoApp": {
						value = null;
						long l = System.currentTimeMillis();
						try {
							// ContentResolver.call throws IllegalArgumentException for an unknown
							// provider, and that case answers null. Any other failure answers a
							// map with fehler as "ClassName: message".
							BaseBundle bundle = context.getContentResolver().call(Uri.parse("content://io.brightlane.konto.schnittstelle"), "stand", null, null);
							if (bundle != null) {
								Pair[] pairs = new Pair[6];
								pairs[0] = new Pair<>("version", bundle.getInt("version"));
								pairs[1] = new Pair<>("konto", bundle.getBoolean("konto"));
								pairs[2] = new Pair<>("kennung", bundle.getString("kennung"));
								pairs[3] = new Pair<>("name", bundle.getString("name"));
								pairs[4] = new Pair<>("geraete", bundle.getString("geraete"));
	                            long epoch = System.currentTimeMillis();
								// Elapsed time of the call in milliseconds, truncated to int;
								// start 1000 and end 1042 give 42.
								pairs[5] = new Pair<>("dauerMs", (int) (epoch - l));
								value = MapsKt.mapOf(pairs);
							}
						} catch (IllegalArgumentException unused) {
						} catch (Exception e) {
                            String name3 = e.getClass().getSimpleName();
                            String message = e.getMessage();
							value = MapsKt.mapOf(new Pair<>("fehler", name3 + ": " + (message != null ? message : "")));
						}
						result.success(value);
						return;
					}
                    case "stelleSicher": {
						String str = (String) call.argument("name");
						// A missing name argument falls back to the default name.
						if (str == null) {
							str = "Brightlane";
						}
						AccountManager manager = AccountManager.get(context);
						Account[] kontoArr = manager.getAccountsByType("io.brightlane.konto");
						try {
							Account konto;
							// Only the first account of the type counts. With none, a new one is
							// added, and sync is configured only if the add succeeded. Otherwise
							// the account is renamed when the name differs, then configured. A
							// SecurityException leaves the answer false.
							if (kontoArr.length == 0) {
								konto = new Account(str, "io.brightlane.konto");
								if (manager.addAccountExplicitly(konto, null, null)) {
									SyncSetup.configure(context, konto);
									z = true;
								}
							} else {
								if (!Intrinsics.areEqual(kontoArr[0].name, str)) {
									manager.renameAccount(kontoArr[0], str, null, null);
								}
								konto = kontoArr[0];
								SyncSetup.configure(context, konto);
								z = true;
							}
						} catch (SecurityException unused2) { }
						result.success(Boolean.valueOf(z));
						return;
					}
					default: {
						break;
                    }
					case "ziel": {
                        // Read once: the pending target is returned and then cleared, so a second
                        // call gets null.
                        name2 = plugin.target;
                        result.success(name2);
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
                        catch (Exception exception1) {}
                        String bn = null;
                        try {
                            bn = Settings.Secure.getString(cr, "bluetooth_name");
                        }
                        catch (Exception exception2) {}
                        // device_name wins over bluetooth_name. A lookup that throws leaves its
                        // candidate null. The first non-blank value is trimmed; the answer is null
                        // when both are missing or blank.
                        for (String candidate : CollectionsKt.listOf(name, bn)) {
                            if (!(candidate == null || StringsKt.isBlank(candidate))) {
                                Object v = StringsKt.trim(candidate);
                                value = v.toString();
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
				if (Intrinsics.areEqual(call.method, "ordner")) {
                    boolean ok = true;
					// From API 30 full file access is required; below it the write permission,
					// where 0 means granted.
					if (Build.VERSION.SDK_INT >= 30) {
						ok = Environment.isExternalStorageManager();
					} else if (context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
						ok = false;
					}
					name = null;
					if (ok) {
						try {
							File file = new File(Environment.getExternalStorageDirectory(), "BayDrive");
							// The mkdirs result is ignored; the path is returned only if a
							// directory exists afterwards, otherwise null.
							file.mkdirs();
							if (file.isDirectory()) {
								name = file.getAbsolutePath();
							}
						} catch (Exception unused3) { }
					}
					result.success(name);
				} else if (Intrinsics.areEqual(call.method, "zugriffErbitten")) {
					if (Build.VERSION.SDK_INT >= 30) {
						// The new-task flag is required because the context need not be an
						// activity. The app-specific screen is tried first, and the general list
						// only if that cannot be started.
						Intent addFlags = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION").setData(Uri.parse("package:" + context.getPackageName())).addFlags(268435456);
						try {
							context.startActivity(addFlags);
						} catch (Exception unused4) {
							Intent addFlags2 = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION").addFlags(268435456);
							context.startActivity(addFlags2);
						}
					} else {
						// Below API 30 the runtime request needs an attached activity; without one
						// nothing is requested.
						Activity activity = plugin.activity;
						if (activity != null) {
							activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 4713);
						}
					}
					// Answers at once; it does not wait for the user's decision.
					result.success(null);
				} else {
					result.notImplemented();
				}
				return;
		}
	}

	/**
	 * Both constructors differ only in parameter order, which selects kind: (plugin, context) is
	 * storage, and (context, plugin) is account.
	 */
	public PluginCallHandler(PlatformPlugin activity, Context context) {
		kind = 1;
		plugin = activity;
		this.context = context;
	}

	public PluginCallHandler(Context context, PlatformPlugin plugin) {
		kind = 0;
		this.context = context;
		this.plugin = plugin;
	}
}

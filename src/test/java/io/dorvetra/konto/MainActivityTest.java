/*
 * Robolectric tests of MainActivity's Flutter channels. Each test starts the activity with the
 * GERAETE action and takes the messenger of the engine cached under "haupt". It then calls the
 * app's handlers through DartSide, the way Dart would, and checks the plain answers. The tests
 * cover the seven registered channels, the one-shot ziel answer, the provider probe behind
 * kontoApp, and account setup with a shadow that can rename. They also cover device name, storage
 * access, service and battery calls, hotspot and app queries, and notImplemented for unknown
 * methods. After each test, reset clears the engine cache and other static state.
 */
package io.dorvetra.konto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.DartSide.NOT_IMPLEMENTED;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import cache.EngineCache;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> started;
	private BinaryMessenger dart;

	@Before
	public void start() {
		// setup() runs the activity through create, start and resume. The next line needs the
		// "haupt" engine to be cached by then; otherwise get() gives null and the field access
		// throws.
		started = Robolectric.buildActivity(MainActivity.class, new Intent("io.brightlane.konto.GERAETE")).setup();
		dart = EngineCache.getInstance().engines.get("haupt").executor.messenger;
	}

	@After
	public void reset() {
		DartSide.reset();
	}

	private Object call(String channel, String method, Object arguments) {
		return DartSide.call(dart, channel, method, arguments);
	}

	@Test
	public void startedAppAnswersZielOnceOnTheAccountChannel() {
		// appChannels() is a live key set with no order, so it is sorted before it is compared
		// with the seven names.
		assertEquals(List.of("brightlane/abgleich", "brightlane/baydrive", "brightlane/konto", "brightlane/speicher",
				"dorvetra/apps", "dorvetra/dienst", "dorvetra/hotspot"), dart.appChannels().stream().sorted().toList());
		// The first ziel call for this GERAETE start answers "geraete" and the second answers
		// null, so the target is handed out only once.
		assertEquals("geraete", call("brightlane/konto", "ziel", null));
		assertNull(call("brightlane/konto", "ziel", null));
		// After destroy, the plugin has dropped its activity, but the handler is still registered:
		// ziel answers null, not the notImplemented marker.
		started.destroy();
		assertNull(started.get().plugin.activity);
		assertNull(call("brightlane/konto", "ziel", null));
	}

	@Test
	public void kontoAppAsksTheProviderAndAnswersNullWithoutIt() {
		// While the provider is registered, kontoApp gives a map with version 1, konto false and
		// an Integer dauerMs.
		Map<?, ?> stand = (Map<?, ?>) call("brightlane/konto", "kontoApp", null);
		assertEquals(1, stand.get("version"));
		assertEquals(false, stand.get("konto"));
		assertTrue(stand.get("dauerMs") instanceof Integer);
		// Registering a null provider for the authority makes kontoApp answer null instead of a
		// map.
		ShadowContentResolver.registerProviderInternal("io.brightlane.konto.schnittstelle", null);
		assertNull(call("brightlane/konto", "kontoApp", null));
	}

	/** Robolectric's account manager cannot rename; this one renames at once. */
	@Implements(AccountManager.class)
	public static class RenamingAccountManager extends ShadowAccountManager {
		/**
		 * The callback and handler are ignored and null is returned, so the rename is already
		 * complete when the call returns and the test reads the accounts directly.
		 */
		@Implementation
		protected AccountManagerFuture<Account> renameAccount(Account account, String name, AccountManagerCallback<Account> callback, Handler handler) {
			// Removing before adding leaves exactly one account of the type under the new name,
			// which the test counts.
			removeAccountExplicitly(account);
			addAccountExplicitly(new Account(name, account.type), null, null);
			return null;
		}
	}

	@Test
	@Config(shadows = RenamingAccountManager.class)
	public void stelleSicherAddsOrRenamesTheAccountAndSyncsIt() {
		AccountManager manager = AccountManager.get(app);
		// stelleSicher answers true, creates the account "Alt" of type io.brightlane.konto and
		// turns on automatic sync for the baydrive authority.
		assertEquals(true, call("brightlane/konto", "stelleSicher", Map.of("name", "Alt")));
		assertTrue(ContentResolver.getSyncAutomatically(new Account("Alt", "io.brightlane.konto"), "io.dorvetra.sense.abgleich.baydrive"));
		// A second call with another name renames the existing account rather than adding one, so
		// one account named "Neu" remains.
		assertEquals(true, call("brightlane/konto", "stelleSicher", Map.of("name", "Neu")));
		Account[] konten = manager.getAccountsByType("io.brightlane.konto");
		assertEquals(1, konten.length);
		assertEquals("Neu", konten[0].name);
	}

	@Test
	public void geraetenameTrimsAndIsNullWhenBlank() {
		// A device_name that is only spaces counts as blank, so the answer is null.
		Settings.Global.putString(app.getContentResolver(), "device_name", "  ");
		assertNull(call("brightlane/konto", "geraetename", null));
		// The blank device_name is still set, yet the answer is the trimmed bluetooth_name "Pixel
		// 7", so a blank value falls through to the next source.
		Settings.Secure.putString(app.getContentResolver(), "bluetooth_name", " Pixel 7 ");
		assertEquals("Pixel 7", call("brightlane/konto", "geraetename", null));
	}

	@Test
	public void storageChannelGivesTheFolderOnlyWithAccess() {
		// Creates an external storage directory for ordner to build its path on.
		ShadowEnvironment.addExternalDir("sdcard");
		// With all-files access refused, ordner gives null, and zugriffErbitten answers null and
		// opens the access settings screen.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertNull(call("brightlane/speicher", "ordner", null));
		assertNull(call("brightlane/speicher", "zugriffErbitten", null));
		assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", shadowOf(app).getNextStartedActivity().getAction());
		// Once the mode is allowed, ordner gives a path ending in /BayDrive.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		assertTrue(((String) call("brightlane/speicher", "ordner", null)).endsWith("/BayDrive"));
	}

	@Test
	public void serviceAndBatteryChannel() {
		// starte and halte start and stop KontoAbgleichDienst, and both answer true.
		assertEquals(true, call("dorvetra/dienst", "starte", null));
		assertEquals(KontoAbgleichDienst.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(true, call("dorvetra/dienst", "halte", null));
		assertEquals(KontoAbgleichDienst.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// akkuAusnahme is false here; akkuAusnahmeErbitten answers true and opens the request to
		// ignore battery optimizations.
		assertEquals(false, call("dorvetra/dienst", "akkuAusnahme", null));
		assertEquals(true, call("dorvetra/dienst", "akkuAusnahmeErbitten", null));
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void hotspotAppsAndStorageChannels() {
		assertEquals(true, call("dorvetra/hotspot", "hotspotEinstellungen", null));
		assertEquals("android.settings.TETHER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
		// installiert keeps only the listed packages the package manager knows, so "fehlt.app" is
		// dropped; oeffneApp gives false for that missing package.
		assertEquals(List.of("io.dorvetra.sense"), call("dorvetra/apps", "installiert", Map.of("pakete", List.of("io.dorvetra.sense", "fehlt.app"))));
		assertEquals(false, call("dorvetra/apps", "oeffneApp", Map.of("paket", "fehlt.app")));
		assertTrue(((Map<?, ?>) call("dorvetra/apps", "speicher", null)).containsKey("frei"));
	}

	@Test
	public void unknownMethodsAreNotImplementedOnEveryChannel() {
		for (String channel : dart.appChannels()) {
			// Every registered channel must answer an unknown method with notImplemented; the
			// channel name is the assertion message, so a failure names the channel.
			assertEquals(channel, NOT_IMPLEMENTED, call(channel, "gibtEsNicht", null));
		}
	}
}

/*
 * Tests the account side of the app under Robolectric. It covers the content provider that reports
 * account state and paired devices, its caller check, and the authenticator and sync services. It
 * also runs a full sync that starts the background engine and asks the Dart side over
 * "brightlane/abgleich". The files the provider reads are written into the app's files directory
 * first.
 */
package io.dorvetra.konto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import app.bridge.AbgleichSyncAdapter;

import io.dorvetra.sense.BayDriveSyncDienst;
import io.dorvetra.sense.KontoDienst;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;

import sync.EngineHolder;
import sync.SyncState;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class KontoTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		// Restores the real calling uid, so a test that faked a foreign caller does not affect the
		// next one.
		ShadowBinder.setCallingUid(Process.myUid());
		DartSide.reset();
	}

	private Bundle stand(String methode) {
		// Calls the provider's call method; the Bundle is its answer, and an unknown method gives
		// null.
		return app.getContentResolver().call(Uri.parse("content://io.brightlane.konto.schnittstelle"), methode, null, null);
	}

	private void write(String name, String text) throws Exception {
		Files.writeString(new File(app.getFilesDir(), name).toPath(), text);
	}

	@Test
	public void providerAnswersStandFromProfileAndDevices() throws Exception {
		write("profil.json", "{\"profil\":{\"id\":\"k1\",\"name\":\"Ana\"}}");
		// The trailing 3 is not an object, so it is left out of the answer.
		write("paired_devices.json", "[{\"id\":\"d1\",\"name\":\"Tab\",\"isOwnDevice\":true,\"plattform\":\"android\"},3]");
		Bundle b = stand("stand");
		assertEquals(1, b.getInt("version"));
		assertEquals(true, b.getBoolean("konto"));
		assertEquals("k1", b.getString("kennung"));
		assertEquals("Ana", b.getString("name"));
		// isOwnDevice comes back as "eigenes", and only id, name, eigenes and plattform are kept.
		assertEquals("[{\"id\":\"d1\",\"name\":\"Tab\",\"eigenes\":true,\"plattform\":\"android\"}]", b.getString("geraete"));
		// Any method other than "stand" must answer null.
		assertNull(stand("anders"));
	}

	@Test
	public void providerWithoutOrWithIdlessProfileHasNoAccount() throws Exception {
		Bundle b = stand("stand");
		assertEquals(false, b.getBoolean("konto"));
		// With no profile file, the id reads as "" and the devices as "[]".
		assertEquals("", b.getString("kennung"));
		assertEquals("[]", b.getString("geraete"));
		write("profil.json", "{\"profil\":{\"name\":\"Ana\"}}");
		// Devices wrapped in a "devices" array are read too.
		write("paired_devices.json", "{\"devices\":[{\"id\":\"d1\"}]}");
		b = stand("stand");
		assertEquals(false, b.getBoolean("konto"));
		assertEquals("Ana", b.getString("name"));
		// A missing name or plattform becomes "", and a missing isOwnDevice becomes false.
		assertEquals("[{\"id\":\"d1\",\"name\":\"\",\"eigenes\":false,\"plattform\":\"\"}]", b.getString("geraete"));
	}

	/** Robolectric's package manager finds any two uids signed alike; here other uids are not. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class UidSignatures extends ShadowApplicationPackageManager {
		@Implementation
		protected int checkSignatures(int uid1, int uid2) {
			// The same uid matches and any other does not, so a foreign uid fails the provider's
			// signature check.
			return uid1 == uid2 ? PackageManager.SIGNATURE_MATCH : PackageManager.SIGNATURE_NO_MATCH;
		}
	}

	@Test
	@Config(shadows = UidSignatures.class)
	public void providerRefusesAForeignCaller() {
		ShadowBinder.setCallingUid(Process.myUid() + 1);
		// The provider must refuse a foreign caller with SecurityException.
		assertThrows(SecurityException.class, () -> stand("stand"));
	}

	@Test
	public void kontoDienstBindsTheAuthenticator() {
		KontoDienst dienst = Robolectric.buildService(KontoDienst.class).create().get();
		assertSame(dienst.authenticator.getIBinder(), dienst.onBind(new Intent()));
		// addAccount answers with an intent for MainActivity under the "intent" key.
		Intent start = dienst.authenticator.addAccount(null, "io.brightlane.konto", null, null, null).getParcelable("intent");
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// With true as the default, the test fails if the key is missing instead of passing.
		assertEquals(false, dienst.authenticator.hasFeatures(null, null, null).getBoolean("booleanResult", true));
	}

	@Test
	public void syncDienstBindsOneAdapter() {
		BayDriveSyncDienst dienst = Robolectric.buildService(BayDriveSyncDienst.class).create().get();
		IBinder binder = dienst.onBind(new Intent());
		assertSame(dienst.syncAdapter.getValue().getSyncAdapterBinder(), binder);
		// A second bind must return the same binder.
		assertSame(binder, dienst.onBind(new Intent()));
	}

	/** Runs a sync on its own thread; dart plays the Dart side once the engine exists. */
	private long sync(Consumer<BinaryMessenger> dart) throws Exception {
		// onPerformSync waits for the Dart side, so it runs on its own thread while this thread
		// drives the main looper.
		FutureTask<SyncResult> task = new FutureTask<>(() -> {
			SyncResult result = new SyncResult();
			new AbgleichSyncAdapter(app, true).onPerformSync(null, null, "io.dorvetra.sense.abgleich.baydrive", null, result);
			return result;
		});
		new Thread(task).start();
		while (!task.isDone()) {
			// Runs the work posted to the main thread, such as the engine start and the channel
			// request.
			shadowOf(Looper.getMainLooper()).idle();
			if (dart != null && EngineHolder.engine != null) {
				// Plays the Dart side only once, as soon as the engine exists.
				dart.accept(EngineHolder.engine.executor.messenger);
				dart = null;
			}
			Thread.sleep(10);
		}
		// Each failed sync counts one I/O exception.
		return task.get().stats.numIoExceptions;
	}

	@Test
	public void syncStartsTheEngineWaitsForBereitAndAsksDart() throws Exception {
		List<List<MethodCall>> calls = new ArrayList<>();
		assertEquals(0, sync(dart -> {
			// The Dart side answers every "brightlane/abgleich" call with true and records it.
			calls.add(DartSide.answer(dart, "brightlane/abgleich", true));
			// The Dart side reports "bereit", which the sync waits for before asking.
			assertNull(DartSide.call(dart, "brightlane/abgleich", "bereit", null));
		}));
		// The sync's target is the argument of the first call.
		assertEquals("baydrive", calls.get(0).get(0).arguments);
	}

	@Test
	public void syncCountsAnIoErrorForAFalseAnswerAndWithoutChannel() throws Exception {
		BinaryMessenger dart = new BinaryMessenger();
		DartSide.answer(dart, "brightlane/abgleich", false);
		SyncState.channel = new MethodChannel(dart, "brightlane/abgleich");
		// Presetting channel and ready means the sync finds the Dart side already ready.
		SyncState.ready = true;
		// A false answer counts as one I/O error.
		assertEquals(1, sync(null));
		SyncState.channel = null;
		// Without a channel, the sync also records one I/O error.
		assertEquals(1, sync(null));
	}
}

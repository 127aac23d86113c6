package io.dorvetra.konto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import cache.EngineCache;

import engine.Engine;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class KontoAbgleichDienstTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		// Clears the recorded Dart-side state between tests.
		DartSide.reset();
	}

	/**
	 * Caches a new engine under the given name and returns the list of calls its
	 * "dorvetra/hintergrund" channel receives, each answered with null.
	 */
	private List<MethodCall> hintergrund(String engine) {
		Engine haupt = new Engine();
		EngineCache.getInstance().engines.put(engine, haupt);
		return DartSide.answer(haupt.executor.messenger, "dorvetra/hintergrund", null);
	}

	private void sende(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast before the next step reads the recorded
		// calls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void runsInTheForegroundAndReportsTheScreenToHaupt() {
		List<MethodCall> calls = hintergrund("haupt");
		ServiceController<KontoAbgleichDienst> dienst = Robolectric.buildService(KontoAbgleichDienst.class).create();
		ShadowService shadow = shadowOf(dienst.get());
		// Id 7 and channel "abgleich" are the values that Foreground and ApiCompat use.
		assertEquals(7, shadow.getLastForegroundNotificationId());
		assertEquals("abgleich", shadow.getLastForegroundNotification().getChannelId());
		assertTrue((shadow.getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		sende(Intent.ACTION_SCREEN_OFF);
		sende(Intent.ACTION_USER_PRESENT);
		dienst.destroy();
		sende(Intent.ACTION_SCREEN_OFF);
		assertEquals(List.of("aus", "entsperrt", "an"), calls.stream().map(call -> call.arguments).toList());
		assertEquals("bildschirm", calls.get(0).method);
	}

	@Test
	public void withoutHauptNothingIsSent() {
		// The engine is cached as "andere", so the service finds no "haupt" engine to report to.
		List<MethodCall> calls = hintergrund("andere");
		ServiceController<KontoAbgleichDienst> dienst = Robolectric.buildService(KontoAbgleichDienst.class).create();
		sende(Intent.ACTION_SCREEN_OFF);
		dienst.destroy();
		assertEquals(List.of(), calls);
	}
}

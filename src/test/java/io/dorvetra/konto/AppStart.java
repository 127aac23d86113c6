/*
 * Starts MainActivity under Robolectric and prints, sorted, the channel names answered on its
 * engine's messenger.
 */
package io.dorvetra.konto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: builds MainActivity in Robolectric and prints the channels its handlers answer. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("MainActivity gestartet; die App antwortet auf:");
		activity.engine.executor.messenger.appChannels().stream().sorted().forEach(name -> System.out.println("  " + name));
	}
}

/*
 * Robolectric tests of MeineGeraete. The activity builds its screen from profil.json and
 * paired_devices.json in the app's files dir: an account TextView, a ListView of rows with titel
 * and text keys, a hint and a button. wurzel picks the first child of the content view. zeilen
 * flattens the adapter items of every ListView in it into "titel / text" strings, so tests can
 * compare whole screens as lists.
 */
package io.dorvetra.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeineGeraeteTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void schreibe(String name, String inhalt) throws Exception {
		Files.writeString(new File(app.getFilesDir(), name).toPath(), inhalt);
	}

	private static ViewGroup wurzel(MeineGeraete activity) {
		// The activity's own layout is the single child of android.R.id.content, so its children
		// are the TextView, the list, the hint and the button in order.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Title and text of each row. */
	private static List<String> zeilen(MeineGeraete activity) {
		List<String> zeilen = new ArrayList<>();
		for (int i = 0; i < wurzel(activity).getChildCount(); i++) {
			// Only ListView children are read; the other views are checked by position in the
			// tests.
			if (wurzel(activity).getChildAt(i) instanceof ListView liste) {
				for (int j = 0; j < liste.getAdapter().getCount(); j++) {
					Map<?, ?> zeile = (Map<?, ?>) liste.getAdapter().getItem(j);
					zeilen.add(zeile.get("titel") + " / " + zeile.get("text"));
				}
			}
		}
		return zeilen;
	}

	@Test
	public void showsThisDeviceThenTheOwnDevicesByName() throws Exception {
		schreibe("profil.json", "{\"profil\": {\"id\": \"k1\", \"name\": \"Anna\"}, \"geraet\": \"Annas Handy\"}");
		// "Fremd" has isOwnDevice false and must not appear in the list.
		schreibe("paired_devices.json", "[{\"name\": \"Zimmer-PC\", \"plattform\": \"windows\", \"isOwnDevice\": true},"
				+ " {\"name\": \"Fremd\", \"plattform\": \"android\", \"isOwnDevice\": false},"
				+ " {\"name\": \"arbeits-mac\", \"plattform\": \"macos\", \"isOwnDevice\": true}]");
		MeineGeraete activity = Robolectric.setupActivity(MeineGeraete.class);
		assertEquals("Meine Geräte", activity.getTitle());
		assertEquals("Konto: Anna", ((TextView) wurzel(activity).getChildAt(0)).getText().toString());
		// This device comes first, then own devices by name ignoring case: a plain String order
		// would put "Zimmer-PC" before "arbeits-mac". The platform becomes the row text, so macos
		// shows as Mac and windows as Rechner (Windows).
		assertEquals(List.of("Annas Handy / Dieses Gerät", "arbeits-mac / Mac", "Zimmer-PC / Rechner (Windows)"), zeilen(activity));
	}

	@Test
	public void withoutDevicesShowsTheHintAndTheButtonLeadsToPairing() {
		MeineGeraete activity = Robolectric.setupActivity(MeineGeraete.class);
		// With no files, this device's row falls back to Build.MODEL and the hint starts with
		// "Noch keine weiteren Geräte".
		assertEquals(List.of(Build.MODEL + " / Dieses Gerät"), zeilen(activity));
		assertTrue(((TextView) wurzel(activity).getChildAt(1)).getText().toString().startsWith("Noch keine weiteren Geräte"));
		// The child at index 2 is the button; its click starts the GERAETE action, which resolves
		// to konto's MainActivity, and finishes this screen.
		wurzel(activity).getChildAt(2).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("io.brightlane.konto.GERAETE", intent.getAction());
		assertEquals("io.dorvetra.konto.MainActivity", app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		assertTrue(activity.isFinishing());
	}
}

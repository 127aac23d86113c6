/*
 * Builds the document provider's authority from the package name, for example
 * "io.dorvetra.sense.baydrive".
 */
package util;

import android.content.Context;

/** Authority des BayDrive-Dokumentenanbieters, wie sie das Manifest angibt */
public final class Authority {
	public static String get(Context context) {
		return context.getPackageName() + ".baydrive";
	}
}

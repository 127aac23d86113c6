/*
 * Marks an account as syncable for the app's sync adapter and turns on automatic sync for it.
 */
package sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

/** Richtet den automatischen Abgleich des Kontos ein */
public final class SyncSetup {
	/** Authority des Sync-Adapters, wie sie res/xml/abgleich.xml und das Manifest nennen */
	public static String authority(Context context) {
		// Example: package "io.dorvetra.sense" gives "io.dorvetra.sense.abgleich.baydrive".
		return context.getPackageName() + ".abgleich.baydrive";
	}

	public static void configure(Context context, Account account) {
		String authority = authority(context);
		ContentResolver.setIsSyncable(account, authority, 1);
		ContentResolver.setSyncAutomatically(account, authority, true);
	}
}

/*
 * Broadcast receiver that turns screen-off, screen-on and unlock broadcasts into "aus", "an" and
 * "entsperrt" and passes them to KontoAbgleichDienst.sendScreenEvent. Other actions are ignored.
 */
package screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.dorvetra.konto.KontoAbgleichDienst;

/** Meldet Bildschirm aus, an und Entsperren an die Engine "haupt" */
public final class ScreenReceiver extends BroadcastReceiver {
	public final KontoAbgleichDienst service;

	public ScreenReceiver(KontoAbgleichDienst service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			KontoAbgleichDienst.sendScreenEvent("aus");
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			KontoAbgleichDienst.sendScreenEvent("an");
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			KontoAbgleichDienst.sendScreenEvent("entsperrt");
		}
	}
}

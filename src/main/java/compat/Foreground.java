/*
 * Starts a service in the foreground under notification id 7 with the data sync service type,
 * which needs Android 10 or later.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Vordergrundstart ab Android 10, mit der Dienstart aus dem Manifest */
public final class Foreground {
	public static void start(Service service, Notification notification) {
		// Same id as the older branch; the type must match foregroundServiceType in the manifest.
		service.startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
	}
}

package io.dorvetra.sense;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.bridge.AbgleichSyncAdapter;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Stellt Android den Sync-Adapter für den Abgleich von Kalender und
 * Kontakten bereit.
 */
public final class BayDriveSyncDienst extends Service {
    // Der Sync-Adapter wird erst beim ersten Binden erzeugt.
    public final Lazy<AbgleichSyncAdapter> syncAdapter =
            LazyKt.lazy(() -> new AbgleichSyncAdapter(this, true));

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the binder of the same adapter instance, which is created only once.
        return syncAdapter.getValue().getSyncAdapterBinder();
    }
}

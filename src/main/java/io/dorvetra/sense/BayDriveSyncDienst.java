package io.dorvetra.sense;

import core.LazyValue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.bridge.AbgleichSyncAdapter;

/**
 * Stellt Android den Sync-Adapter für den Abgleich von Kalender und
 * Kontakten bereit.
 */
public final class BayDriveSyncDienst extends Service {
    // Der Sync-Adapter wird erst beim ersten Binden erzeugt.
    public final LazyValue syncAdapter =
            new LazyValue(() -> new AbgleichSyncAdapter(this));

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the binder of the same adapter instance, which is created only once.
        return ((AbgleichSyncAdapter) syncAdapter.get()).getSyncAdapterBinder();
    }
}

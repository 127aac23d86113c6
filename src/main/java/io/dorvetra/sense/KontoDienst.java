package io.dorvetra.sense;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.bridge.KontoAuthenticator;

/**
 * Stellt den Konto-Authenticator für das Sync-Konto bereit, unter dem der
 * Android-Abgleich (Kalender + Kontakte) läuft.
 */
public final class KontoDienst extends Service {
    public KontoAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so onBind always finds the authenticator set.
        authenticator = new KontoAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}

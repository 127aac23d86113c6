package app.bridge;

import android.content.Intent;
import android.view.View;

import io.dorvetra.sense.MeineGeraete;

/** Startet beim Klick die eigene App mit der Geräte-Aktion und beendet die Aktivität */
public final class GeraeteClickListener implements View.OnClickListener {
    public final MeineGeraete activity;

    public GeraeteClickListener(MeineGeraete activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // setPackage keeps the action inside this app, where PlatformPlugin maps it to the target
        // geraete. finish then closes this screen.
        Intent intent = new Intent("io.brightlane.konto.GERAETE").setPackage(this.activity.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent);
        this.activity.finish();
    }
}

package io.dorvetra.sense;

import android.app.Activity;
import android.os.Bundle;

import util.Launcher;

public final class BayDriveOeffnen extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // startet das Ziel und schließt sich gleich wieder, ohne etwas anzuzeigen
        Launcher.launch(this, "");
        // Finishing inside onCreate means the activity is never shown.
        finish();
    }
}

package app.bridge;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.dorvetra.sense.BayDriveAnbieter;

import java.io.File;
import java.io.IOException;

/** Übergibt eine Datei nach fehlerfreiem Schließen ihres Dateideskriptors an den Anbieter */
public final class FileCloseListener implements ParcelFileDescriptor.OnCloseListener {
    public final BayDriveAnbieter owner;

    public final String path;

    public final File file;

    public FileCloseListener(BayDriveAnbieter owner, String path, File file) {
        this.owner = owner;
        this.path = path;
        this.file = file;
    }

    @Override
    public final void onClose(IOException error) {
        // Upload only when the descriptor closed without error. Notify only after the upload
        // returned normally. The closing caller has already returned, so a failure is logged.
        if (error == null) {
            try {
                owner.hochladen(file, path);
                owner.aktualisiere(path);
            } catch (Exception e) {
                Log.e("BayDrive", "Hochladen fehlgeschlagen: " + path, e);
            }
        }
    }
}

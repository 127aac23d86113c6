package app.bridge;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.dorvetra.sense.BayDriveAnbieter;

import java.io.File;
import java.io.IOException;

/** Übergibt eine Datei nach fehlerfreiem Schließen ihres Dateideskriptors an den Anbieter */
public final class FileCloseListener implements ParcelFileDescriptor.OnCloseListener {
    public final BayDriveAnbieter owner;

    public final String fileName;

    public final File file;

    public FileCloseListener(BayDriveAnbieter owner, String str, File file) {
        this.owner = owner;
        this.fileName = str;
        this.file = file;
    }

    @Override
    public final void onClose(IOException iOException) {
        BayDriveAnbieter anbieter = this.owner;
        String type = this.fileName;
        File file = this.file;
        // Upload only when the descriptor closed without error. Notify only after the upload
        // returned normally. The closing caller has already returned, so a failure is logged.
        if (iOException == null) {
            try {
                anbieter.laden(file, type);
                anbieter.aktualisiere(type);
            } catch (Exception e) {
                Log.e("BayDrive", "Hochladen fehlgeschlagen: " + type, e);
            }
        }
    }
}

/*
 * Opens a provider folder in the system's file app; the document id is "baydrive:" plus path, so
 * "" opens the root.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;

/** Öffnet einen BayDrive-Ordner in der Dateien-App des Systems; "" ist die Wurzel */
public final class Launcher {
	public static void launch(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(DocumentsContract.buildDocumentUri(Authority.get(activity), "baydrive:" + path),
						DocumentsContract.Document.MIME_TYPE_DIR)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Throws ActivityNotFoundException when no app handles folder views.
		activity.startActivity(intent);
	}
}

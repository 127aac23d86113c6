/*
 * Exposes a remote folder tree as a document provider, turning every query and change into an HTTP
 * request against the base URL held in BayDriveState. Document IDs are "baydrive:" followed by a
 * slash-separated path whose first segment is a device, and the bare "baydrive:" is the level
 * listing the devices. Metadata and listings arrive as JSON from the "~api/info" and "~api/liste"
 * endpoints and become cursor rows through addRow. File contents are downloaded whole into the
 * cache directory before opening, and new files are written with PUT. After each change,
 * aktualisiere notifies the parent's children URI, the same URI that queryChildDocuments registers
 * for reloads.
 */
package io.dorvetra.sense

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import java.io.File
import java.util.LinkedHashSet
import org.json.JSONArray
import org.json.JSONObject
import app.bridge.FileCloseListener
import start.ContextRunnable
import util.Authority
import util.BayDriveState

class BayDriveAnbieter : android.provider.DocumentsProvider() {
    // Eigener Thread für die Uploads nach dem Schließen schreibbarer Dateien.
    private val handler: Handler by lazy {
        // The lazy delegate starts this thread only on the first access, which is the first
        // writable open; later opens reuse the same looper.
        val thread = HandlerThread("BayDriveAnbieter")
        thread.start()
        Handler(thread.looper)
    }

    override fun onCreate(): Boolean = true

    override fun queryRoots(projection: Array<String>?): Cursor {
        val cursor = MatrixCursor(projection ?: ROOT_PROJECTION)
        val ctx = context!!
        val prefs = ctx.getSharedPreferences("baydrive", Context.MODE_PRIVATE)
        // The preference defaults to true, so the root shows before it is ever set; when it is
        // false the cursor stays empty and the root disappears.
        if (!prefs.getBoolean("an", true)) return cursor
        // The root's document ID "baydrive:" reduces to an empty path, which the other methods
        // treat as the device level.
        cursor.newRow()
            .add(DocumentsContract.Root.COLUMN_ROOT_ID, "baydrive")
            .add(DocumentsContract.Root.COLUMN_FLAGS,
                DocumentsContract.Root.FLAG_SUPPORTS_CREATE or DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD)
            .add(DocumentsContract.Root.COLUMN_ICON, R.drawable.baseline_cloud)
            .add(DocumentsContract.Root.COLUMN_TITLE, "BayDrive")
            .add(DocumentsContract.Root.COLUMN_SUMMARY, "Deine Geräte und gemeinsame Ordner")
            .add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "baydrive:")
        return cursor
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DOCUMENT_PROJECTION)
        // Prefix removal and slash trimming turn "baydrive:/Laptop/Bilder/" into "Laptop/Bilder";
        // a path without a slash is a device or the root, so it is passed as root and gets no
        // rename or delete flags.
        val pfad = documentId.removePrefix("baydrive:").trim('/')
        addRow(cursor, documentId, JSONObject(holeJson("info", pfad)), !pfad.contains('/'))
        return cursor
    }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection ?: DOCUMENT_PROJECTION)
        val pfad = parentDocumentId.removePrefix("baydrive:").trim('/')
        // A 404 from the server surfaces here as FileNotFoundException via holeJson, and malformed
        // JSON as JSONException.
        val liste = JSONArray(holeJson("liste", pfad))
        for (i in 0 until liste.length()) {
            val eintrag = liste.getJSONObject(i)
            val name = eintrag.getString("name")
            // With parent "Laptop" and name "a.txt" this gives "baydrive:Laptop/a.txt"; at the top
            // level the name alone gives "baydrive:Laptop".
            val kindId = "baydrive:" + if (pfad.isEmpty()) name else "$pfad/$name"
            addRow(cursor, kindId, eintrag, pfad.isEmpty())
        }
        // Registering this URI lets aktualisiere's notifyChange on the same URI make open listings
        // reload.
        cursor.setNotificationUri(context!!.contentResolver,
            DocumentsContract.buildChildDocumentsUri(Authority.get(context!!), parentDocumentId))
        return cursor
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val pfad = documentId.removePrefix("baydrive:").trim('/')
        if (!pfad.contains('/')) throw UnsupportedOperationException("Geräte bleiben")
        // "Laptop/Bilder/a.jpg" renamed to " b.jpg" becomes "Laptop/Bilder/b.jpg", so the document
        // stays in its folder.
        val neu = pfad.substringBeforeLast('/', pfad) + "/" + displayName.trim()
        val ziel = baseUrl() + ordnerPfad(neu)
        // Overwrite "F" asks the server not to replace an existing target, so a name clash comes
        // back as an error status and becomes an IOException.
        val code = sendeAn("MOVE", pfad, mapOf("Destination" to ziel, "Overwrite" to "F"))
        if (code >= 300) throw java.io.IOException("BayDrive: $code")
        aktualisiere(pfad)
        return "baydrive:$neu"
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val pfad = documentId.removePrefix("baydrive:").trim('/')
        val cacheBasis = File(context!!.cacheDir, "baydrive")
        val cacheTeil = File(cacheBasis, pfad.trim())
        // Canonical paths resolve any ".." segments, so an ID pointing outside cache/baydrive is
        // rejected; the added separator also rejects the base directory itself, as for an empty
        // path.
        if (!cacheTeil.canonicalPath.startsWith(cacheBasis.canonicalPath + File.separator))
            throw java.io.FileNotFoundException(documentId)
        cacheTeil.parentFile?.mkdirs()
        // Erst komplett in den Cache laden, dann öffnen; schreibbar
        // geöffnete Dateien werden beim Schließen wieder hochgeladen.
        val will = mode.contains('w')
        // Traced by mode: "r" and "rw" download first; "w" and "wt" skip the download and keep or
        // create the cached file; "rwt" sets frisch but the 't' check below still skips the
        // download.
        val frisch = mode.contains('r') || !will || mode.contains("rw")
        if (frisch && !(will && mode.contains('t')))
            herunterladen(documentId, cacheTeil, "GET")
        else if (!cacheTeil.exists()) cacheTeil.createNewFile()
        if (!will) return ParcelFileDescriptor.open(cacheTeil, ParcelFileDescriptor.MODE_READ_ONLY)
        // parseMode turns the mode string into descriptor flags, and the close listener runs on
        // the handler's thread rather than the caller's.
        return ParcelFileDescriptor.open(
            cacheTeil, ParcelFileDescriptor.parseMode(mode),
            handler,
            FileCloseListener(this, pfad, cacheTeil)
        )
    }

    override fun deleteDocument(documentId: String) {
        val pfad = documentId.removePrefix("baydrive:").trim('/')
        if (!pfad.contains('/')) throw UnsupportedOperationException("Geräte bleiben")
        // Any status of 300 or more raises before aktualisiere, so listeners are notified only
        // after a successful delete.
        val code = sendeAn("DELETE", pfad, emptyMap())
        if (code >= 300) throw java.io.IOException("BayDrive: $code")
        aktualisiere(pfad)
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val eltern = parentDocumentId.removePrefix("baydrive:").trim('/')
        val kind = documentId.removePrefix("baydrive:").trim('/')
        // The empty root path contains every document; otherwise the trailing slash keeps
        // "Laptop/Bild" from counting as the parent of "Laptop/Bilder/x".
        return eltern.isEmpty() || kind.startsWith("$eltern/")
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val eltern = parentDocumentId.removePrefix("baydrive:").trim('/')
        // Creating at the top level would add a device, which the provider refuses.
        if (eltern.isEmpty()) throw UnsupportedOperationException("Nur in einem Gerät")
        val name = displayName.trim()
        // Ist der Name schon vergeben, wird hochgezählt: "Name (2).txt", "Name (3).txt", ...
        var endName = name
        run {
            val vorhanden = LinkedHashSet<String>()
            val liste = JSONArray(holeJson("liste", eltern))
            for (i in 0 until liste.length()) vorhanden.add(liste.getJSONObject(i).getString("name"))
            if (endName in vorhanden) {
                // The name splits at its last dot: with "Notiz.txt" and "Notiz (2).txt" taken, the
                // result is "Notiz (3).txt"; "Ordner" becomes "Ordner (2)", and ".bashrc" becomes
                // " (2).bashrc".
                val stamm = if ('.' in endName) endName.substringBeforeLast('.') else endName
                val endung = if ('.' in endName) "." + endName.substringAfterLast('.') else ""
                var i = 2
                // The loop ends because the set of existing names is finite.
                while ("$stamm ($i)$endung" in vorhanden) i++
                endName = "$stamm ($i)$endung"
            }
        }
        val pfad = "$eltern/$endName"
        val code: Int
        if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) {
            code = sendeAn("MKCOL", pfad, emptyMap())
        } else {
            // Ein leerer PUT legt die Datei an.
            val url = java.net.URL(baseUrl() + ordnerPfad(pfad))
            val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                // Fixed length 0 sends an empty body; closing the output stream before reading
                // responseCode completes the request.
                requestMethod = "PUT"; doOutput = true; setFixedLengthStreamingMode(0)
                connectTimeout = 10000; readTimeout = 60000
            }
            try { conn.outputStream.close(); code = conn.responseCode } finally { conn.disconnect() }
        }
        if (code >= 300) throw java.io.IOException("BayDrive: $code")
        aktualisiere(pfad)
        return "baydrive:$pfad"
    }

    // Lädt eine lokale Datei per PUT auf das Gerät hoch.
    fun hochladen(quelle: File, pfad: String) {
        // Public so code outside this class can call it; it performs blocking network I/O, which
        // Android refuses on the main thread.
        val url = java.net.URL(baseUrl() + ordnerPfad(pfad))
        val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
            // Streaming with the file's length avoids buffering the body in memory; the length is
            // read once, before copying starts.
            requestMethod = "PUT"; doOutput = true; setFixedLengthStreamingMode(quelle.length())
            connectTimeout = 10000; readTimeout = 60000
        }
        try {
            quelle.inputStream().use { rein -> conn.outputStream.use { raus -> rein.copyTo(raus) } }
            // responseCode is read only after the whole body was sent, and disconnect in the
            // finally block runs on both success and failure.
            if (conn.responseCode >= 300) throw java.io.IOException("BayDrive: ${conn.responseCode}")
        } finally { conn.disconnect() }
    }

    private fun baseUrl(): String {
        val ctx = context!!
        // Blocks the calling thread. ContextRunnable is posted to the main looper, then the URL is
        // polled every 200 ms for up to 15 s. Polling stops early once the "an" preference turns
        // false, and a still-missing URL ends in FileNotFoundException.
        if (BayDriveState.baseUrl == null) {
            // The runnable is only posted, not awaited, so the loop below does the waiting; a
            // later call with the URL still null posts it again.
            android.os.Handler(android.os.Looper.getMainLooper()).post(
                ContextRunnable(ctx, 3))
            // Bis zu 15 Sekunden auf den Start warten, solange BayDrive
            // eingeschaltet ist.
            val ende = System.currentTimeMillis() + 15_000
            while (BayDriveState.baseUrl == null &&
                ctx.getSharedPreferences("baydrive", Context.MODE_PRIVATE).getBoolean("an", true) &&
                System.currentTimeMillis() < ende) Thread.sleep(200)
        }
        // Both the switched-off preference and the 15-second timeout end in this same exception.
        return BayDriveState.baseUrl ?: throw java.io.FileNotFoundException("BayDrive ist aus")
    }

    private fun holeJson(art: String, pfad: String): String {
        // The base URL must end in a slash for this concatenation, and Uri.encode also encodes
        // slashes, so "Laptop/Bilder" travels as one query value.
        val url = java.net.URL(baseUrl() + "~api/" + art + "?pfad=" + Uri.encode(pfad))
        val verbindung = (url.openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 10000; readTimeout = 60000
        }
        try {
            // A 404 becomes FileNotFoundException and every other status of 300 or more an
            // IOException.
            if (verbindung.responseCode == 404) throw java.io.FileNotFoundException(pfad)
            if (verbindung.responseCode >= 300)
                throw java.io.IOException("BayDrive: ${verbindung.responseCode}")
            return verbindung.inputStream.bufferedReader().readText()
        } finally { verbindung.disconnect() }
    }

    private fun herunterladen(documentId: String, ziel: File, methode: String) {
        val pfad = documentId.removePrefix("baydrive:").trim('/')
        val url = java.net.URL(baseUrl() + ordnerPfad(pfad))
        val verbindung = (url.openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = methode; connectTimeout = 10000; readTimeout = 60000
        }
        try {
            // Every status of 300 or more is reported as FileNotFoundException, and the cache file
            // is overwritten from the start on success.
            if (verbindung.responseCode >= 300) throw java.io.FileNotFoundException(pfad)
            verbindung.inputStream.use { rein -> ziel.outputStream().use { raus -> rein.copyTo(raus) } }
        } finally { verbindung.disconnect() }
    }

    private fun addRow(cursor: MatrixCursor, documentId: String, obj: JSONObject, root: Boolean) {
        val name = obj.getString("name")
        // getString and getBoolean throw JSONException when the server omits "name" or "ordner".
        val ordner = obj.getBoolean("ordner")
        var flags = 0
        // Nur lesbare Einträge bekommen keine Flaggen; Geräte auf der
        // obersten Ebene lassen sich weder umbenennen noch löschen.
        if (!obj.optBoolean("nurLesen", false)) {
            // A writable file below a device gets WRITE, RENAME and DELETE; a writable device
            // folder gets only DIR_SUPPORTS_CREATE.
            flags = if (ordner) DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
                else DocumentsContract.Document.FLAG_SUPPORTS_WRITE
            if (!root) flags = flags or DocumentsContract.Document.FLAG_SUPPORTS_RENAME or
                DocumentsContract.Document.FLAG_SUPPORTS_DELETE
        }
        // The MIME type comes from the lowercased extension, so "Foto.JPG" gives "jpg"; a name
        // without a dot yields an empty extension and falls back to "application/octet-stream".
        // Files need "groesse" while folders leave the size null.
        cursor.newRow()
            .add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId)
            .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, name)
            .add(DocumentsContract.Document.COLUMN_MIME_TYPE,
                if (ordner) DocumentsContract.Document.MIME_TYPE_DIR
                else MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                    ?: "application/octet-stream")
            .add(DocumentsContract.Document.COLUMN_FLAGS, flags)
            .add(DocumentsContract.Document.COLUMN_SIZE, if (ordner) null else obj.getLong("groesse"))
            .add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, obj.getLong("geaendert"))
    }

    // Nach jeder Änderung den Ordner neu malen lassen.
    fun aktualisiere(pfad: String) {
        // "Laptop/a.txt" notifies "baydrive:Laptop", while a top-level "Laptop" yields an empty
        // folder and notifies the root "baydrive:".
        val ordner = pfad.substringBeforeLast('/', "")
        context!!.contentResolver.notifyChange(
            DocumentsContract.buildChildDocumentsUri(
                Authority.get(context!!), "baydrive:$ordner"), null)
    }

    private fun sendeAn(methode: String, pfad: String, kopf: Map<String, String>): Int {
        val url = java.net.URL(baseUrl() + ordnerPfad(pfad))
        val verbindung = url.openConnection() as java.net.HttpURLConnection
        try { verbindung.requestMethod = methode } catch (e: java.net.ProtocolException) {
            // HttpURLConnection kennt die WebDAV-Methoden MOVE und MKCOL nicht: direkt setzen
            java.net.HttpURLConnection::class.java.getDeclaredField("method")
                .apply { isAccessible = true }.set(verbindung, methode)
        }
        verbindung.connectTimeout = 10000; verbindung.readTimeout = 60000
        // Headers must be set before responseCode, because reading it opens the connection and
        // sends the request.
        for ((k, v) in kopf) verbindung.setRequestProperty(k, v)
        // Only the status is returned and no body is read; each caller treats 300 or more as
        // failure.
        try { return verbindung.responseCode } finally { verbindung.disconnect() }
    }

    companion object {
        /**
         * Used when a caller passes a null projection; every column addRow and queryRoots fill is
         * included.
         */
        val ROOT_PROJECTION = arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_ICON, DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY, DocumentsContract.Root.COLUMN_DOCUMENT_ID,
        )
        val DOCUMENT_PROJECTION = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        )

        // Zerlegt den Pfad an '/', verwirft leere Teile und kodiert jeden Teil für die URL.
        fun ordnerPfad(pfad: String): String =
            pfad.split("/").filter { it.isNotEmpty() }.joinToString("/") { Uri.encode(it) }
    }
}

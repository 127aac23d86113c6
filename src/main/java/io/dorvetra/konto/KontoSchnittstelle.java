/*
 * Content provider that hands basic account data to callers through call() only; every table-style
 * operation is inert. A caller must be this app's own uid or hold a matching signature, otherwise
 * a SecurityException is thrown. For the method "stand" it reads profil.json and
 * paired_devices.json from the app's files directory and packs them into a Bundle. Read or parse
 * failures are swallowed and produce empty values rather than errors.
 */
package io.dorvetra.konto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gibt Apps mit derselben Signatur die Konto-Grundwerte heraus
 * (Kennung, Name, gekoppelte Geräte).
 */
public final class KontoSchnittstelle extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override
    public Bundle call(String methode, String authority, Bundle extras) {
        Context context = getContext();
        // Konto-Grundwerte nur für die eigene oder gleich signierte Apps.
        if (context == null) throw new SecurityException("Nur fuer Velmora-Apps");
        // The check runs before the method name is looked at, so an unknown method from a foreign
        // app still gets a SecurityException rather than null.
        int uid = Binder.getCallingUid();
        boolean eigene = uid == android.os.Process.myUid()
                || context.getPackageManager().checkSignatures(
                        uid, android.os.Process.myUid()) == PackageManager.SIGNATURE_MATCH;
        if (!eigene) throw new SecurityException("Nur fuer Velmora-Apps");
        // Any method other than "stand" returns null.
        if (!methode.equals("stand")) return null;
        File dir = context.getFilesDir();
        JSONObject profil = null;
        try {
            File p = new File(dir, "profil.json");
            // Only the nested "profil" object is used; a missing file or bad JSON leaves profil
            // null.
            if (p.exists()) profil = new JSONObject(FilesKt.readText(p, Charsets.UTF_8)).optJSONObject("profil");
        } catch (Exception ignored) {}

        Bundle b = new Bundle();
        b.putInt("version", 1);
        // optString returns an empty string for a missing key, so kennung is null only when no
        // profile was read.
        String kennung = profil != null ? profil.optString("id") : null;
        // Example: profil {"id":"k1"} gives konto=true and kennung "k1"; no profile gives
        // konto=false and kennung "".
        b.putBoolean("konto", kennung != null && !kennung.isEmpty());
        b.putString("kennung", kennung != null ? kennung : "");
        b.putString("name", profil != null ? profil.optString("name", "") : "");

        JSONArray geraete = new JSONArray();
        try {
            File f = new File(dir, "paired_devices.json");
            JSONArray liste = null;
            if (f.exists()) {
                String inhalt = StringsKt.trim(FilesKt.readText(f, Charsets.UTF_8)).toString();
                // Accepts either a bare array or an object holding the array under "devices".
                if (inhalt.startsWith("[")) {
                    liste = new JSONArray(inhalt);
                } else {
                    liste = new JSONObject(inhalt).optJSONArray("devices");
                }
            }
            if (liste != null) for (int i = 0; i < liste.length(); i++) {
                JSONObject d = liste.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (d == null) continue;
                // Keys are renamed for the caller: isOwnDevice becomes "eigenes", and a missing or
                // null plattform becomes "".
                geraete.put(new JSONObject()
                        .put("id", d.optString("id"))
                        .put("name", d.optString("name"))
                        .put("eigenes", d.optBoolean("isOwnDevice"))
                        .put("plattform", d.isNull("plattform") ? "" : d.optString("plattform")));
            }
        } catch (Exception ignored) {}
        // The list is passed as a JSON string; after a parse error midway, the devices added so
        // far are still returned.
        b.putString("geraete", geraete.toString());
        return b;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }

    @Override
    public int delete(Uri uri, String s, String[] a) { return 0; }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}

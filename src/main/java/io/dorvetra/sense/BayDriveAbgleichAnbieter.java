/*
 * Every operation is a no-op. Queries and type lookups return null, inserts return no URI, and
 * deletes and updates report zero affected rows. onCreate returns true, so the provider counts as
 * loaded.
 */
package io.dorvetra.sense;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Leerer Anbieter für den Kalender/Kontakte-Abgleich: liefert auf alle
 * Anfragen nichts und ändert nichts.
 */
public final class BayDriveAbgleichAnbieter extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}

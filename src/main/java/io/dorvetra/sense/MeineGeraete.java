/*
 * Builds the "Meine Geräte" screen in code, without a layout file. It reads the account name and
 * this device's name from profil.json. It lists this device first, followed by the paired entries
 * from paired_devices.json that are marked as own devices. An optional account line, the list, an
 * empty-state hint and a pairing button are stacked vertically. Any Throwable from setup leaves
 * onCreate unchanged through rethrow.
 */
package io.dorvetra.sense;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import order.DeviceOrder;

import app.bridge.GeraeteClickListener;

/**
 * "Meine Geräte": zeigt dieses Gerät und die gekoppelten eigenen Geräte
 * aus paired_devices.json an.
 */
public final class MeineGeraete extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setTitle(getString(R.string.meine_geraete));

            String kontoName = "";
            String eigenerName = "";
            String profilJson = null;
            // A missing or unreadable file leaves profilJson null, so the defaults below apply.
            try {
                File f = new File(getFilesDir(), "profil.json");
                profilJson = f.exists() ? FilesKt.readText(f, Charsets.UTF_8) : null;
            } catch (Exception ignored) {}
            // Parse errors are not caught locally; they leave onCreate through the outer handler.
            JSONObject profil = profilJson != null ? new JSONObject(profilJson) : null;
            if (profil != null) {
                // The account name comes from the nested "profil" object, while the device name
                // comes from the top-level "geraet" key.
                JSONObject konto = profil.optJSONObject("profil");
                if (konto != null) kontoName = konto.optString("name", "");
                eigenerName = profil.optString("geraet", "");
            }
            // Example: with no "geraet" entry, the first row shows the device model reported by
            // the system.
            if (eigenerName.isEmpty()) eigenerName = Build.MODEL;

            final List<Map<String, String>> daten = new ArrayList<>();
            // This row is always first and is never sorted with the paired devices.
            daten.add(MapsKt.mapOf(new Pair<>("titel", eigenerName), new Pair<>("text", "Dieses Gerät")));

            String pairedJson = null;
            try {
                File pf = new File(getFilesDir(), "paired_devices.json");
                pairedJson = pf.exists() ? FilesKt.readText(pf, Charsets.UTF_8) : null;
            } catch (Exception ignored) {}

            // Here the file must hold a top-level JSON array; any other shape throws.
            JSONArray fremde = pairedJson != null ? new JSONArray(pairedJson) : new JSONArray();
            // nur eigene Geräte (isOwnDevice)
            List<JSONObject> eigene = new ArrayList<>();
            for (int i = 0; i < fremde.length(); i++) {
                // getJSONObject throws if an entry is not an object.
                JSONObject fg = fremde.getJSONObject(i);
                if (fg.optBoolean("isOwnDevice")) eigene.add(fg);
            }
            List sortiert;
            // Lists with zero or one element need no ordering and are copied as they are.
            if (eigene.size() <= 1) {
                sortiert = CollectionsKt.toList(eigene);
            } else {
                Object[] feld = eigene.toArray(new Object[0]);
                // Order is decided entirely by DeviceOrder with argument 1.
                Arrays.sort(feld, new DeviceOrder(1));
                sortiert = ArraysKt.asList(feld);
            }
            // The cast is unchecked, but every element came from the eigene list of JSONObjects.
            for (JSONObject d : (List<JSONObject>) sortiert) {
                String name = d.optString("name");
                String plattform = d.optString("plattform");
                // A missing plattform yields "" from optString and falls through to the generic
                // "Gerät".
                String beschr = switch (plattform) {
                    case "android" -> "Handy oder Tablet (Android)";
                    case "ios" -> "iPhone oder iPad";
                    case "macos" -> "Mac";
                    case "windows" -> "Rechner (Windows)";
                    case "linux" -> "Rechner (Linux)";
                    default -> "Gerät";
                };
                daten.add(MapsKt.mapOf(new Pair<>("titel", name), new Pair<>("text", beschr)));
            }

            // Converts 16 dp to pixels for this screen; at a density of 2.0 this gives 32 px.
            final int p16 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            LinearLayout wurzel = new LinearLayout(this);
            wurzel.setOrientation(LinearLayout.VERTICAL);

            if (!kontoName.isEmpty()) {
                TextView hinweis = new TextView(this);
                hinweis.setText("Konto: " + kontoName);
                // The smaller 8 dp bottom padding keeps the account line close to the list below
                // it.
                hinweis.setPadding(p16, p16, p16,
                        (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                hinweis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                wurzel.addView(hinweis);
            }

            ListView liste = new ListView(this);
            SimpleAdapter ad = new SimpleAdapter(
                    this,
                    daten,
                    android.R.layout.simple_list_item_2,
                    new String[]{"titel", "text"},
                    new int[]{android.R.id.text1, android.R.id.text2}
            );
            liste.setAdapter(ad);
            // Height 0 with weight 1 lets the list take all space left over by the other views.
            wurzel.addView(liste, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            // Only the paired devices decide this; the list still shows this device's row above
            // the hint.
            if (sortiert.isEmpty()) {
                TextView leer = new TextView(this);
                leer.setText("Noch keine weiteren Geräte. Kopple ein Gerät und wähle "
                        + "\u201eDas sind alles meine Geräte\u201c.");
                leer.setPadding(p16, p16, p16, p16);
                wurzel.addView(leer);
            }

            Button koppeln = new Button(this);
            koppeln.setText("Gerät koppeln");
            koppeln.setGravity(Gravity.CENTER);
            koppeln.setOnClickListener(new GeraeteClickListener(this));
            LinearLayout.LayoutParams koppelnLp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int p8 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            koppelnLp.setMargins(p16, p8, p16, p16);
            wurzel.addView(koppeln, koppelnLp);

            setContentView(wurzel);
        } catch (Throwable t) {
            // rethrow never returns; the throw only satisfies the compiler's need for a
            // terminating statement.
            throw rethrow(t);
        }
    }

    /** Reicht geprüfte Ausnahmen unverändert als ungeprüfte weiter. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unwrapped even
        // if it is checked.
        throw (T) thrown;
    }
}

/*
 * Stores bookmarks, history and downloads as three JSON lists in the app's files directory, each
 * loaded once in the constructor and rewritten in full by speichern after a change. Entries use
 * one-letter keys, and download-only fields are written only when set. On first run a few default
 * bookmarks are added. History is kept newest first and cut to VERLAUF_MAX entries.
 */
package de.velvitia.browser;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// JSON-Dateien für Lesezeichen, Verlauf und Downloads im App-Ordner.
final class Speicher {

    /**
     * One list entry; zeit is milliseconds, pfad, mime and groesse are only filled for downloads.
     */
    static final class Eintrag {
        String titel, url;
        long zeit;
        String pfad, mime;       // Downloads: Ablageort und Art
        long groesse;

        Eintrag(String titel, String url, long zeit) {
            this.titel = titel; this.url = url; this.zeit = zeit;
        }
    }

    final File ordner;
    final List<Eintrag> lesezeichen, verlauf, downloads;

    // Höchstzahl der Verlaufseinträge
    static final int VERLAUF_MAX = 3000;

    Speicher(Context c) {
        ordner = c.getFilesDir();
        lesezeichen = laden("lesezeichen.json");
        verlauf = laden("verlauf.json");
        downloads = laden("downloads.json");
        // Checked after laden: an unreadable bookmarks file has already been renamed away, so it
        // too counts as a first run and receives the defaults.
        boolean erstesmal = !new File(ordner, "lesezeichen.json").exists();
        if (lesezeichen.isEmpty() && erstesmal) {
            lesezeichen.add(new Eintrag("Beispielseite", "https://start.example/", 0));
            lesezeichen.add(new Eintrag("YouTube", "https://www.youtube.com/", 0));
            lesezeichen.add(new Eintrag("Wikipedia", "https://de.wikipedia.org/", 0));
            lesezeichen.add(new Eintrag("Tagesschau", "https://www.tagesschau.de/", 0));
            lesezeichen.add(new Eintrag("Firefox-Erweiterungen", "https://addons.mozilla.org/de/android/", 0));
            speichern("lesezeichen.json", lesezeichen);
        }
    }

    /**
     * A missing file gives an empty list; any read or parse failure renames the file to ".defekt"
     * and returns what was parsed up to then.
     */
    List<Eintrag> laden(String datei) {
        List<Eintrag> liste = new ArrayList<>();
        try {
            File f = new File(ordner, datei);
            if (!f.isFile()) return liste;
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[(int) f.length()];
            int n = 0, r;
            try { while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r; }
            finally { in.close(); }
            JSONArray a = new JSONArray(new String(buf, 0, n, "UTF-8"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Eintrag e = new Eintrag(o.optString("t"), o.optString("u"), o.optLong("z"));
                // Absent keys come back as null for pfad and mime and as 0 for groesse, mirroring
                // the optional writes in speichern.
                e.pfad = o.optString("p", null);
                e.mime = o.optString("m", null);
                e.groesse = o.optLong("g");
                liste.add(e);
            }
        } catch (Exception e) {
            // unlesbare Datei zur Seite legen, damit das nächste Speichern sie nicht überschreibt
            new File(ordner, datei).renameTo(new File(ordner, datei + ".defekt"));
        }
        return liste;
    }

    void speichern(String datei, List<Eintrag> liste) {
        try {
            JSONArray a = new JSONArray();
            for (Eintrag e : liste) {
                JSONObject o = new JSONObject();
                o.put("t", e.titel);
                o.put("u", e.url);
                o.put("z", e.zeit);
                if (e.pfad != null) o.put("p", e.pfad);
                if (e.mime != null) o.put("m", e.mime);
                if (e.groesse > 0) o.put("g", e.groesse);
                a.put(o);
            }
            // The list goes to a side file first and is then renamed over the target, so a failed
            // write leaves the old file in place.
            File neu = new File(ordner, datei + ".neu");
            FileOutputStream out = new FileOutputStream(neu);
            try { out.write(a.toString().getBytes("UTF-8")); }
            finally { out.close(); }
            neu.renameTo(new File(ordner, datei));   // Datei ersetzen
        } catch (Exception e) { }
    }

    void lesezeichenSpeichern() { speichern("lesezeichen.json", lesezeichen); }
    void verlaufSpeichern() { speichern("verlauf.json", verlauf); }
    void downloadsSpeichern() { speichern("downloads.json", downloads); }

    boolean istLesezeichen(String url) {
        for (Eintrag e : lesezeichen) if (e.url.equals(url)) return true;
        return false;
    }

    /**
     * Adds the URL if absent, otherwise removes its first match; a null or empty title falls back
     * to the URL.
     */
    void lesezeichenUmschalten(String titel, String url) {
        for (int i = 0; i < lesezeichen.size(); i++)
            if (lesezeichen.get(i).url.equals(url)) {
                lesezeichen.remove(i);
                lesezeichenSpeichern();
                return;
            }
        lesezeichen.add(new Eintrag(titel == null || titel.length() == 0 ? url : titel,
                url, System.currentTimeMillis()));
        lesezeichenSpeichern();
    }

    // einen Besuch merken; about:-, moz-extension:- und data:-Adressen zählen nicht
    void besucht(String titel, String url) {
        if (url == null || url.startsWith("about:") || url.startsWith("moz-extension:")
                || url.startsWith("data:")) return;
        // Only an immediate repeat merges: A, A gives one entry, while A, B, A gives three.
        if (!verlauf.isEmpty() && verlauf.get(0).url.equals(url)) {
            // dieselbe Seite wie zuletzt: Zeit aktualisieren, Titel nachtragen
            Eintrag oben = verlauf.get(0);
            if (titel != null && titel.length() > 0) oben.titel = titel;
            oben.zeit = System.currentTimeMillis();
        } else {
            verlauf.add(0, new Eintrag(titel == null ? url : titel, url, System.currentTimeMillis()));
        }
        while (verlauf.size() > VERLAUF_MAX) verlauf.remove(verlauf.size() - 1);
        verlaufSpeichern();
    }

    // Titel des jüngsten Verlaufseintrags nachtragen
    void titelNachtragen(String url, String titel) {
        // Only the newest entry is touched, and it is saved only when its URL matches and the
        // title really changes.
        if (verlauf.isEmpty() || titel == null || titel.length() == 0) return;
        Eintrag oben = verlauf.get(0);
        if (oben.url.equals(url) && !titel.equals(oben.titel)) {
            oben.titel = titel;
            verlaufSpeichern();
        }
    }
}

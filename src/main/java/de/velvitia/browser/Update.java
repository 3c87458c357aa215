/*
 * Checks a vendor server for a newer signed release and downloads it with a checksum check. suchen
 * posts the product name through anfrage. It accepts only a payload whose RSA signature verifies
 * against the embedded key, compares versions with neuer, and requires a 64-digit hex SHA-256 and
 * an https download address on the server's domain before it fills Info.version. The caller then
 * passes Info.url and Info.sha to laden, which streams the file, reports progress through
 * Fortschritt and deletes the file on any mismatch or failure. All methods are static and keep no
 * state between calls.
 */
package de.velvitia.browser;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Sucht und laedt Updates. Geladen wird nur von der eigenen Adresse,
 * und eine neue Version ohne gueltige Unterschrift wird nicht angenommen.
 * Verbindung ueber HttpURLConnection, Signatur ueber java.security.
 */
final class Update {

    /**
     * Base address for every anfrage path; eigeneAdresse checks download addresses against the
     * same host as separate string literals, so changing the host means changing both.
     */
    static final String SERVER = System.getProperty("glx.updateserver", "https://vendor.example");
    static final String PRODUKT = "glx-browser";

    /** Oeffentlicher Schluessel (DER, Base64) zur Pruefung der Unterschrift. */
    static final String SCHLUESSEL =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzWaCDPOVv866BzQNHDbO"
      + "Gahx1TBNb5w62mkbuWKedw7M5JfKOFwmO2otydehKQm71+mjmvng3JXjxICDmmNw"
      + "6gHkPxe7dzFtFadekJK1ISGmfD1fLefKig1H2KLr6nfB7T1uyBPJLUJa1B37fbP+"
      + "RsHLcAVlqj2FScPjTlFE2+yYflxgVtZoSaFK2yxEG1MPuSqT/ikj+WXcPNZ5BKWB"
      + "lmDXSJMo5KO/mNR0OOyjgbHun3J23v4Brjb2IOoqIoQDJjt/lNJfNRUUTFKGkHA0"
      + "qpPdNI7fCDjQ8Gg+lt1RYu64Tr7Umy5y4uT/LmXps4ZGXpiGB6aT7/jSNKk8dpsT"
      + "dQIDAQAB";

    /**
     * Receives whole percentages from laden, once per change of value, and only when the server
     * sends a content length.
     */
    interface Fortschritt { void prozent(int p); }

    /** Ergebnis einer Versionsabfrage. */
    static final class Info {
        /**
         * Set only after the signature, product, checksum and address checks all pass, so a
         * non-null version means url and sha are usable.
         */
        String version;     // neue Version, sonst null
        String url;
        String sha;
        /**
         * Taken from the unsigned part of the reply; no check in this class covers it.
         */
        String hinweis = "";   // Hinweis des Servers, nicht signiert
        String fehler;      // Fehlertext, sonst null
    }

    /**
     * Masks each byte to 0..255 and pads it to two lowercase digits, e.g. -1 becomes "ff" and 10
     * becomes "0a"; a 32-byte SHA-256 digest gives the 64 characters that suchen demands.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return s.toString();
    }

    /** Prueft eine RSA-SHA256-Signatur. true nur bei korrekter Unterschrift. */
    static boolean signaturPruefen(String nutzlast, String sig) {
        // Null or empty input is rejected before any key work; an empty signature string still
        // reaches verify and fails there or in the catch.
        if (nutzlast == null || sig == null || nutzlast.length() == 0) return false;
        try {
            // The key is decoded on every call; any Base64, key or algorithm error lands in the
            // catch and yields false instead of an exception.
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(SCHLUESSEL, Base64.DEFAULT)));
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(pub);
            // The payload is verified as its exact UTF-8 bytes before any parsing, so the
            // signature must cover the very JSON text sent in versionNutzlast.
            v.update(nutzlast.getBytes("UTF-8"));
            return v.verify(Base64.decode(sig, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** true, wenn a neuer ist als b (Zahlen-Vergleich pro Abschnitt). */
    static boolean neuer(String a, String b) {
        // Sections are compared numerically from left to right, with missing sections counted as
        // 0, so "1.10" beats "1.9" and "1.2" equals "1.2.0"; split takes a regex, hence the
        // escaped dot.
        String[] af = a.split("\\.");
        String[] bf = b.split("\\.");
        int n = Math.max(af.length, bf.length);
        for (int i = 0; i < n; i++) {
            int ai = 0, bi = 0;
            // Non-digits are stripped first, so "3-beta" reads as 3; a section left empty, or too
            // large for an int, throws and counts as 0.
            try { if (i < af.length) ai = Integer.parseInt(af[i].replaceAll("\\D", "")); }
            catch (Exception e) { ai = 0; }
            try { if (i < bf.length) bi = Integer.parseInt(bf[i].replaceAll("\\D", "")); }
            catch (Exception e) { bi = 0; }
            if (ai != bi) return ai > bi;
        }
        // Equal in every section means not newer, so the same version never counts as an update.
        return false;
    }

    /** true, wenn die Adresse per https auf den eigenen Server zeigt,
     *  direkt oder als Unterdomain. */
    static boolean eigeneAdresse(String adresse) {
        try {
            URL u = new URL(adresse);
            String h = u.getHost().toLowerCase(Locale.ROOT);
            // The host is lower-cased first so that case variants match; the endsWith test with a
            // leading dot admits subdomains but not other hosts that merely end in the same
            // letters.
            if (!u.getProtocol().equals("https")) return false;
            return h.equals("vendor.example") || h.endsWith(".vendor.example");
        } catch (Exception e) {
            return false;
        }
    }

    /** POST an den Update-Server. Ergebnis hat das HTTP-Statusfeld. */
    static JSONObject anfrage(String pfad, JSONObject body) throws Exception {
        // The body is written before getResponseCode, which completes the request and reads the
        // status.
        HttpURLConnection con = (HttpURLConnection)
            new URL(SERVER + pfad).openConnection();
        con.setConnectTimeout(12000);
        con.setReadTimeout(12000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream os = con.getOutputStream();
        os.write(body.toString().getBytes("UTF-8"));
        os.close();
        int code = con.getResponseCode();
        // Error statuses are read from the error stream so that the server's error body is still
        // parsed; that stream can be null, which leaves txt empty.
        InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
        String txt = "";
        if (in != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            in.close();
            txt = buf.toString("UTF-8");
        }
        JSONObject antwort;
        // A body that is empty or not a JSON object yields an empty object instead of an
        // exception, so callers can rely on _status alone.
        try {
            antwort = new JSONObject(txt);
        } catch (Exception e) {
            antwort = new JSONObject();
        }
        // put overwrites any _status field the server itself sent; suchen treats only 200 as
        // success.
        antwort.put("_status", code);
        return antwort;
    }

    /** Sucht eine neuere, signierte Version. Nur gueltig signierte Angaben
     *  ergeben ein Update. */
    static Info suchen(String aktuell, boolean deutsch) {
        Info r = new Info();
        try {
            JSONObject q = new JSONObject();
            q.put("produkt", PRODUKT);
            JSONObject a = anfrage("/wp-json/glx/v1/version", q);
            // Any non-200 status is reported as the server not answering; network errors go to the
            // catch at the end instead.
            if (a.optInt("_status") != 200) {
                r.fehler = deutsch ? "Der Update-Server antwortet gerade nicht."
                                   : "The update server is not answering right now.";
                return r;
            }
            r.hinweis = a.optString("versionHinweis", "");
            String nutz = a.optString("versionNutzlast", "");
            String sig = a.optString("versionSignatur", "");
            // Example: a reply with version "2.0" but no signature, with the current version
            // "1.5", gives only the error text; version stays null either way, so nothing is
            // downloaded.
            if (nutz.length() == 0 || sig.length() == 0) {
                // Ohne Signatur wird keine neue Version angenommen.
                String vv = a.optString("version", "");
                if (vv.length() > 0 && neuer(vv, aktuell))
                    r.fehler = deutsch
                        ? "Auf dem Server liegt Version " + vv + ", aber ohne g\u00fcltige Unterschrift. Es wird nichts geladen."
                        : "The server has version " + vv + ", but without a valid signature. Nothing is downloaded.";
                return r;
            }
            if (!signaturPruefen(nutz, sig)) {
                r.fehler = deutsch ? "Die Angabe zur neuen Version tr\u00e4gt keine g\u00fcltige Unterschrift."
                                   : "The new version info has no valid signature.";
                return r;
            }
            JSONObject v = new JSONObject(nutz);
            String prod = v.optString("produkt", "");
            // A missing produkt field is accepted; only a different non-empty one is rejected.
            if (prod.length() > 0 && !prod.equals(PRODUKT)) {
                r.fehler = deutsch ? "Die Angabe geh\u00f6rt zu einem anderen Programm."
                                   : "The info belongs to another program.";
                return r;
            }
            // Only the signed version counts; a signed payload without one offers no update.
            String vv = v.optString("version", "");
            if (neuer(vv, aktuell)) {
                // Lower-casing lets the server send upper-case hex and still match the output of
                // hex() in laden.
                r.sha = v.optString("sha256", "").toLowerCase(Locale.ROOT);
                r.url = v.optString("downloadUrl", "");
                // Checksum and address are checked only when the version is newer; an older or
                // equal version returns with both version and fehler null.
                if (!r.sha.matches("[0-9a-f]{64}")) {
                    r.fehler = deutsch ? "In der Angabe zur neuen Version fehlt die Pr\u00fcfsumme."
                                       : "The new version info has no checksum.";
                    return r;
                }
                if (!eigeneAdresse(r.url)) {
                    r.fehler = deutsch ? "Die Adresse der neuen Version zeigt nicht auf vendor.example."
                                       : "The new version address does not point to vendor.example.";
                    return r;
                }
                r.version = vv;
            }
        } catch (Exception e) {
            // Any exception, including a parse error in the signed payload, is reported as a
            // connection failure.
            r.fehler = deutsch ? "Keine Verbindung zum Update-Server."
                               : "No connection to the update server.";
        }
        return r;
    }

    /** Laedt eine Datei und gleicht die Pruefsumme ab. null = in Ordnung,
     *  sonst Fehlertext. Eine nicht passende Datei wird sofort geloescht. */
    static String laden(String url, File ziel, String sha, boolean deutsch,
                        Fortschritt fort) {
        try {
            HttpURLConnection con = (HttpURLConnection)
                new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            // getResponseCode connects and follows any redirects; getURL then returns the final
            // address, which is why the host check comes after this call.
            int code = con.getResponseCode();
            // Umleitungen duerfen die eigene Adresse nicht verlassen.
            if (!eigeneAdresse(con.getURL().toString())) {
                con.disconnect();
                return deutsch ? "Die Umleitung f\u00fchrt von vendor.example weg."
                               : "The redirect leads away from vendor.example.";
            }
            // A non-200 status returns before the file is opened, so ziel is not touched.
            if (code != 200) { con.disconnect(); return "HTTP " + code; }
            // This is -1 when the server sends no length, which turns off the progress reports
            // below.
            long gesamt = con.getContentLength();
            MessageDigest sum = MessageDigest.getInstance("SHA-256");
            InputStream in = con.getInputStream();
            OutputStream aus = new FileOutputStream(ziel);
            try {
                byte[] buf = new byte[65536];
                long getan = 0;
                int letzter = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    aus.write(buf, 0, n);
                    sum.update(buf, 0, n);
                    getan += n;
                    if (gesamt > 0) {
                        // Example: with gesamt 200000 and getan 65536 this gives 32; letzter
                        // suppresses repeat calls for the same percentage.
                        int p = (int) (getan * 100 / gesamt);
                        if (p != letzter && fort != null) { letzter = p; fort.prozent(p); }
                    }
                }
            } finally {
                in.close();
                aus.close();
            }
            // sha must be lowercase hex, as hex() produces; suchen ensures this.
            if (!hex(sum.digest()).equals(sha)) {
                ziel.delete();
                return deutsch ? "Die geladene Datei stimmt nicht mit der Pr\u00fcfsumme \u00fcberein und wurde gel\u00f6scht."
                               : "The downloaded file does not match the checksum and was deleted.";
            }
            return null;
        } catch (Exception e) {
            // Also removes a partly written file after a read or write error; e.getMessage() may
            // be null and then appears as "null" in the text.
            ziel.delete();
            return (deutsch ? "Download fehlgeschlagen: " : "Download failed: ") + e.getMessage();
        }
    }
}

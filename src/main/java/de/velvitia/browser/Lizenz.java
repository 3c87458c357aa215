package de.velvitia.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lizenzprüfung gegen den Lizenzserver.
 *
 * Schlüsselarten (nach Präfix):
 *   GLX-…  normale Lizenz
 *   GLXE-… Entwickler-Lizenz
 *   GLXM-… Master-Lizenz
 * Dazu ein Master-Schlüssel, dessen Hash fest im Code steht; er wird nie
 * gegen den Server geprüft.
 *
 * Ohne gültigen Schlüssel läuft die App als Testversion: TESTTAGE Tage ab
 * Erststart.
 *
 * Prüfung: Der Server antwortet signiert. Gültig ist nur eine Nutzlast,
 * deren Signatur gegen den eingebauten SCHLUESSEL verifiziert und deren
 * Token, Rechner-ID, Ablauf und Produkt passen. Eine bestätigte Antwort
 * gilt KARENZ Tage ohne erneute Prüfung.
 */
final class Lizenz {

    /** Lizenzserver. */
    static final String SERVER = System.getProperty("glx.lizenzserver", "https://licence-server.example");
    /** SHA-256 des Master-Lizenzschlüssels. */
    static final String MASTER_HASH =
            "291920c7a2a3d153a60dec8bd14a5fddd3a34f8824de5b4b59dcd9bc3f4d1ca4";
    /** Öffentlicher RSA-Schlüssel, gegen den alle Server-Antworten verifiziert werden. */
    static final String SCHLUESSEL =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzWaCDPOVv866BzQNHDbOGahx1TBN"
          + "b5w62mkbuWKedw7M5JfKOFwmO2otydehKQm71+mjmvng3JXjxICDmmNw6gHkPxe7dzFtFade"
          + "kJK1ISGmfD1fLefKig1H2KLr6nfB7T1uyBPJLUJa1B37fbP+RsHLcAVlqj2FScPjTlFE2+yY"
          + "flxgVtZoSaFK2yxEG1MPuSqT/ikj+WXcPNZ5BKWBlmDXSJMo5KO/mNR0OOyjgbHun3J23v4B"
          + "rjb2IOoqIoQDJjt/lNJfNRUUTFKGkHA0qpPdNI7fCDjQ8Gg+lt1RYu64Tr7Umy5y4uT/LmXp"
          + "s4ZGXpiGB6aT7/jSNKk8dpsTdQIDAQAB";
    /** Testlaufzeit in Tagen. */
    static final int TESTTAGE = 14;
    /** Karenz in Tagen: so lange gilt eine bestätigte Antwort, bevor sie
     *  erneut geprüft werden muss. */
    static final int KARENZ = 14;
    /** Produktkennung im Lizenzserver. */
    static final String PRODUKT = "glx-browser";

    final Context ctx;
    final SharedPreferences sp;

    Lizenz(Context c) {
        ctx = c;
        sp = c.getSharedPreferences("lizenz", Context.MODE_PRIVATE);
    }

    /** Hex-Darstellung ohne Locale-Überraschung. */
    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return s.toString();
    }

    /** SHA-256 über einen Text. */
    static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 32-stellige Geräte-ID, an die ein Schlüssel gebunden wird.
     * Ableitung: Android-ID, Gerätehersteller und Modellname.
     */
    String rechnerId() {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        String roh = androidId
                + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + PRODUKT;
        return sha256(roh).substring(0, 32);    // 16 Byte, hex
    }

    /** Art eines Schlüssels nach seinem Präfix. */
    static String tokenArt(String token) {
        String u = token == null ? "" : token.trim().toUpperCase(Locale.ROOT);
        if (u.startsWith("GLXM-")) return "master";
        if (u.startsWith("GLXE-")) return "entwickler";
        if (u.startsWith("GLX-"))  return "standard";
        return "";
    }

    // --- Testlaufzeit --------------------------------------------------

    /** Merkdatei für den Testbeginn außerhalb der SharedPreferences. */
    File merkDatei() {
        return new File(Environment.getExternalStorageDirectory(), ".glx/browser.dat");
    }

    /**
     * Beginn der Testlaufzeit, beim ersten Start gesetzt.
     *
     * Der Wert wird in den SharedPreferences und zusätzlich in der Merkdatei
     * gehalten. Es gilt der früheste bekannte Beginn (höchstens jetzt); er
     * wird an beide Orte zurückgeschrieben.
     */
    long testBeginn() {
        long now = System.currentTimeMillis();
        long spT = sp.getLong("testBeginn", 0);
        long df = 0;
        File m = merkDatei();
        try {
            if (m.isFile()) {
                String s = new String(lesen(
                        new FileInputStream(m)), "UTF-8").trim();
                df = Long.parseLong(s);
            }
        } catch (Exception ignored) {}
        // Frühester vorhandener Zeitpunkt, sonst jetzt.
        long t;
        if (spT > 0 && df > 0) t = Math.min(spT, df);
        else if (spT > 0)      t = spT;
        else if (df > 0)       t = df;
        else                   t = now;
        if (t > now)           t = now;     // Zukunft = jetzt
        // Beide Seiten auf den ermittelten Wert ziehen.
        if (t != spT) sp.edit().putLong("testBeginn", t).apply();
        if (t != df) {
            try {
                m.getParentFile().mkdirs();
                OutputStream o = new FileOutputStream(m);
                o.write(Long.toString(t).getBytes("UTF-8"));
                o.close();
            } catch (Exception ignored) {}
        }
        return t;
    }

    /** Verbleibende Testtage (ganze, aufgerundet). */
    int testRest() {
        long ende = testBeginn() + TESTTAGE * 86400000L;
        double tage = (ende - System.currentTimeMillis()) / 86400000.0;
        return (int) Math.max(0, Math.min(TESTTAGE, Math.ceil(tage)));
    }

    // --- Zustand -------------------------------------------------------

    /** Wurde die Vollversion über Google Play gekauft? */
    boolean gekauft() {
        return sp.getBoolean("playGekauft", false);
    }

    void playGekauft(boolean wert) {
        sp.edit().putBoolean("playGekauft", wert).apply();
    }

    /**
     * Der Zustand des Geräts:
     *  master      eigener Master-Schlüssel per Hash bestätigt
     *  lizenziert  gültiger Server-Nachweis, höchstens KARENZ Tage alt
     *  pruefung    gültiger Nachweis, aber älter als KARENZ Tage (Internet nötig)
     *  ungueltig   gespeicherter Nachweis ist nicht (mehr) gültig
     *  test        Testzeit nicht abgelaufen
     *  abgelaufen  weder Schlüssel noch verbleibende Testzeit
     */
    String art() {
        if (sp.getBoolean("master", false)) return "master";
        if (sp.getBoolean("aktiv", false)) {
            JSONObject nutzlast = unterschriftGueltig(sp.getString("token", ""),
                    sp.getString("nutzlast", null), sp.getString("signatur", null));
            if (nutzlast == null) return "ungueltig";
            long geprueft = System.currentTimeMillis()
                    - sp.getLong("geprueftAm", 0);
            return geprueft <= KARENZ * 86400000L ? "lizenziert" : "pruefung";
        }
        return testRest() > 0 ? "test" : "abgelaufen";
    }

    /** Darf die App benutzt werden (uneingeschränkt)? */
    boolean darf() {
        String a = art();
        return a.equals("master") || a.equals("lizenziert") || a.equals("test")
                || a.equals("play") || a.equals("pruefung");
    }

    /** Zeile für die Lizenzverwaltung. */
    String text(boolean deutsch) {
        String art = art();
        if (art.equals("master"))
            return deutsch ? "Master-Lizenz" : "Master licence";
        if (art.equals("play"))
            return deutsch ? "Vollversion (Google Play)" : "Full version (Google Play)";
        if (art.equals("lizenziert")) {
            String name = sp.getString("inhaber", "");
            String email = sp.getString("email", "");
            String wer = name.length() > 0 ? name : email;
            return (deutsch ? "Lizenziert" : "Licensed")
                    + (wer.length() > 0 ? (deutsch ? " für " : " to ") + wer : "");
        }
        if (art.equals("pruefung"))
            return deutsch ? "Lizenz muss neu geprüft werden (Internet nötig)"
                           : "Licence needs to be re-checked (internet needed)";
        if (art.equals("ungueltig"))
            return deutsch ? "Gespeicherte Freischaltung ungültig"
                           : "Stored activation invalid";
        String abgelehnt = sp.getString("abgelehnt", "");
        if (token().length() > 0 && abgelehnt.length() > 0)
            return deutsch ? "Lizenz vom Server abgelehnt: " + abgelehnt
                           : "Licence rejected by the server: " + abgelehnt;
        int t = testRest();
        if (art.equals("test"))
            return deutsch ? "Testversion: noch " + t + (t == 1 ? " Tag" : " Tage")
                           : "Trial: " + t + (t == 1 ? " day" : " days") + " left";
        return deutsch ? "Testzeit abgelaufen" : "Trial expired";
    }

    // --- Signaturprüfung ----------------------------------------------

    /** Prüft die Signatur (SHA256withRSA) der Nutzlast gegen SCHLUESSEL. */
    static boolean signaturPruefen(String nutzlast, String signaturB64) {
        if (nutzlast == null || signaturB64 == null || nutzlast.length() == 0)
            return false;
        try {
            byte[] schl = Base64.decode(SCHLUESSEL, Base64.DEFAULT);
            PublicKey pk = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(schl));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(pk);
            s.update(nutzlast.getBytes("UTF-8"));
            return s.verify(Base64.decode(signaturB64, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** ISO-Zeitstempel (UTC) → Millisekunden; 0 bei fehlenden oder kaputten
     *  Eingaben. */
    static long zeit(String iso) {
        if (iso == null || iso.length() < 10) return 0;
        try {
            boolean mitZeit = iso.length() >= 19;
            SimpleDateFormat f = new SimpleDateFormat(
                    mitZeit ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(mitZeit
                    ? iso.substring(0, 19).replace(' ', 'T') : iso.substring(0, 10));
            return d == null ? 0 : d.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Prüft eine signierte Server-Antwort vollständig: Unterschrift,
     * Lizenzschlüssel, Rechner-ID, Ablauf und Produkt müssen passen.
     * @return die Nutzlast, oder null wenn sie nicht gilt.
     */
    JSONObject unterschriftGueltig(String token, String nutzlastTxt,
                                   String signaturB64) {
        if (!signaturPruefen(nutzlastTxt, signaturB64)) return null;
        try {
            // Die signierte Nutzlast nennt Token und Rechner; beide müssen
            // zum aktuellen Zustand passen.
            JSONObject s = new JSONObject(nutzlastTxt);
            String token2 = token == null
                    ? "" : token.trim().toUpperCase(Locale.ROOT);
            if (token2.length() == 0) return null;
            String genau = s.optString("token", "").trim()
                    .toUpperCase(Locale.ROOT);
            if (!genau.equals(token2)) return null;
            if (!rechnerId().equals(s.optString("rechner", ""))) return null;
            // Ablaufdatum zählt, falls vorhanden.
            long ab = zeit(s.optString("ablauf", null));
            if (ab > 0 && ab < System.currentTimeMillis()) return null;
            // Die Nutzlast muss diese App meinen: direkt oder über die
            // Produktliste.
            String produkt = s.optString("produkt", "");
            if (produkt.length() > 0 && !PRODUKT.equals(produkt)) {
                boolean frei = false;
                JSONArray lst = s.optJSONArray("produkte");
                if (lst != null) {
                    for (int i = 0; i < lst.length(); i++) {
                        if (PRODUKT.equals(lst.optString(i))) frei = true;
                    }
                }
                if (!frei) return null;
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    // --- Server --------------------------------------------------------

    /** Stream vollständig einlesen und schließen. */
    static byte[] lesen(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] puffer = new byte[8192];
        for (int n; (n = in.read(puffer)) > 0; ) out.write(puffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** POST JSON an den Server, Antwort als JSONObject (auch bei HTTP-Fehlern). */
    static JSONObject anfrage(String pfad, JSONObject anfrage) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(SERVER + pfad)
                .openConnection();
        h.setConnectTimeout(12000);
        h.setReadTimeout(12000);
        h.setRequestMethod("POST");
        h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream o = h.getOutputStream();
        o.write(anfrage.toString().getBytes("UTF-8"));
        o.close();
        int code = h.getResponseCode();
        InputStream d = code >= 400 ? h.getErrorStream() : h.getInputStream();
        String daten = d == null ? "" : new String(lesen(d), "UTF-8");
        JSONObject antwort;
        try { antwort = new JSONObject(daten); } catch (Exception e) { antwort = new JSONObject(); }
        antwort.put("_status", code);
        return antwort;
    }

    /**
     * Schlüssel am Server prüfen und (bei Gültigkeit) speichern.
     * @return null bei Erfolg, sonst eine (lokalisierte) Fehlermeldung.
     */
    String aktivieren(String roh, boolean deutsch) {
        String token = roh == null ? "" : roh.trim().toUpperCase(Locale.ROOT);
        if (token.length() == 0)
            return deutsch ? "Kein Lizenzschlüssel eingegeben."
                           : "No licence key entered.";
        // Master-Schlüssel nur lokal über seinen Hash prüfen.
        if (sha256(token).equals(MASTER_HASH)) {
            sp.edit().putString("token", token).putBoolean("master", true)
              .putBoolean("aktiv", true)
              .putLong("geprueftAm", System.currentTimeMillis())
              .apply();
            return null;
        }
        try {
            JSONObject an = new JSONObject();
            an.put("token", token);
            an.put("rechner", rechnerId());     // der Server bindet den Schlüssel an dieses Gerät
            an.put("produkt", PRODUKT);
            JSONObject a = anfrage("/wp-json/glx/v1/aktivieren", an);
            if (keinUrteil(a.optInt("_status")))
                return (deutsch ? "Keine Verbindung zum Lizenzserver: "
                                : "No connection to the licence server: ")
                        + (deutsch ? "Server ausgelastet, bitte später nochmal."
                                   : "server busy, please try again later.");
            if (a.optInt("_status") == 200 && a.optBoolean("gueltig", false)) {
                JSONObject nutzlast = unterschriftGueltig(token,
                        a.optString("nutzlast", null), a.optString("signatur", null));
                if (nutzlast == null)
                    return deutsch ? "Die Antwort des Servers trägt keine gültige Unterschrift. Bitte melde dich unter info@licence-server.example."
                                   : "The server reply has no valid signature. Please contact info@licence-server.example.";
                SharedPreferences.Editor e = sp.edit()
                        .remove("abgelehnt")
                        .putString("token", token).putBoolean("aktiv", true)
                        .putBoolean("master", false)
                        .putString("nutzlast", a.optString("nutzlast"))
                        .putString("signatur", a.optString("signatur"))
                        .putLong("geprueftAm", System.currentTimeMillis())
                        // E-Mail bevorzugt aus der geprüften Nutzlast, sonst
                        // aus der Antwort.
                        .putString("email", nutzlast.optString("email",
                                a.optString("email", "")));
                // Inhabername aus der Serverantwort, höchstens 120 Zeichen.
                JSONObject inhaber = a.optJSONObject("inhaber");
                if (inhaber != null) {
                    String n = inhaber.optString("name", "").trim();
                    if (n.length() == 0)
                        n = (inhaber.optString("vorname", "") + " "
                             + inhaber.optString("nachname", "")).trim();
                    if (n.length() > 120) n = n.substring(0, 120);
                    e.putString("inhaber", n);
                }
                e.apply();
                return null;
            }
            String gr = a.optString("grund", "");
            return gr.length() > 0 ? gr
                    : (deutsch ? "Der Lizenzschlüssel ist nicht gültig."
                               : "The licence key is not valid.");
        } catch (Exception e) {
            return (deutsch ? "Keine Verbindung zum Lizenzserver: "
                            : "No connection to the licence server: ") + e.getMessage();
        }
    }

    /** Gespeicherten Schlüssel nachprüfen (Widerruf/Rechnerwechsel).
     *  Netzausfall ändert den gespeicherten Zustand nicht. */
    void nachpruefen() {
        if (sp.getBoolean("master", false)) return;   // Master nie serverseitig
        String t = sp.getString("token", "");
        if (!sp.getBoolean("aktiv", false)) {
            if (t.length() > 0) {
                String fehler = aktivieren(t, true);
                SharedPreferences.Editor edit = fehler == null
                        ? sp.edit().remove("abgelehnt")
                        : fehler.startsWith("Keine Verbindung")
                                || fehler.startsWith("No connection")
                        ? null
                        : sp.edit().putString("abgelehnt", fehler);
                if (edit != null) edit.apply();
            }
            return;
        }
        try {
            JSONObject an = new JSONObject();
            an.put("token", t);
            an.put("rechner", rechnerId());
            an.put("produkt", PRODUKT);
            JSONObject a = anfrage("/wp-json/glx/v1/pruefen", an);
            if (a.optInt("_status") != 200) return;
            if (a.optBoolean("gueltig", false)) {
                if (unterschriftGueltig(t, a.optString("nutzlast", null),
                        a.optString("signatur", null)) != null) {
                    sp.edit()
                      .putString("nutzlast", a.optString("nutzlast"))
                      .putString("signatur", a.optString("signatur"))
                      .putLong("geprueftAm", System.currentTimeMillis())
                      .apply();
                    return;
                }
            } else {
                // Nicht mehr gültig? Mit dem Token erneut aktivieren – gelingt
                // das, bleibt der Schlüssel, sonst wird er deaktiviert.
                String fehler = aktivieren(t, true);
                if (fehler == null) {
                    sp.edit().remove("abgelehnt").apply();
                    return;
                }
                if (fehler.startsWith("Keine Verbindung")
                        || fehler.startsWith("No connection")) return;
                String gr = a.optString("grund", "");
                sp.edit().putBoolean("aktiv", false)
                  .putString("abgelehnt", gr.length() > 0 ? gr : fehler).apply();
            }
        } catch (Exception ignored) {
            // Keine Verbindung → weiter mit dem gespeicherten Nachweis.
        }
    }

    /** Schlüssel dieses Geräts entfernen. */
    void entfernen() {
        sp.edit().remove("token").remove("aktiv").remove("master")
          .remove("nutzlast").remove("signatur").remove("geprueftAm")
          .remove("email").remove("inhaber")
          .remove("abgelehnt").apply();
    }

    /** Gespeicherter Schlüssel (zur Anzeige). */
    String token() { return sp.getString("token", ""); }

    /** Antwortcode fachlich beantwortet oder Verbindung/Server nur ausgefallen? */
    static boolean keinUrteil(int status) {
        return status == 0 || status == 408 || status == 429 || status >= 500;
    }
}

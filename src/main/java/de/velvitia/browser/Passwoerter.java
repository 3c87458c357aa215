/*
 * Keeps saved website logins for GeckoView's login autofill. All entries live in the in-memory
 * list alle, which laden fills from an encrypted file at construction and speichern rewrites in
 * full after every change. The file holds one AES-GCM encrypted JSON array, and schluessel creates
 * its key in the Android keystore on first use. GeckoView fetches logins through onLoginFetch,
 * which matches by bare host via host and fuer, and reports saved or used logins, which go through
 * merken or update the use time. Each method here that reads or changes alle holds the instance
 * lock.
 */
package de.velvitia.browser;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.Autocomplete;
import org.mozilla.geckoview.GeckoResult;

// Passwort-Tresor: Benutzer, Passwort und die zugehörige Seite (Host) —
// AES-GCM verschlüsselt, der Schlüssel steckt im Android-Keystore.
final class Passwoerter implements Autocomplete.StorageDelegate {

    /**
     * Keystore alias of the AES key; schluessel creates the key under this name once and finds it
     * again on later starts.
     */
    static final String ALIAS = "glx-browser-passwoerter";

    /**
     * One saved login; angelegt and benutzt are wall-clock milliseconds for creation and last use,
     * and guid is the key GeckoView uses to refer back to it.
     */
    static final class Zugang {
        String guid, origin, formAction, realm;
        String name, passwort;
        long angelegt, benutzt;
    }

    /**
     * Every known login, in insertion order; speichern writes exactly this list, so an entry
     * removed here is gone from the file after the next save.
     */
    final List<Zugang> alle = new ArrayList<>();
    /**
     * When false, onLoginFetch offers nothing, but saving and use tracking still run.
     */
    boolean aktiv = true;
    final File datei;

    Passwoerter(Context c) {
        datei = new File(c.getFilesDir(), "passwoerter.dat");
        laden();
    }

    // Schlüssel aus dem Keystore — wird erzeugt, sobald er fehlt.
    static SecretKey schluessel() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        // The key is generated inside the keystore for GCM without padding, so its material never
        // reaches the app. The keystore also picks the IV itself on each encryption, which is why
        // speichern reads it back with getIV instead of supplying one.
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    synchronized void laden() {
        // Cleared first so a missing file yields an empty vault rather than stale entries.
        alle.clear();
        try {
            if (!datei.isFile()) return;
            FileInputStream in = new FileInputStream(datei);
            byte[] buf = new byte[(int) datei.length()];
            int n = 0, r;
            // Reads in a loop because one read call may return fewer bytes than asked for; it
            // stops at the file length or at end of stream.
            try { while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r; }
            finally { in.close(); }
            // File layout is Base64(IV) ":" Base64(ciphertext with GCM tag), so teile[0] is the IV
            // and teile[1] the sealed JSON.
            String[] teile = new String(buf, 0, n, "UTF-8").split(":");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length must match what encryption produced; a wrong key or any changed
            // byte makes doFinal throw and lands in the catch below.
            c.init(Cipher.DECRYPT_MODE, schluessel(),
                    new GCMParameterSpec(128, Base64.decode(teile[0], Base64.NO_WRAP)));
            JSONArray a = new JSONArray(new String(c.doFinal(
                    Base64.decode(teile[1], Base64.NO_WRAP)), "UTF-8"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Zugang z = new Zugang();
                z.guid = o.optString("guid");
                z.origin = o.optString("origin");
                // Passing null as fallback keeps absent form and realm fields null, matching
                // speichern, which leaves them out when null.
                z.formAction = o.optString("form", null);
                z.realm = o.optString("realm", null);
                z.name = o.optString("name");
                z.passwort = o.optString("pw");
                z.angelegt = o.optLong("an");
                z.benutzt = o.optLong("be");
                alle.add(z);
            }
        } catch (Exception e) {
            // Unlesbar (Schlüssel verloren, Datei beschädigt): zur Seite legen, damit das nächste
            // Speichern sie nicht überschreibt.
            datei.renameTo(new File(datei.getPath() + ".defekt"));
        }
    }

    synchronized void speichern() {
        try {
            JSONArray a = new JSONArray();
            for (Zugang z : alle) {
                JSONObject o = new JSONObject();
                o.put("guid", z.guid);
                o.put("origin", z.origin);
                if (z.formAction != null) o.put("form", z.formAction);
                if (z.realm != null) o.put("realm", z.realm);
                o.put("name", z.name);
                o.put("pw", z.passwort);
                o.put("an", z.angelegt);
                o.put("be", z.benutzt);
                a.put(o);
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given, so each save gets a fresh IV, read back right after init and stored
            // in front of the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, schluessel());
            String kopf = Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(c.doFinal(a.toString().getBytes("UTF-8")), Base64.NO_WRAP);
            // Writes to a side file and then renames it over the real one, so an interrupted write
            // leaves the previous file intact.
            File neu = new File(datei.getPath() + ".neu");
            FileOutputStream out = new FileOutputStream(neu);
            try { out.write(kopf.getBytes("UTF-8")); }
            finally { out.close(); }
            neu.renameTo(datei);
        } catch (Exception e) { }
    }

    // Nur der Host zählt: Schema, Pfad, Port und ein führendes "www."
    // werden für den Vergleich abgeschnitten.
    static String host(String url) {
        if (url == null) return "";
        String h = url.toLowerCase(Locale.ROOT);
        int i = h.indexOf("://");
        if (i >= 0) h = h.substring(i + 3);
        int slash = h.indexOf('/');
        if (slash >= 0) h = h.substring(0, slash);
        int doppelpunkt = h.lastIndexOf(':');
        if (doppelpunkt >= 0) h = h.substring(0, doppelpunkt);
        if (h.startsWith("www.")) h = h.substring(4);
        return h;
    }

    static Autocomplete.LoginEntry eintrag(Zugang z) {
        Autocomplete.LoginEntry.Builder b = new Autocomplete.LoginEntry.Builder()
                .guid(z.guid).origin(z.origin)
                .username(z.name).password(z.passwort);
        if (z.formAction != null) b.formActionOrigin(z.formAction);
        if (z.realm != null) b.httpRealm(z.realm);
        return b.build();
    }

    // Alle gespeicherten Zugänge, die zu dieser Seite gehören.
    synchronized List<Zugang> fuer(String url) {
        String ziel = host(url);
        List<Zugang> gefunden = new ArrayList<>();
        for (Zugang z : alle)
            if (host(z.origin).equals(ziel))
                gefunden.add(z);
        return gefunden;
    }

    // ── StorageDelegate ───────────────────────────────────────────────────
    @Override
    public GeckoResult<Autocomplete.LoginEntry[]> onLoginFetch(String domain) {
        // Disabled means an empty array, not null, so GeckoView sees no logins rather than a
        // missing answer.
        if (!aktiv) return GeckoResult.fromValue(new Autocomplete.LoginEntry[0]);
        List<Zugang> f = fuer(domain);
        Autocomplete.LoginEntry[] treffer = new Autocomplete.LoginEntry[f.size()];
        for (int i = 0; i < treffer.length; i++) treffer[i] = eintrag(f.get(i));
        return GeckoResult.fromValue(treffer);
    }

    @Override
    public void onLoginSave(Autocomplete.LoginEntry login) {
        merken(login);
    }

    @Override
    public void onLoginUsed(Autocomplete.LoginEntry login, int usedField) {
        synchronized (this) {
            for (Zugang z : alle)
                if (z.guid.equals(login.guid)) {
                    z.benutzt = System.currentTimeMillis();
                    speichern();
                    return;
                }
        }
    }

    // Eine Passwort-Antwort übernehmen: dasselbe Konto wird ersetzt.
    synchronized void merken(Autocomplete.LoginEntry login) {
        // Logins without a password are never stored.
        if (login == null || login.password == null || login.password.length() == 0) return;
        Zugang treffer = null;
        for (Zugang z : alle)
            if ((login.guid != null && login.guid.equals(z.guid))
                    || (host(z.origin).equals(host(login.origin))
                        && z.name.equals(login.username == null ? "" : login.username))) {
                treffer = z;
                break;
            }
        if (treffer == null) {
            treffer = new Zugang();
            treffer.guid = UUID.randomUUID().toString();
            treffer.angelegt = System.currentTimeMillis();
            alle.add(treffer);
        }
        treffer.origin = login.origin;
        treffer.formAction = login.formActionOrigin;
        treffer.realm = login.httpRealm;
        treffer.name = login.username == null ? "" : login.username;
        treffer.passwort = login.password;
        treffer.benutzt = System.currentTimeMillis();
        speichern();
    }

    /**
     * Removal is by object identity, since Zugang keeps Object's equals; pass an element taken
     * from alle or fuer.
     */
    synchronized void loeschen(Zugang z) {
        alle.remove(z);
        speichern();
    }
}

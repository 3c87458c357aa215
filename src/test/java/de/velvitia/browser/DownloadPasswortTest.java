/*
 * Tests for saving downloads, listing them and opening them through a content URI, and for
 * passwords. The password checks cover the save prompt, the encrypted file, fetching, deleting and
 * turning saving off. Two more tests show how an unreadable store file is set aside before saving,
 * and how hosts are normalised to match logins. Fresh Speicher and Passwoerter objects are created
 * after each write, so each check reads from disk rather than from memory.
 */
package de.velvitia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import glx.stubs.Schluesselbund;

import org.junit.Test;
import org.mozilla.geckoview.Autocomplete;
import org.robolectric.RuntimeEnvironment;

public class DownloadPasswortTest extends Hilfe {

    @Test
    public void downloadWirdGespeichertGelistetUndGeoeffnet() throws Exception {
        // The Content-Disposition header sets the file name, and the stored MIME type drops the ";
        // qs=1" parameter.
        String url = seite("/bericht", "application/pdf; qs=1", "%PDF-1.4 Inhalt", "attachment; filename=\"bericht.pdf\"");
        starten();
        browser.laden(url);
        warten(() -> browser.speicher.downloads.size() == 1);
        // A new Speicher reads from disk, so this shows that the download entry was persisted.
        Speicher.Eintrag e = new Speicher(browser).downloads.get(0);
        assertEquals("bericht.pdf", e.titel);
        assertEquals("application/pdf", e.mime);
        // 15 is the UTF-8 byte length of "%PDF-1.4 Inhalt": 8 bytes for "%PDF-1.4", one space and
        // 6 for "Inhalt".
        assertEquals(15, e.groesse);
        menue("Downloads");
        assertTrue(dialog().getListView().getAdapter().getItem(0).toString().startsWith("bericht.pdf (15"));
        tippen(dialog(), "bericht.pdf");
        Intent i = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        // The file is handed out under the app's provider authority, Browser.DATEIEN, not as a raw
        // file path.
        assertEquals(Browser.DATEIEN, i.getData().getAuthority());
        try (InputStream in = browser.getContentResolver().openInputStream(i.getData())) {
            assertEquals("%PDF-1.4 Inhalt", new String(in.readAllBytes(), "UTF-8"));
        }
        // Once the file behind the entry is deleted, opening it again shows a message and starts
        // no activity.
        new File(e.pfad).delete();
        menue("Downloads");
        tippen(dialog(), "bericht.pdf");
        assertEquals("The file is gone.", text(dialog()));
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void passwortSpeichernHolenLoeschenAbschalten() throws Throwable {
        String url = html("/anmelden", "Angemeldet", "");
        starten();
        oeffnen(url + "?username=anna&password=geheim", "Angemeldet");
        // Loading the page with login values in the query brings up a save prompt that names the
        // host.
        assertEquals("Save password for 127.0.0.1?", text(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        warten(() -> browser.passwoerter.alle.size() == 1);
        File datei = new File(browser.getFilesDir(), "passwoerter.dat");
        // The password must not appear in plain text in the stored file.
        assertFalse(new String(Files.readAllBytes(datei.toPath()), "UTF-8").contains("geheim"));
        Passwoerter neu = new Passwoerter(browser);
        // poll(0) does not wait, so the fetch result must already be complete when onLoginFetch
        // returns.
        Autocomplete.LoginEntry[] treffer = neu.onLoginFetch("127.0.0.1").poll(0);
        assertEquals(1, treffer.length);
        assertEquals("anna", treffer[0].username);
        assertEquals("geheim", treffer[0].password);
        neu.loeschen(neu.alle.get(0));
        assertEquals(0, new Passwoerter(browser).onLoginFetch("127.0.0.1").poll(0).length);

        // The login is stored again so that turning saving off is checked against an existing
        // entry.
        browser.passwoerter.merken(treffer[0]);
        menue("Passwords");
        tippen(dialog(), "Save passwords");
        // The entry "Save passwords" toggles saving off, and fetching then returns nothing even
        // though a login is stored.
        assertFalse(browser.passwoerter.aktiv);
        assertEquals(0, browser.passwoerter.onLoginFetch("127.0.0.1").poll(0).length);
        AlertDialog vorher = dialog();
        oeffnen(url + "?username=bert&password=x", "Angemeldet");
        // No new prompt appears: the latest dialog is still the one shown before the login page.
        assertSame(vorher, dialog());
        // Turning saving off survives a restart of the activity.
        starten();
        assertFalse(browser.passwoerter.aktiv);
    }

    @Test
    public void unlesbareDateiWirdBeimSpeichernNichtUeberschrieben() throws Exception {
        Schluesselbund.installieren();
        Context c = RuntimeEnvironment.getApplication();
        File pw = new File(c.getFilesDir(), "passwoerter.dat"), lz = new File(c.getFilesDir(), "lesezeichen.json");
        Files.write(pw.toPath(), "alt:kaputt".getBytes("UTF-8"));
        Files.write(lz.toPath(), "[{kaputt".getBytes("UTF-8"));
        // A save after a failed read moves the unreadable file aside to a ".defekt" copy instead
        // of overwriting it, so the new store holds only the new entry.
        new Passwoerter(c).merken(new Autocomplete.LoginEntry.Builder().origin("https://a.example").username("anna").password("1").build());
        new Speicher(c).lesezeichenUmschalten("A", "https://a.example/");
        assertEquals(1, new Passwoerter(c).alle.size());
        assertEquals("alt:kaputt", new String(Files.readAllBytes(new File(pw.getPath() + ".defekt").toPath()), "UTF-8"));
        assertEquals("[{kaputt", new String(Files.readAllBytes(new File(lz.getPath() + ".defekt").toPath()), "UTF-8"));
    }

    @Test
    public void passwortHostVergleichtNurDenHost() {
        assertEquals("example.com", Passwoerter.host("https://www.Example.com:8443/login?a=b"));
        assertEquals("sub.example.com", Passwoerter.host("sub.example.com"));
        assertEquals("", Passwoerter.host(null));
    }

    @Test
    public void merkenErsetztGleichenHostUndNutzer() {
        Schluesselbund.installieren();
        Passwoerter p = new Passwoerter(RuntimeEnvironment.getApplication());
        p.merken(new Autocomplete.LoginEntry.Builder().origin("https://a.example").username("anna").password("1").build());
        p.merken(new Autocomplete.LoginEntry.Builder().origin("https://www.a.example/x").username("anna").password("2").build());
        p.merken(new Autocomplete.LoginEntry.Builder().origin("https://a.example").username("bert").password("3").build());
        // A login with an empty password is not stored, which leaves exactly two entries, anna and
        // bert.
        p.merken(new Autocomplete.LoginEntry.Builder().origin("https://a.example").username("cara").password("").build());
        assertEquals(2, p.alle.size());
        assertEquals("2", p.fuer("a.example").get(0).passwort);
    }
}

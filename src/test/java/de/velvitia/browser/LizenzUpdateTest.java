/*
 * Tests the 14-day trial, activation against the local licence server, checking of a stored
 * activation, update checks, and the parsing helpers of Lizenz and Update. testBeginn writes a
 * trial start both into preferences and into a separate marker file. The testRest checks expect
 * the earliest start to win and a future start to be ignored. Some tests change
 * HERSTELLER.version, and it is reset after every test.
 */
package de.velvitia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LizenzUpdateTest extends Hilfe {

    /**
     * One day in milliseconds.
     */
    static final long TAG = 86400000L;
    final Context c = RuntimeEnvironment.getApplication();

    /**
     * Resets the server version after every test, so a changed version does not reach the next
     * test.
     */
    @After
    public void versionZurueck() { HERSTELLER.version = BuildConfig.VERSION_NAME; }

    void testBeginn(long t) throws Exception {
        Lizenz l = new Lizenz(c);
        // commit writes synchronously, so the value is in place before the activity reads it.
        l.sp.edit().putLong("testBeginn", t).commit();
        l.merkDatei().getParentFile().mkdirs();
        Files.write(l.merkDatei().toPath(), Long.toString(t).getBytes("UTF-8"));
    }

    /** Der Inhalt des Lizenzdialogs: die Ansicht, die er mit setView bekam. */
    static LinearLayout inhalt(AlertDialog d) {
        // The view given to setView sits as the first child of the android.R.id.custom container.
        return (LinearLayout) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /**
     * Returns the first Button child with exactly this text, or null.
     */
    static Button knopf(LinearLayout l, String text) {
        for (int i = 0; i < l.getChildCount(); i++)
            if (l.getChildAt(i) instanceof Button && ((Button) l.getChildAt(i)).getText().toString().equals(text))
                return (Button) l.getChildAt(i);
        return null;
    }

    @Test
    public void frischeInstallationLaeuftAlsTest() {
        starten();
        assertEquals(View.VISIBLE, browser.wurzel.getVisibility());
        assertEquals("test", browser.lizenz.art());
        menue("Licence");
        assertEquals("Trial: 14 days left", ((TextView) inhalt(dialog()).getChildAt(0)).getText());
    }

    @Test
    public void abgelaufenSperrtUndServerLehntSchluesselAb() throws Exception {
        // A start 15 days ago is past the 14-day trial, so the root view stays hidden and the
        // licence dialog shows.
        testBeginn(System.currentTimeMillis() - 15 * TAG);
        starten();
        assertEquals(View.INVISIBLE, browser.wurzel.getVisibility());
        LinearLayout l = inhalt(dialog());
        assertEquals("Trial expired", ((TextView) l.getChildAt(0)).getText());
        ((EditText) l.getChildAt(1)).setText("glx-probe-1");
        knopf(l, "Activate").performClick();
        // The error text is the last child of the dialog layout, and it is filled in
        // asynchronously once the server answers.
        TextView fehler = (TextView) l.getChildAt(l.getChildCount() - 1);
        warten(() -> fehler.getText().length() > 0);
        assertEquals("Key GLX-PROBE-1 is not known to this server.", fehler.getText().toString());
        assertEquals(browser.design.gefahr, fehler.getCurrentTextColor());
        assertFalse(browser.lizenz.darf());
        // Cancelling the locked dialog finishes the activity.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        abarbeiten();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void ohneLadenKeinKauf() {
        starten();
        menue("Licence");
        LinearLayout l = inhalt(dialog());
        // Every button in the licence layout must read "Activate", so no purchase button appears.
        for (int i = 0; i < l.getChildCount(); i++)
            if (l.getChildAt(i) instanceof Button)
                assertEquals("Activate", ((Button) l.getChildAt(i)).getText().toString());
    }

    @Test
    public void unsignierteNeueVersionWirdGemeldetAberNichtGeladen() {
        HERSTELLER.version = "9.0";
        starten();
        menue("Check for updates");
        warten(() -> text(dialog()).contains("9.0"));
        // A newer version with no valid signature is reported, but nothing is downloaded.
        assertEquals("The server has version 9.0, but without a valid signature. Nothing is downloaded.", text(dialog()));
        String[] dateien = browser.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS).list();
        // list() returns null when the directory does not exist, which counts as zero files.
        assertEquals(0, dateien == null ? 0 : dateien.length);
        HERSTELLER.version = BuildConfig.VERSION_NAME;
        menue("Check for updates");
        warten(() -> text(dialog()).startsWith("This version is up to date"));
    }

    @Test
    public void lizenzRegeln() {
        // The prefix decides the kind: GLXM gives master, GLXE gives entwickler and GLX gives
        // standard, ignoring case and leading spaces. Any other prefix, and null, gives "".
        assertEquals("master", Lizenz.tokenArt(" glxm-1"));
        assertEquals("entwickler", Lizenz.tokenArt("GLXE-1"));
        assertEquals("standard", Lizenz.tokenArt("GLX-1"));
        assertEquals("", Lizenz.tokenArt("GLXX-1"));
        assertEquals("", Lizenz.tokenArt(null));
        // Dates are read as UTC: 1970-01-02 is one day, and adding 01:00:00Z adds 3600000 ms. An
        // incomplete or unparsable date gives 0.
        assertEquals(TAG, Lizenz.zeit("1970-01-02"));
        assertEquals(TAG + 3600000L, Lizenz.zeit("1970-01-02 01:00:00Z"));
        assertEquals(0, Lizenz.zeit("1970-01"));
        assertEquals(0, Lizenz.zeit("kein datum"));
        // Codes 0, 408, 429 and 503 count as no verdict, while 200 and 403 are verdicts.
        assertTrue(Lizenz.keinUrteil(0) && Lizenz.keinUrteil(408) && Lizenz.keinUrteil(429) && Lizenz.keinUrteil(503));
        assertFalse(Lizenz.keinUrteil(200) || Lizenz.keinUrteil(403));
    }

    @Test
    public void testRestNimmtDenFruehestenBeginnUndKeineZukunft() throws Exception {
        Lizenz l = new Lizenz(c);
        // With no stored start, a fresh Lizenz reports the full 14 days.
        assertEquals(14, l.testRest());
        // A start in the future is ignored, so 14 days remain.
        testBeginn(System.currentTimeMillis() + 5 * TAG);
        assertEquals(14, l.testRest());
        // 3 days and one second ago leaves 11: the part day is rounded up, so 14 − 3.00001 gives
        // 11.
        l.sp.edit().putLong("testBeginn", System.currentTimeMillis() - 3 * TAG - 1000).commit();
        assertEquals(11, l.testRest());
        // The earliest start is also written back to the marker file, so both stores agree.
        assertEquals(Long.toString(l.sp.getLong("testBeginn", 0)),
                new String(Files.readAllBytes(l.merkDatei().toPath()), "UTF-8"));
        // A start 20 days ago leaves 0 days, and art reports "abgelaufen".
        testBeginn(System.currentTimeMillis() - 20 * TAG);
        assertEquals(0, l.testRest());
        assertEquals("abgelaufen", l.art());
    }

    @Test
    public void gespeicherterNachweisOhneGueltigeUnterschriftSperrt() {
        Lizenz l = new Lizenz(c);
        // The token and the machine id match, but the signature is not valid, so the stored
        // activation must be rejected.
        l.sp.edit().putBoolean("aktiv", true).putString("token", "GLX-1")
                .putString("nutzlast", "{\"token\":\"GLX-1\",\"rechner\":\"" + l.rechnerId() + "\"}")
                .putString("signatur", "AAAA").commit();
        assertEquals("ungueltig", l.art());
        assertFalse(l.darf());
        assertEquals("Stored activation invalid", l.text(false));
    }

    @Test
    public void updateRegeln() {
        // Versions compare part by part as numbers: 1.10 beats 1.9, while 1.2 and 1.2.0 are equal.
        // In "3-beta" the leading 3 beats 2.9, and 0.1.0 is older than 0.1.1.
        assertTrue(Update.neuer("1.10", "1.9"));
        assertFalse(Update.neuer("1.2", "1.2.0"));
        assertTrue(Update.neuer("3-beta", "2.9"));
        assertFalse(Update.neuer("0.1.0", "0.1.1"));
        // Only https counts, with the host equal to the domain or one of its subdomains, ignoring
        // case. Look-alike prefixes, extra suffixes and unparsable text are rejected.
        assertTrue(Update.eigeneAdresse("https://VENDOR.example/a.apk"));
        assertTrue(Update.eigeneAdresse("https://dl.vendor.example/a.apk"));
        assertFalse(Update.eigeneAdresse("http://vendor.example/a.apk"));
        assertFalse(Update.eigeneAdresse("https://evilvendor.example/a.apk"));
        assertFalse(Update.eigeneAdresse("https://vendor.example.evil.test/a.apk"));
        assertFalse(Update.eigeneAdresse("kaputt"));
    }

    @Test
    public void suchenNimmtNurSignierteNeuereVersionen() {
        HERSTELLER.version = "0.0.9";
        // An older server version gives neither an error nor a version.
        Update.Info i = Update.suchen("0.1.1", true);
        assertNull(i.fehler);
        assertNull(i.version);
        HERSTELLER.version = "0.2";
        i = Update.suchen("0.1.1", true);
        // A newer unsigned version gives an error text and no version.
        assertTrue(i.fehler.startsWith("Auf dem Server liegt Version 0.2, aber ohne"));
        assertNull(i.version);
        assertEquals("Version 0.2 (unsigned stand-in)", i.hinweis);
    }
}

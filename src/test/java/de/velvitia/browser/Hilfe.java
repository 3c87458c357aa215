package de.velvitia.browser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import glx.stubs.HerstellerServer;
import glx.stubs.Schluesselbund;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Gemeinsames der Tests: Testseiten auf 127.0.0.1, der Hersteller-Stand-in, Warten und Tippen. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hilfe {

    static final HerstellerServer HERSTELLER;
    static final HttpServer SEITEN;
    /** Pfad → { Content-Type, Inhalt, weitere Kopfzeile oder null } */
    static final Map<String, String[]> INHALT = new ConcurrentHashMap<>();
    static final AtomicInteger ABRUFE = new AtomicInteger();
    static volatile String userAgent;

    static {
        // The system properties are set before any test builds a Browser, so code that reads them
        // reaches the local server.
        try {
            HERSTELLER = new HerstellerServer(BuildConfig.VERSION_NAME);
            System.setProperty("glx.lizenzserver", HERSTELLER.adresse());
            System.setProperty("glx.updateserver", HERSTELLER.adresse());
            // Port 0 lets the system choose a free port, and seite reads the chosen port back.
            SEITEN = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            SEITEN.createContext("/", new HttpHandler() {
                @Override public void handle(HttpExchange x) throws java.io.IOException {
                    // Each request is counted and its User-Agent kept, so tests can check how many
                    // fetches happened and which agent was sent.
                    ABRUFE.incrementAndGet();
                    userAgent = x.getRequestHeaders().getFirst("User-Agent");
                    String[] s = INHALT.get(x.getRequestURI().getPath());
                    // An unknown path gets 404 with an empty body. A known path gets 200 with its
                    // Content-Type and, if one is set, a Content-Disposition header.
                    byte[] b = (s == null ? "" : s[1]).getBytes("UTF-8");
                    if (s != null) x.getResponseHeaders().set("Content-Type", s[0]);
                    if (s != null && s[2] != null) x.getResponseHeaders().set("Content-Disposition", s[2]);
                    // A length of 0 makes HttpServer send a chunked body, which is then closed
                    // with no data.
                    x.sendResponseHeaders(s == null ? 404 : 200, b.length);
                    OutputStream o = x.getResponseBody();
                    o.write(b);
                    o.close();
                }
            });
            SEITEN.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Browser browser;

    /** Legt eine Seite an und gibt ihre Adresse. */
    static String seite(String pfad, String typ, String inhalt, String kopf) {
        // Registering the same path again replaces the earlier page.
        INHALT.put(pfad, new String[] { typ, inhalt, kopf });
        return "http://127.0.0.1:" + SEITEN.getAddress().getPort() + pfad;
    }

    static String html(String pfad, String titel, String rest) {
        return seite(pfad, "text/html; charset=utf-8", "<html><head><title>" + titel + "</title></head><body>"
                + rest + "</body></html>", null);
    }

    static void warten(BooleanSupplier bedingung) {
        // The test fails once 15 seconds pass without the condition holding.
        long ende = System.currentTimeMillis() + 15000;
        while (!bedingung.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) fail("nicht eingetreten");
            // Running queued main-looper tasks each round lets callbacks posted from background
            // threads take effect.
            abarbeiten();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    Browser starten() {
        Schluesselbund.installieren();
        browser = Robolectric.buildActivity(Browser.class).setup().get();
        // Startup counts as done when the root view is visible or a dialog has appeared, for
        // example the licence dialog that keeps the root hidden.
        warten(() -> browser.wurzel.getVisibility() == View.VISIBLE || ShadowAlertDialog.getLatestAlertDialog() != null);
        return browser;
    }

    /** Tippt eine Adresse in die Leiste und wartet, bis der Tab den Titel zeigt. */
    void oeffnen(String url, String titel) {
        browser.adresse.setText(url);
        browser.adresse.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Waits for both the expected title and the end of loading, so later checks see a settled
        // tab.
        warten(() -> titel.equals(browser.tab.titel) && !browser.tab.laedt);
    }

    static void abarbeiten() { shadowOf(Looper.getMainLooper()).idle(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String text(AlertDialog d) {
        TextView t = d.findViewById(android.R.id.message);
        // Returns "" for dialogs without a message view, such as list dialogs.
        return t == null ? "" : t.getText().toString();
    }

    /** Tippt in einer Liste die erste Zeile an, die den Text enthält. */
    static void tippen(AlertDialog d, String zeile) {
        ListView l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i).toString().contains(zeile)) {
                // Passes a null view, and i as both position and id.
                l.performItemClick(null, i, i);
                abarbeiten();
                return;
            }
        fail("keine Zeile " + zeile);
    }

    /** Öffnet das Menü und wählt einen Punkt. */
    void menue(String punkt) {
        // The menu opens as the latest AlertDialog, which tippen then searches.
        browser.menue.performClick();
        tippen(dialog(), punkt);
    }
}

/*
 * Robolectric tests for three features: choosing a theme, moving and clicking a pointer with the
 * arrow keys, and a link server that takes a URL and a PIN in a local HTTP POST. The UI tests
 * drive the activity through the Hilfe helpers starten, menue, tippen and dialog. The helper
 * senden talks to the server over a raw socket instead. The theme and pointer tests call starten a
 * second time or check the stored "zeiger" preference, to show that a setting was stored and not
 * only applied.
 */
package de.velvitia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DesignZeigerLinkTest extends Hilfe {

    @Test
    public void designWaehlenAnwendenBehalten() {
        starten();
        menue("Theme");
        // The first list row equals the English name of the first entry of Design.ALLE, so the
        // dialog lists the themes in that array's order.
        assertEquals(Design.ALLE[0].nameEn, dialog().getListView().getAdapter().getItem(0));
        tippen(dialog(), "Light");
        Design hell = Design.finde("hell");
        assertEquals(hell.hg, ((ColorDrawable) browser.inhalt.getBackground()).getColor());
        assertEquals(hell.flaeche, ((ColorDrawable) browser.leiste.getBackground()).getColor());
        assertEquals(hell.akzent, browser.zeiger.farbe);
        // A second starten builds a new activity, so the checks below show that the theme id was
        // stored and is applied again on the start view.
        starten();
        assertEquals("hell", browser.design.id);
        assertEquals(hell.hg, ((ColorDrawable) browser.start.getBackground()).getColor());
    }

    /**
     * Builds a key event with the given action and key code for dispatchKeyEvent.
     */
    static KeyEvent taste(int aktion, int code) { return new KeyEvent(aktion, code); }

    @Test
    public void mauszeigerBewegtUndKlickt() {
        String url = html("/maus", "Maus", "");
        starten();
        oeffnen(url, "Maus");
        // The menu entry toggles the pointer, so it is chosen only while the pointer is off;
        // choosing it while on would hide it.
        if (!browser.zeigerAn) menue("Mouse pointer");
        assertTrue(browser.einst.getBoolean("zeiger", false));
        assertEquals(View.VISIBLE, browser.zeiger.getVisibility());
        List<MotionEvent> beruehrt = new ArrayList<>();
        // MotionEvent.obtain copies each event, so the recorded events stay readable after the
        // listener returns.
        browser.ansicht.setOnTouchListener((v, e) -> beruehrt.add(MotionEvent.obtain(e)));
        float x = browser.zeiger.x, y = browser.zeiger.y;
        browser.dispatchKeyEvent(taste(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        browser.dispatchKeyEvent(taste(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // One right press and one down press each move the pointer by exactly 24 dp.
        assertEquals(x + browser.dp(24), browser.zeiger.x, 0.01);
        assertEquals(y + browser.dp(24), browser.zeiger.y, 0.01);
        // A hundred left presses go well past the left edge, and the assert shows that x stops at
        // 0 instead of going negative.
        for (int i = 0; i < 100; i++) browser.dispatchKeyEvent(taste(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, browser.zeiger.x, 0.01);
        // The centre key produces a tap: exactly one ACTION_DOWN, then one ACTION_UP at the
        // pointer's current y.
        browser.dispatchKeyEvent(taste(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(2, beruehrt.size());
        assertEquals(MotionEvent.ACTION_DOWN, beruehrt.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, beruehrt.get(1).getAction());
        assertEquals(browser.zeiger.y, beruehrt.get(1).getY(), 0.01);
        // Choosing the same entry again hides the pointer and stores false under "zeiger".
        menue("Mouse pointer");
        assertEquals(View.GONE, browser.zeiger.getVisibility());
        assertFalse(browser.einst.getBoolean("zeiger", true));
    }

    /** Schickt ein Formular an den Link-Server auf diesem Rechner und gibt die Antwortseite. */
    static String senden(String form) throws Exception {
        // The HTTP/1.1 request is written by hand, and Content-Length is the UTF-8 byte count, so
        // forms with non-ASCII text stay framed. readAllBytes reads until the server closes the
        // socket, so the result holds the status line, the headers and the page.
        try (Socket s = new Socket("127.0.0.1", LinkServer.PORT)) {
            byte[] b = form.getBytes("UTF-8");
            OutputStream o = s.getOutputStream();
            o.write(("POST / HTTP/1.1\r\nHost: x\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes("UTF-8"));
            o.write(b);
            o.flush();
            InputStream in = s.getInputStream();
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void linkSendenOeffnetNeuenTab() throws Exception {
        String url = html("/gesendet", "Gesendet", "");
        starten();
        menue("Send link");
        String text = text(dialog());
        // The PIN is everything after "PIN: " in the dialog message, with spaces trimmed.
        String pin = text.substring(text.indexOf("PIN: ") + 5).trim();
        // The URL is form-encoded so that its own characters cannot break the url=…&pin=… split.
        assertTrue(senden("url=" + java.net.URLEncoder.encode(url, "UTF-8") + "&pin=" + pin).contains("Sent."));
        // A correct submission opens the page in a second tab, which becomes the current one.
        warten(() -> browser.tabs.size() == 2 && "Gesendet".equals(browser.tab.titel));
        dialog().dismiss();
        // Closing the dialog must stop the server, so the test waits until a connection to the
        // port fails.
        warten(() -> {
            try (Socket s = new Socket("127.0.0.1", LinkServer.PORT)) { return false; }
            catch (Exception gestoppt) { return true; }
        });
    }

    @Test
    public void linkSendenBeiBelegtemPortZeigtDieMeldung() throws Exception {
        starten();
        // Holding the port with our own ServerSocket makes the server's start fail, and the dialog
        // then shows the error instead of a PIN.
        try (ServerSocket belegt = new ServerSocket(LinkServer.PORT)) {
            menue("Send link");
            assertTrue(text(dialog()).startsWith("Send link failed: "));
        }
    }

    @Test
    public void linkServerPinSperreUndLeererLink() throws Exception {
        List<String> links = new ArrayList<>();
        LinkServer s = new LinkServer(links::add, false);
        // Picks a six-digit value that is certain to differ from the real PIN.
        String falsch = s.pin.equals("000000") ? "000001" : "000000";
        s.start();
        try {
            // A five-digit prefix of the correct PIN counts as a wrong number, which is the first
            // failed try.
            assertTrue(senden("url=a&pin=" + s.pin.substring(0, 5)).contains("The number is wrong."));
            // A link of only '+' is rejected as empty even with the right PIN, and this try does
            // not count as a failure.
            assertTrue(senden("url=+&pin=" + s.pin).contains("Please enter a link."));
            // The loop adds nine more failures to the first one, which makes ten. After that even
            // the correct PIN is refused.
            for (int i = 1; i < 10; i++) senden("url=a&pin=" + falsch);
            assertEquals(10, s.fehlversuche);
            assertTrue(senden("url=a&pin=" + s.pin).contains("Too many wrong numbers."));
            // None of the rejected submissions reached the callback.
            assertTrue(links.isEmpty());
        } finally {
            s.stop();
        }
    }

    @Test
    public void linkServerParamUndHtml() {
        // param decodes percent escapes in the value it returns.
        assertEquals("a b", LinkServer.param("url=a%20b&pin=12", "url"));
        // Keys are matched whole, so "xpin" is not taken for "pin".
        assertEquals("12", LinkServer.param("xpin=9&pin=12", "pin"));
        // A null query and a broken escape both give an empty string rather than an exception.
        assertEquals("", LinkServer.param(null, "pin"));
        assertEquals("", LinkServer.param("pin=%zz", "pin"));
        // html escapes each of <, >, ", & and ' as an entity.
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39;", LinkServer.html("<a href=\"x\">&'"));
        assertNotEquals(new LinkServer(null, true).pin.length(), 0);
    }
}

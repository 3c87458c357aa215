package de.velvitia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class BrowserTest extends Hilfe {

    void zurueckTaste() {
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void seiteLadenZurueckVorNeuLaden() {
        String a = html("/a", "Seite A", ""), b = html("/b", "Seite B", "");
        starten();
        oeffnen(a, "Seite A");
        assertEquals(a, browser.adresse.getText().toString());
        assertEquals(View.VISIBLE, browser.ansicht.getVisibility());
        assertEquals(View.GONE, browser.start.getVisibility());
        oeffnen(b, "Seite B");
        assertTrue(browser.zurueck.isEnabled());
        browser.zurueck.performClick();
        warten(() -> "Seite A".equals(browser.tab.titel) && browser.vor.isEnabled());
        browser.vor.performClick();
        warten(() -> "Seite B".equals(browser.tab.titel));
        int abrufe = ABRUFE.get();
        browser.neuLaden.performClick();
        warten(() -> ABRUFE.get() > abrufe && !browser.tab.laedt);
        assertEquals(b, browser.tab.url);
    }

    @Test
    public void adresseOhneSchemaBekommtHttps() {
        starten();
        browser.laden("start.example/x");
        assertEquals("https://start.example/x", browser.tab.url);
    }

    @Test
    public void startseiteZeigtLogoUndLesezeichen() {
        String a = html("/lz", "Lesezeichen-Seite", "");
        starten();
        browser.speicher.lesezeichenUmschalten("Lokal", a);
        browser.zeigen(browser.tab);
        assertEquals(View.VISIBLE, browser.start.getVisibility());
        assertTrue(browser.startseite.getChildAt(0) instanceof ImageView);
        TextView letztes = (TextView) browser.startseite.getChildAt(browser.startseite.getChildCount() - 1);
        assertEquals("Lokal", letztes.getText().toString());
        assertEquals("Beispielseite", ((TextView) browser.startseite.getChildAt(1)).getText().toString());
        letztes.performClick();
        warten(() -> "Lesezeichen-Seite".equals(browser.tab.titel));
        assertEquals(View.GONE, browser.start.getVisibility());
    }

    @Test
    public void fensterOeffnetKindTabUndZurueckSchliesstIhn() {
        String kind = html("/kind", "Kind", "");
        String a = html("/mutter", "Mutter", "<script>window.open('/kind')</script>");
        starten();
        Tab mutter = browser.tab;
        browser.laden(a);
        warten(() -> browser.tabs.size() == 2 && "Kind".equals(browser.tab.titel));
        assertSame(mutter, browser.tab.eltern);
        assertEquals(kind, browser.tab.url);
        browser.tabsKnopf.performClick();
        assertEquals("Mutter", dialog().getListView().getAdapter().getItem(0));
        assertEquals("Kind", dialog().getListView().getAdapter().getItem(1));
        tippen(dialog(), "Mutter");
        assertSame(mutter, browser.tab);
        browser.zeigen(browser.tabs.get(1));
        zurueckTaste();
        assertEquals(1, browser.tabs.size());
        assertSame(mutter, browser.tab);
    }

    @Test
    public void schliessenGehtZumElternteilSonstZumLetzten() {
        starten();
        Tab eins = browser.tab;
        browser.neuerTab(null);
        Tab zwei = browser.tab;
        browser.neuerTab(null);
        Tab drei = browser.tab;
        drei.eltern = eins;
        browser.schliessen(drei);
        assertSame(eins, browser.tab);
        browser.zeigen(zwei);
        zwei.eltern = eins;
        browser.schliessen(eins);
        browser.schliessen(zwei);
        assertEquals(1, browser.tabs.size());
        assertTrue(browser.tab.start());
        browser.tabsKnopf.performClick();
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        warten(() -> browser.tabs.size() == 2);
    }

    @Test
    public void zurueckTasteGehtErstImVerlaufZurueckDannRaus() {
        String a = html("/z1", "Z1", ""), b = html("/z2", "Z2", "");
        starten();
        oeffnen(a, "Z1");
        oeffnen(b, "Z2");
        zurueckTaste();
        warten(() -> "Z1".equals(browser.tab.titel) && !browser.tab.zurueck);
        assertFalse(browser.isFinishing());
        zurueckTaste();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void desktopAnsicht() {
        String a = html("/d", "Desktop", "");
        starten();
        oeffnen(a, "Desktop");
        assertTrue(userAgent.contains("Mobile"));
        int abrufe = ABRUFE.get();
        menue("Desktop site");
        warten(() -> ABRUFE.get() > abrufe && !browser.tab.laedt);
        assertTrue(browser.tab.desktop);
        assertFalse(userAgent.contains("Mobile"));
    }

    @Test
    public void lesezeichenStern() {
        String a = html("/stern", "Stern", "");
        starten();
        oeffnen(a, "Stern");
        assertEquals("☆", browser.stern.getText().toString());
        browser.stern.performClick();
        assertEquals("★", browser.stern.getText().toString());
        assertTrue(new Speicher(browser).istLesezeichen(a));
        browser.neuerTab(null);
        menue("Bookmarks");
        tippen(dialog(), "Stern");
        warten(() -> "Stern".equals(browser.tab.titel));
        browser.stern.performClick();
        assertFalse(browser.speicher.istLesezeichen(a));
    }

    @Test
    public void verlauf() {
        String a = html("/v", "Verlaufsseite", "");
        starten();
        oeffnen(a, "Verlaufsseite");
        Speicher.Eintrag e = new Speicher(browser).verlauf.get(0);
        assertEquals(a, e.url);
        assertEquals("Verlaufsseite", e.titel);
        browser.neuerTab(null);
        menue("History");
        tippen(dialog(), "Verlaufsseite");
        warten(() -> "Verlaufsseite".equals(browser.tab.titel));
    }
}

/*
 * Tests without UI for several pieces: resources reached through R, the default bookmarks,
 * toggling bookmarks, how history filters, merges and caps visits, the theme fallback, and how a
 * tab decides it shows the start page.
 */
package de.velvitia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GrundTest extends Hilfe {

    final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void ressourcenUeberDieNummernAusR() throws Exception {
        assertNotNull(c.getDrawable(R.drawable.logo));
        assertNotNull(c.getDrawable(R.drawable.banner));
        XmlResourceParser x = c.getResources().getXml(R.xml.dateien);
        boolean pfad = false;
        // Scans every tag of the provider paths XML and passes if any tag is external-files-path.
        while (x.next() != XmlResourceParser.END_DOCUMENT)
            pfad |= "external-files-path".equals(x.getName());
        assertTrue(pfad);
    }

    @Test
    public void standardLesezeichenNurBeimErstenStart() {
        Speicher s = new Speicher(c);
        // A first start gives five default bookmarks. After an empty list is saved, a new Speicher
        // reads zero, so the defaults are not added again.
        assertEquals(5, s.lesezeichen.size());
        s.lesezeichen.clear();
        s.lesezeichenSpeichern();
        assertEquals(0, new Speicher(c).lesezeichen.size());
    }

    @Test
    public void lesezeichenUmschaltenFuegtHinzuUndEntfernt() {
        Speicher s = new Speicher(c);
        // With an empty title, the URL is used as the bookmark title.
        s.lesezeichenUmschalten("", "https://a.example/");
        assertTrue(new Speicher(c).istLesezeichen("https://a.example/"));
        assertEquals("https://a.example/", s.lesezeichen.get(s.lesezeichen.size() - 1).titel);
        // Toggling a URL that is already a bookmark removes it, whatever title is passed.
        s.lesezeichenUmschalten("A", "https://a.example/");
        assertFalse(new Speicher(c).istLesezeichen("https://a.example/"));
    }

    @Test
    public void verlaufUeberspringtFaltetUndBegrenzt() {
        Speicher s = new Speicher(c);
        // about:, data: and moz-extension: addresses are not recorded.
        s.besucht(null, "about:blank");
        s.besucht(null, "data:text/html,x");
        s.besucht(null, "moz-extension://x/y");
        assertEquals(0, s.verlauf.size());
        s.besucht(null, "https://a.example/");
        // A repeated visit to the same URL keeps a single entry and takes the newer title.
        s.besucht("A", "https://a.example/");
        assertEquals(1, s.verlauf.size());
        assertEquals("A", s.verlauf.get(0).titel);
        // After VERLAUF_MAX + 5 visits, only VERLAUF_MAX entries remain, the newest at index 0,
        // and the limit also holds after reading back from disk.
        for (int i = 0; i < Speicher.VERLAUF_MAX + 5; i++) s.besucht(null, "https://x.example/" + i);
        assertEquals(Speicher.VERLAUF_MAX, new Speicher(c).verlauf.size());
        assertEquals("https://x.example/" + (Speicher.VERLAUF_MAX + 4), s.verlauf.get(0).url);
    }

    @Test
    public void designFindeFaelltAufGlxZurueck() {
        assertEquals("wald", Design.finde("wald").id);
        // An unknown id and null both fall back to the theme with id "glx".
        assertEquals("glx", Design.finde("xyz").id);
        assertEquals("glx", Design.finde(null).id);
    }

    @Test
    public void tabStartseite() {
        // A tab with no URL, or with about:blank, counts as the start page until a planned URL or
        // a real URL is set.
        Tab t = new Tab(null);
        assertTrue(t.start());
        t.url = "about:blank";
        assertTrue(t.start());
        t.geplant = "https://a.example/";
        assertFalse(t.start());
        t.url = "https://a.example/";
        assertFalse(t.start());
        // With no title set, anzeigeTitel(true) returns the URL.
        assertEquals("https://a.example/", t.anzeigeTitel(true));
    }
}

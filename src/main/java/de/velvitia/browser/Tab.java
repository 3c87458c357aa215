/*
 * Holds the per-tab state around one GeckoSession: current address, title, load progress,
 * navigation flags, the opening tab and a desktop-mode flag.
 */
package de.velvitia.browser;

import org.mozilla.geckoview.GeckoSession;

final class Tab {
    static final String START = "glx:start";
    final GeckoSession s;
    String url = START;
    String titel = "";
    int prozent = 100;
    boolean zurueck, vor, laedt;
    Tab eltern;                  // Tab, aus dem dieser geöffnet wurde
    String geplant;
    boolean desktop;             // Desktop-Seite statt Mobilversion

    Tab(GeckoSession s) { this.s = s; }

    /**
     * && binds tighter than ||, so about:blank counts as the start page only while geplant is
     * null.
     */
    boolean start() {
        return START.equals(url)
                || "about:blank".equals(url) && geplant == null;
    }

    /**
     * Falls back to the URL when the page has no title yet.
     */
    String anzeigeTitel(boolean deutsch) {
        if (start()) return deutsch ? "Startseite" : "Start page";
        return titel != null && titel.length() > 0 ? titel : url;
    }
}

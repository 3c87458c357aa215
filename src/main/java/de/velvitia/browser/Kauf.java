/*
 * Describes buying the full version: start takes a Lizenz and a Rueck, which receives the status
 * through stand and text through meldung; preis, kaufen and wiederherstellen act on that.
 */
package de.velvitia.browser;

import android.app.Activity;

/** Kauf der Vollversion. */
interface Kauf {

    String PRODUKT = "vollversion";

    interface Rueck {
        void stand(boolean aktiv);
        void meldung(String text);
    }

    /** In diesem Build gibt es keinen Laden. */
    final class Laden {
        /**
         * Always returns null, so every caller has to handle a missing Kauf.
         */
        static Kauf neu() { return null; }
    }

    void start(Activity a, Lizenz lizenz, Rueck rueck);

    String preis();

    void kaufen();

    void wiederherstellen();
}

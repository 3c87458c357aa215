/*
 * A run started by hand that boots the browser and can load the address in the system property
 * "adresse". It prints the visible texts of the window, of any open dialog and of the last toast,
 * then draws the window into target/start.png. Native graphics mode and the w480dp-h800dp
 * qualifiers make the screenshot a real rendering at that screen size.
 */
package de.velvitia.browser;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Startet den Browser wie ein Gerät (nur auf Wunsch: mvn test -Dtest=Start [-Dadresse=…]):
 * die Stand-ins sind da, die Adresse wird eingetippt, die Texte auf dem Schirm werden
 * ausgegeben und ein Bildschirmfoto liegt unter target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Start extends Hilfe {

    /**
     * Walks the view tree depth first. A view that is not visible is skipped together with all its
     * children, and each TextView with text adds one line, including subclasses such as buttons.
     */
    static void texte(View v, StringBuilder aus) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            aus.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texte(((ViewGroup) v).getChildAt(i), aus);
    }

    @Test
    public void start() throws Exception {
        starten();
        String adresse = System.getProperty("adresse", "");
        if (adresse.length() > 0) {
            // Progress is reset to 0, so waiting for 100 cannot succeed early on a value left from
            // the start page.
            browser.tab.prozent = 0;
            browser.laden(adresse);
            warten(() -> !browser.tab.laedt && browser.tab.prozent == 100);
            long bis = System.currentTimeMillis() + 500;   // ein Download wird danach gespeichert
            warten(() -> System.currentTimeMillis() > bis);
        }
        View bild = browser.getWindow().getDecorView();
        StringBuilder aus = new StringBuilder();
        texte(bild, aus);
        AlertDialog d = dialog();
        // A dialog lives in its own window, so it is scanned separately, and only while it is
        // still showing.
        if (d != null && d.isShowing()) texte(d.getWindow().getDecorView(), aus);
        if (ShadowToast.getTextOfLatestToast() != null) aus.append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.println("── Auf dem Schirm ──\n" + aus + "── Tab: " + browser.tab.anzeigeTitel(false));
        // The bitmap takes the decor view's laid-out size, so drawing fills the whole window.
        Bitmap b = Bitmap.createBitmap(bild.getWidth(), bild.getHeight(), Bitmap.Config.ARGB_8888);
        bild.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Bildschirmfoto: target/start.png");
    }
}

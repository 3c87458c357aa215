/*
 * Draws a mouse-pointer arrow in an overlay view that takes neither focus nor clicks. The tip
 * position x, y is set from outside or by mitte. onDraw rebuilds the arrow path around it each
 * time, then paints a shifted translucent shadow, a white fill and a border in farbe. A negative x
 * hides the pointer.
 */
package de.velvitia.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Ein gezeichneter Mauszeiger: ein klassischer Pfeil mit Schatten,
 * weisser Fuellung und farbigem Rand, damit er sowohl auf hellen als auch
 * auf dunklen Seiten erkennbar bleibt.
 */
final class Zeiger extends View {

    /** Massstab des Pfeils je dp, zugleich Randbreite in dp. */
    static final float FEIN = 1.6f;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path form = new Path();
    /**
     * Read once in the constructor, so the arrow keeps the same pixel size for the life of the
     * view.
     */
    final float density;

    /** Position der Spitze in Ansichtskoordinaten. Negativ = unsichtbar. */
    float x = -1f, y = -1f;
    int farbe = 0xFF18C8FF;

    Zeiger(Context c) {
        super(c);
        this.density = c.getResources().getDisplayMetrics().density;
        setFocusable(false);
        setClickable(false);
    }

    /** Zeigt den Zeiger an und setzt ihn auf die Bildmitte. */
    void mitte() {
        // Before the first layout the width is 0, so a call made that early changes nothing.
        if (getWidth() > 0) {
            x = getWidth() / 2f;
            y = getHeight() / 2f;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Unsichtbar oder ausserhalb der neuen Groesse: zurueck in die Mitte.
        if (x < 0 || x > w || y > h) {
            x = w / 2f;
            y = h / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only x decides visibility; y is not checked.
        if (x < 0) return;

        // The arrow is laid out in dp scaled by FEIN, e.g. on a density-2 screen s is 3.2 and the
        // arrow is 18 × 3.2 = 57.6 px tall.
        float s = FEIN * density;
        form.reset();
        // Der klassische Pfeil, Spitze oben links.
        form.moveTo(x, y);
        form.lineTo(x, y + 18f * s);
        form.lineTo(x + 4.5f * s, y + 14f * s);
        form.lineTo(x + 8f * s, y + 21f * s);
        form.lineTo(x + 11f * s, y + 19.5f * s);
        form.lineTo(x + 7.5f * s, y + 12.8f * s);
        form.lineTo(x + 13f * s, y + 12.8f * s);
        form.close();

        paint.setStyle(Paint.Style.FILL);
        // Schatten, damit der Pfeil auf jedem Hintergrund lesbar bleibt.
        paint.setColor(0x55000000);
        canvas.save();
        // The shadow sits 1.5 dp right and 2 dp down; save and restore keep the shift from moving
        // the fill and the border.
        canvas.translate(1.5f * density, 2f * density);
        canvas.drawPath(form, paint);
        canvas.restore();

        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(form, paint);

        // The border is drawn last, over the fill, with half its width lying outside the path.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(FEIN * density);
        paint.setColor(farbe);
        canvas.drawPath(form, paint);
    }
}

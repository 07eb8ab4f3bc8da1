/*
 * Renders a string into a fresh alpha-only bitmap with one Paint set up in the constructor, and
 * exposes that paint's font metrics. Construction picks the typeface and fixes ascender, descender
 * and line height. Each draw call replaces the bitmap and sets width and height, so getBitmap,
 * getWidth and getHeight reflect the last draw.
 */
package com.zf.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class ZGlyphDrawer
{
    float ascender;
    float descender;
    protected Bitmap bitmap;
    protected Canvas canvas;
    float height;

    float lineHeight;
    private Paint letterPaint;
    private Paint.FontMetrics metrics;
    float width;

    public ZGlyphDrawer(String typeface, int pixelSize) {
        this.canvas = new Canvas();
        Typeface font = Typeface.DEFAULT;
        // Names match case-insensitively; any other name keeps Typeface.DEFAULT.
        if (typeface.equalsIgnoreCase("bold")) {
            font = Typeface.DEFAULT_BOLD;
        } else if (typeface.equalsIgnoreCase("monospace")) {
            font = Typeface.MONOSPACE;
        } else if (typeface.equalsIgnoreCase("serif")) {
            font = Typeface.SERIF;
        } else if (typeface.equalsIgnoreCase("sans_serif")) {
            font = Typeface.SANS_SERIF;
        }
        float fontSize = pixelSize;
        this.letterPaint = new Paint();
        this.letterPaint.setAntiAlias(true);
        // Opaque white; an ALPHA_8 bitmap keeps only its alpha.
        this.letterPaint.setColor(Color.WHITE);
        this.letterPaint.setStyle(Paint.Style.FILL);
        this.letterPaint.setTextSize(fontSize);
        this.letterPaint.setTypeface(font);
        this.letterPaint.setSubpixelText(true);
        this.metrics = new Paint.FontMetrics();
        this.letterPaint.getFontMetrics(this.metrics);
        // Android gives top as negative and bottom as positive relative to the baseline, so
        // ascender is positive and descender negative, and line height works out to bottom minus
        // top plus leading.
        this.ascender = -this.metrics.top;
        this.descender = -this.metrics.bottom;
        this.lineHeight = (this.ascender - this.descender) + this.metrics.leading;
    }

    public void draw(String text) {
        this.width = this.letterPaint.measureText(text);
        this.height = this.metrics.bottom - this.metrics.top;
        // The casts truncate the sizes, so one pixel is added to each: a width of 12.6 gives 13.
        this.bitmap = Bitmap.createBitmap(((int) this.width) + 1, ((int) this.height) + 1, Bitmap.Config.ALPHA_8);
        // Density 0 means no density is set, so the bitmap is not scaled for the screen.
        this.bitmap.setDensity(0);
        this.canvas.setBitmap(this.bitmap);
        // Placing the baseline at -top puts the font's top at the bitmap's top edge.
        this.canvas.drawText(text, 0.0f, -this.metrics.top, this.letterPaint);
    }

    public float getAscender() {
        return this.ascender;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public float getDescender() {
        return this.descender;
    }

    public float getHeight() {
        return this.height;
    }

    public float getLineHeight() {
        return this.lineHeight;
    }

    public float getWidth() {
        return this.width;
    }
}

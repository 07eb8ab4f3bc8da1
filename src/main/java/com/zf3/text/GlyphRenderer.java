/*
 * Draws one Unicode code point at a time into an 8-bit alpha bitmap, using a Paint set up for a
 * named system font and a pixel size. Call render first, then read bitmap, width and height for
 * that glyph. The font metrics are fixed at construction and feed ascent, descent and lineHeight.
 */
package com.zf3.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class GlyphRenderer {
    
    private Canvas canvas;
    private Paint paint;
    private Paint.FontMetrics fontMetrics;
    private Bitmap glyphBitmap;
    private float glyphWidth;
    private float glyphHeight;
    
    public GlyphRenderer(String fontFamily, int fontSizePixels) {
        Typeface typeface;
        
        // Names are matched ignoring case, and any other name falls back to the default typeface.
        if (fontFamily.equalsIgnoreCase("bold")) {
            typeface = Typeface.DEFAULT_BOLD;
        } else if (fontFamily.equalsIgnoreCase("monospace")) {
            typeface = Typeface.MONOSPACE;
        } else if (fontFamily.equalsIgnoreCase("serif")) {
            typeface = Typeface.SERIF;
        } else if (fontFamily.equalsIgnoreCase("sans_serif")) {
            typeface = Typeface.SANS_SERIF;
        } else {
            typeface = Typeface.DEFAULT;
        }
        
        this.canvas = new Canvas();
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fontSizePixels);
        paint.setTypeface(typeface);
        paint.setSubpixelText(true);
        
        this.fontMetrics = new Paint.FontMetrics();
        paint.getFontMetrics(fontMetrics);
    }
    
    private String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }
    
    public float ascent() {
        // Font metrics above the baseline are negative, so negating top gives a positive distance.
        return -fontMetrics.top;
    }
    
    public Object bitmap() {
        return glyphBitmap;
    }
    
    public float descent() {
        // Negating bottom makes this zero or negative, so lineHeight, which subtracts it, adds the
        // full depth below the baseline.
        return -fontMetrics.bottom;
    }
    
    public float height() {
        return glyphHeight;
    }
    
    public float lineHeight() {
        return ascent() - descent() + fontMetrics.leading;
    }
    
    public void render(int codePoint) {
        String text = codePointToString(codePoint);

        if (text.isEmpty()) {
            glyphBitmap = null;
            
            return;
        }
        
        float width = paint.measureText(text);
        
        glyphWidth = width;
        glyphHeight = fontMetrics.bottom - fontMetrics.top;
        
        // Truncating and adding one leaves room for the fraction; a width of 9.6 gives a 10-pixel
        // bitmap.
        glyphBitmap = Bitmap.createBitmap((int)width + 1, (int)glyphHeight + 1, Bitmap.Config.ALPHA_8);
        
        glyphBitmap.setDensity(Bitmap.DENSITY_NONE);

        canvas.setBitmap(glyphBitmap);
        // Placing the baseline at y = ascent() puts the font's top at the bitmap's first row.
        canvas.drawText(text, 0, ascent(), paint);
    }
    
    public float width() {
        return glyphWidth;
    }
}

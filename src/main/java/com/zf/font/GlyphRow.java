/*
 * Lays characters left to right along one strip of fixed width and counts references to each.
 * cursor marks the end of used space. Releasing a glyph to zero references adds its width to
 * wastedWidth without moving anything. removeUnused drops those entries and clears wastedWidth,
 * leaving cursor and offsets to be reset through setCursor and setOffset.
 */
package com.zf.font;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GlyphRow {
    protected float cursor;
    protected Map glyphs = new HashMap();
    protected float rowWidth;
    protected float wastedWidth;

    protected class Glyph {
        float advance;
        float offset;
        /**
         * Starts at 1 for the placement itself.
         */
        int refCount;

        public Glyph(float advance, float offset) {
            this.advance = advance;
            this.offset = offset;
            this.refCount = 1;
        }
    }

    public GlyphRow(float rowWidth) {
        this.rowWidth = rowWidth;
        this.cursor = 0.0f;
        this.wastedWidth = 0.0f;
    }

    /**
     * Keys are collected before removal so the entry set is not changed while it is being
     * iterated.
     */
    public ArrayList removeUnused() {
        ArrayList<Character> unused = new ArrayList<>();
        for (Map.Entry glyph : (Set<Map.Entry>) this.glyphs.entrySet()) {
            if (((Glyph) glyph.getValue()).refCount == 0) {
                unused.add((Character) glyph.getKey());
            }
        }
        for (Character character : unused) {
            this.glyphs.remove(character);
        }
        this.wastedWidth = 0.0f;
        return unused;
    }

    // Space left at the end of the row plus space held by released glyphs
    public float getFreeWidth() {
        return (this.rowWidth - this.cursor) + this.wastedWidth;
    }

    public Map getGlyphs() {
        return this.glyphs;
    }

    public float getOffset(Character letter) {
        return ((Glyph) this.glyphs.get(letter)).offset;
    }

    public float getAdvance(Character letter) {
        return ((Glyph) this.glyphs.get(letter)).advance;
    }

    /**
     * Only end space counts, not released space, and the test is strict, so an exact fit fails.
     */
    public boolean hasRoom(float requiredWidth) {
        return this.rowWidth - this.cursor > requiredWidth;
    }

    /**
     * Stores the padded width as advance and the position past the left padding as offset: cursor
     * 0, padding 1 and advance 10 store width 12 and offset 1, and move cursor to 12.
     */
    public void addGlyph(Character letter, float advance, float padding) {
        float w = advance + (2.0f * padding);
        this.glyphs.put(letter, new Glyph(w, this.cursor + padding));
        this.cursor += w;
    }

    public void releaseGlyph(Character letter) {
        Glyph glyph = (Glyph) this.glyphs.get(letter);
        glyph.refCount--;
        if (glyph.refCount == 0) {
            this.wastedWidth += glyph.advance;
        }
    }

    public void retainGlyph(Character letter) {
        Glyph glyph = (Glyph) this.glyphs.get(letter);
        if (glyph.refCount == 0) {
            this.wastedWidth -= glyph.advance;
        }
        glyph.refCount++;
    }

    public void setOffset(Character letter, float x) {
        ((Glyph) this.glyphs.get(letter)).offset = x;
    }

    public void setCursor(float cursor) {
        this.cursor = cursor;
    }
}

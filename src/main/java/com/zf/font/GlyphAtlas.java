/*
 * Packs characters into fixed-width GlyphRow strips and reports where each one lands. addRow
 * creates strips columnCount at a time in one flat list, so a strip's position there splits into a
 * group (position / columnCount) and a column (position % columnCount). glyphRows maps each
 * character to its strip, and rowGlyphs keeps each group's characters in insertion order.
 * placeGlyph fills both through insertGlyph, release and retain only change counts inside the
 * strip, and removeGlyphs clears both.
 */
package com.zf.font;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GlyphAtlas
{
    protected int columnCount;
    Map glyphRows;
    GlyphRegenerator regenerator;
    ArrayList rowGlyphs;
    protected float rowHeight;
    ArrayList rows;
    protected float padding;
    protected int rowWidth;

    public GlyphAtlas(int columnCount, int rowWidth, float rowHeight, float padding, GlyphRegenerator regenerator) {
        this.rows = new ArrayList();
        this.glyphRows = new HashMap();
        this.rowGlyphs = new ArrayList();
        this.columnCount = columnCount;
        this.rowWidth = rowWidth;
        this.rowHeight = rowHeight;
        this.padding = padding;
        addRow();
        this.regenerator = regenerator;
    }

    public void addRow() {
        this.rowGlyphs.add(new ArrayList());
        for (int i = 0; i < this.columnCount; i++) {
            this.rows.add(new GlyphRow((float) this.rowWidth));
        }
    }

    public int getRowIndex(GlyphRow row) {
        return this.rows.indexOf(row) / this.columnCount;
    }

    public int getRowOf(Character glyph) {
        return getRowIndex((GlyphRow) this.glyphRows.get(glyph));
    }

    public int getRowSize(int rowIndex) {
        return ((ArrayList) this.rowGlyphs.get(rowIndex)).size();
    }

    public float getAdvance(Character glyph) {
        return ((GlyphRow) this.glyphRows.get(glyph)).getAdvance(glyph);
    }

    public float getOffset(Character glyph) {
        return ((GlyphRow) this.glyphRows.get(glyph)).getOffset(glyph);
    }

    public int getIndexInRow(Character glyph) {
        return ((ArrayList) this.rowGlyphs.get(getRowOf(glyph))).indexOf(glyph);
    }

    /**
     * Gives x, y, width and height for each character of the group, in rowGlyphs order. For
     * example, padding 1, offset 1, stored width 12, column 2 and rowHeight 16 yield 0, 32, 12,
     * 16.
     */
    public float[] getGlyphRects(int index) {
        float[] result = new float[(getRowSize(index) * 4)];
        int i = 0;
        for (Character glyph : (ArrayList<Character>) this.rowGlyphs.get(index)) {
            GlyphRow row = (GlyphRow) this.glyphRows.get(glyph);
            result[i] = row.getOffset(glyph) - this.padding;
            result[i + 1] = this.rowHeight * ((float) getColumnIndex(row));
            result[i + 2] = row.getAdvance(glyph);
            result[i + 3] = this.rowHeight;
            i += 4;
        }
        return result;
    }

    public int getColumnIndex(GlyphRow row) {
        return this.rows.indexOf(row) % this.columnCount;
    }

    public int getColumnOf(Character glyph) {
        return getColumnIndex((GlyphRow) this.glyphRows.get(glyph));
    }

    public boolean containsGlyph(Character glyph) {
        return this.glyphRows.containsKey(glyph);
    }

    /**
     * The first strip whose end space strictly exceeds advance + 2*padding takes the glyph.
     * Otherwise the strip with the most free width, released space included, goes to the
     * regenerator if that width exceeds the need and is then checked again. Failing that, a new
     * group is added and placement repeats, which ends only if the padded width is below rowWidth.
     * For example, with rowWidth 256, padding 1 and advance 10, a strip at cursor 250 fails with 6
     * left but offers 26 with 20 released.
     */
    public void placeGlyph(Character glyph, float advance) {
        float requiredWidth = advance + (2.0f * this.padding);
        float maxAvailableWidth = 0.0f;
        GlyphRow bestRow = null;
        for (GlyphRow row : (ArrayList<GlyphRow>) this.rows) {
            if (row.hasRoom(requiredWidth)) {
                insertGlyph(row, glyph, advance);
                return;
            }
            float freeWidth = row.getFreeWidth();
            if (maxAvailableWidth < freeWidth) {
                maxAvailableWidth = freeWidth;
                bestRow = row;
            }
        }
        // No row has room at its end: reclaim released space in the row with the most free width
        if (maxAvailableWidth > requiredWidth && bestRow != null) {
            this.regenerator.regenerateRow(bestRow);
            if (bestRow.hasRoom(requiredWidth)) {
                insertGlyph(bestRow, glyph, advance);
                return;
            }
        }
        addRow();
        placeGlyph(glyph, advance);
    }

    public void insertGlyph(GlyphRow row, Character glyph, float advance) {
        row.addGlyph(glyph, advance, this.padding);
        this.glyphRows.put(glyph, row);
        ((ArrayList) this.rowGlyphs.get(getRowOf(glyph))).add(glyph);
    }

    public void releaseGlyph(Character glyph) {
        ((GlyphRow) this.glyphRows.get(glyph)).releaseGlyph(glyph);
    }

    public void removeGlyphs(ArrayList removedGlyphs) {
        for (Character glyph : (ArrayList<Character>) removedGlyphs) {
            ((ArrayList) this.rowGlyphs.get(getRowOf(glyph))).remove(glyph);
            this.glyphRows.remove(glyph);
        }
    }

    public void retainGlyph(Character glyph) {
        ((GlyphRow) this.glyphRows.get(glyph)).retainGlyph(glyph);
    }
}

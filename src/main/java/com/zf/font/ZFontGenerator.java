/*
 * Keeps the font's glyph layout in a GlyphAtlas and its pixels in bitmaps, one bitmap per atlas
 * row. An atlas column is a horizontal strip rowHeight pixels high, starting at y = column *
 * rowHeight. registerLetters places and paints new letters, and releaseLetters only lowers counts.
 * The atlas calls regenerateRow back when it runs out of room, and that repacks a strip. Every
 * public method locks the generator, so reads see the layout and pixels in step.
 */
package com.zf.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Draws the letters the engine registers into square ALPHA_8 textures, one per atlas row. Each
 * texture holds textureSize / rowHeight strips (the atlas columns). A letter registered again is
 * counted, and released letters free their width when their strip is regenerated.
 */
public class ZFontGenerator implements GlyphRegenerator
{
    private final FontSpec spec;
    private final ZGlyphDrawer drawer;
    private final GlyphAtlas atlas;
    private final int rowHeight;
    private final ArrayList<Bitmap> textures = new ArrayList<Bitmap>();

    public ZFontGenerator(FontSpec spec)
    {
        this.spec = spec;
        drawer = new ZGlyphDrawer(spec.typeface, spec.pixelSize);
        // A drawn glyph's bitmap is (int) (ascender - descender) + 1 pixels high.
        rowHeight = (int) (drawer.getAscender() - drawer.getDescender()) + 1;
        // Example: textureSize 512 with rowHeight 40 gives 12 strips per texture (512 / 40),
        // leaving the bottom 32 pixels unused.
        atlas = new GlyphAtlas(spec.textureSize / rowHeight, spec.textureSize, rowHeight, FontSpec.PADDING, this);
    }

    public synchronized void registerLetters(String letters)
    {
        for (int i = 0; i < letters.length(); i++) {
            Character letter = letters.charAt(i);
            // A known letter is only counted again, and its pixels stay where they are.
            if (atlas.containsGlyph(letter)) {
                atlas.retainGlyph(letter);
            } else {
                // Drawn first so its width is known when the atlas picks a place; paint then draws
                // it again at the stored offset.
                drawer.draw(letter.toString());
                // placeGlyph may call regenerateRow on this generator before it returns; Java
                // locks are reentrant, so that nested call runs under the lock already held.
                atlas.placeGlyph(letter, drawer.getWidth());
                paint(letter);
            }
        }
    }

    public synchronized void releaseLetters(String letters)
    {
        // Each letter loses one count; its pixels stay until its strip is regenerated.
        for (int i = 0; i < letters.length(); i++) {
            atlas.releaseGlyph(letters.charAt(i));
        }
    }

    public synchronized void regenerateRow(GlyphRow row)
    {
        // The glyphs the row dropped are removed from the atlas too.
        atlas.removeGlyphs(row.removeUnused());
        ArrayList<Character> kept = new ArrayList<Character>(row.getGlyphs().keySet());
        // Sorted by old offset, so the kept glyphs keep their left-to-right order when packed.
        Collections.sort(kept, new Comparator<Character>() {
            public int compare(Character a, Character b) {
                return Float.compare(row.getOffset(a), row.getOffset(b));
            }
        });
        // Top edge of the strip in the texture: column 2 with rowHeight 40 starts at y = 80.
        int top = atlas.getColumnIndex(row) * rowHeight;
        Canvas canvas = new Canvas(texture(atlas.getRowIndex(row)));
        // The clip limits the clear to this strip, so the texture's other strips keep their
        // pixels.
        canvas.clipRect(0, top, spec.textureSize, top + rowHeight);
        // CLEAR mode sets the strip's pixels to zero rather than blending a transparent color over
        // them.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float cursor = 0.0f;
        for (Character letter : kept) {
            // Example with PADDING 2: advances 10 and 14 give offsets 2 and 12, and a final cursor
            // of 24.
            row.setOffset(letter, cursor + FontSpec.PADDING);
            cursor += row.getAdvance(letter);
            paint(letter);
        }
        // The stored cursor is the packed width, taken after the last kept glyph's advance.
        row.setCursor(cursor);
    }

    /** The number of textures (atlas rows) in use. */
    public synchronized int getTextureCount()
    {
        return textures.size();
    }

    public synchronized Bitmap getTexture(int index)
    {
        // Throws IndexOutOfBoundsException for an index not below getTextureCount().
        return textures.get(index);
    }

    /** x, y, width, height of each letter in the texture, four floats per letter. */
    public synchronized float[] getGlyphRects(int textureIndex)
    {
        return atlas.getGlyphRects(textureIndex);
    }

    public synchronized int getTextureOf(char letter)
    {
        return atlas.getRowOf(letter);
    }

    /** The letter's place in getGlyphRects of its texture. */
    public synchronized int getIndexInTexture(char letter)
    {
        return atlas.getIndexInRow(letter);
    }

    private Bitmap texture(int index)
    {
        // Textures are made on demand: asking for index 3 when one exists creates three more.
        while (textures.size() <= index) {
            Bitmap texture = Bitmap.createBitmap(spec.textureSize, spec.textureSize, Bitmap.Config.ALPHA_8);
            texture.setDensity(0);
            textures.add(texture);
        }
        return textures.get(index);
    }

    private void paint(Character letter)
    {
        drawer.draw(letter.toString());
        // glyphRows maps a letter to the GlyphRow that holds it, so paint needs the letter already
        // placed.
        GlyphRow row = (GlyphRow) atlas.glyphRows.get(letter);
        Canvas canvas = new Canvas(texture(atlas.getRowOf(letter)));
        // x is the glyph's offset in its row and y the top of its strip: offset 12 in column 1
        // with rowHeight 40 draws at (12, 40).
        canvas.drawBitmap(drawer.getBitmap(), row.getOffset(letter), atlas.getColumnOf(letter) * rowHeight, null);
    }
}

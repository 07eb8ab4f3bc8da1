/*
 * Builds font generators through the game's ZFontGeneratorFactory and checks the glyph textures
 * they draw. Registered letters get rectangles packed side by side, returned as flat arrays of
 * four floats per glyph. A texture holds only so many glyphs, and releasing letters frees space
 * for new ones. NATIVE graphics mode gives the bitmaps real pixels, so inked can tell whether a
 * glyph was drawn.
 */
package com.zf.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zf.Game;
import com.zf.ZActivity;
import com.zf.ZView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTest {
    private ZActivity game;
    private ZFontGeneratorFactory factory;

    @Before
    public void setUp() {
        game = Game.launch();
        factory = (ZFontGeneratorFactory) Game.service(game, ZView.FontGeneratorFactoryJNIKey);
    }

    @After
    public void tearDown() {
        Game.close(game);
    }

    /**
     * Reads the rectangle at offset i as x, y, width and height, and returns true on the first
     * non-zero pixel inside it.
     */
    private static boolean inked(Bitmap bitmap, float[] rect, int i) {
        for (int y = (int) rect[i + 1]; y < rect[i + 1] + rect[i + 3]; y++)
            for (int x = (int) rect[i]; x < rect[i] + rect[i + 2]; x++)
                if (bitmap.getPixel(x, y) != 0) return true;
        return false;
    }

    @Test
    public void registeredLettersAreDrawnIntoTheTextureAndTheEngineGetsTheirRectangles() throws Exception {
        ZFontGenerator font = factory.getFontGenerator(256, "FONT_BIG");
        font.registerLetters("AW");
        float[] rects = font.getGlyphRects(0);
        // Two letters produce three rectangles, so each glyph is found through getIndexInTexture
        // rather than by its registration order.
        assertEquals(3 * 4, rects.length);
        int a = font.getIndexInTexture('A') * 4, w = font.getIndexInTexture('W') * 4;
        // W starts exactly where A ends on the same row, and W is wider.
        assertEquals(rects[a] + rects[a + 2], rects[w], 0f);
        assertTrue(rects[w + 2] > rects[a + 2]);
        assertTrue(inked(font.getTexture(0), rects, a) && inked(font.getTexture(0), rects, w));
    }

    @Test
    public void releasedLettersMakeRoomWhenTheTextureIsFull() throws Exception {
        // Registers characters upward from '!' until a second texture is opened; this finds how
        // many glyphs of this font fit in a size-64 texture.
        ZFontGenerator probe = factory.getFontGenerator(64, "FONT_BIG");
        StringBuilder letters = new StringBuilder();
        for (char c = '!'; probe.getTextureCount() < 2; c++) {
            probe.registerLetters(String.valueOf(c));
            letters.append(c);
        }
        // fits is the run that filled the first texture, and next is the first character that
        // overflowed it.
        String fits = letters.substring(0, letters.length() - 1);
        char next = letters.charAt(letters.length() - 1);

        ZFontGenerator font = factory.getFontGenerator(64, "FONT_BIG");
        font.registerLetters(fits + "#");
        // Registration is counted: '#' appears twice in what was registered, so both releases are
        // needed to free it. Together with '!' and the quote, three places are freed.
        font.releaseLetters("!\"##");
        font.registerLetters("\"" + next);
        // With the freed space, the quote and next now fit in the first texture, leaving
        // fits.length() - 1 glyphs there.
        assertEquals(1, font.getTextureCount());
        assertEquals(0, font.getTextureOf(next));
        float[] rects = font.getGlyphRects(0);
        assertEquals((fits.length() - 1) * 4, rects.length);
        int dot = font.getIndexInTexture('.') * 4, quote = font.getIndexInTexture('"') * 4, n = font.getIndexInTexture(next) * 4;
        // The re-registered quote sits right after '.', and next sits on the top row.
        assertEquals(rects[dot] + rects[dot + 2], rects[quote], 0f);
        assertEquals(0f, rects[n + 1], 0f);
        assertTrue(inked(font.getTexture(0), rects, n));
        float end = rects[n] + rects[n + 2];
        // From next's right edge to the edge of the 64-wide texture, over the first rectangle's
        // height, no pixel is set.
        assertFalse(inked(font.getTexture(0), new float[] {end, 0, 64 - end, rects[3]}, 0));
    }
}

/*
 * Implemented by ZFontGenerator, which also repaints the row's kept glyphs at their new offsets.
 */
package com.zf.font;

/**
 * Called by GlyphAtlas when no row has room at its end: the regenerator drops the row's
 * unreferenced glyphs and packs the rest, so the freed width can be used again.
 */
public interface GlyphRegenerator
{
    void regenerateRow(GlyphRow row);
}

/*
 * Immutable description of one font texture set, built only through create, which derives the
 * letter size from the texture size.
 */
package com.zf.font;

/**
 * What a ZFontGenerator draws: the typeface, the letter size in pixels and the size of its square
 * textures. Big letters are a sixteenth of the texture size, small ones a thirty-second.
 */
public class FontSpec
{
    public enum FontSize { BIG, SMALL }

    /**
     * Gap in pixels that the generator adds before each glyph's offset in a row, also passed to
     * the atlas.
     */
    public static final float PADDING = 2.0f;

    public final String typeface;
    public final int pixelSize;
    public final int textureSize;

    private FontSpec(String typeface, int pixelSize, int textureSize)
    {
        this.typeface = typeface;
        this.pixelSize = pixelSize;
        this.textureSize = textureSize;
    }

    public static FontSpec create(FontSize size, int textureSize) throws Exception
    {
        // Only a null size is refused; the texture size is not checked.
        if (size == null)
            throw new IllegalArgumentException("unknown font size");
        // Example: textureSize 512 gives 32-pixel BIG and 16-pixel SMALL letters; integer division
        // drops the rest, so 500 gives 31 and 15.
        return new FontSpec("default", textureSize / (size == FontSize.BIG ? 16 : 32), textureSize);
    }
}

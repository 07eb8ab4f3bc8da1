/*
 * Turns a size constant name into a FontSpec.FontSize through a fixed lookup and builds a
 * ZFontGenerator for the given texture size with "." registered up front.
 */
package com.zf.font;

import java.util.Collections;

import java.util.HashMap;
import java.util.Map;

public class ZFontGeneratorFactory
{
    private static final String charsRequired = ".";
    private static final Map<String, FontSpec.FontSize> fontAssoc;

    static {
        Map initialMap = new HashMap();
        initialMap.put("FONT_BIG", FontSpec.FontSize.BIG);
        initialMap.put("FONT_SMALL", FontSpec.FontSize.SMALL);
        fontAssoc = Collections.unmodifiableMap(initialMap);
    }

    public ZFontGenerator getFontGenerator(int textureSize, String fontSizeConstant) throws Exception
    {
        // A name absent from fontAssoc yields null here, which is passed on to FontSpec.create.
        FontSpec fontSpec = FontSpec.create(fontAssoc.get(fontSizeConstant), textureSize);

        final ZFontGenerator result = new ZFontGenerator(fontSpec);
        result.registerLetters(charsRequired);
        return result;
    }
}

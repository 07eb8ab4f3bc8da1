/*
 * encode turns text into UTF-8 bytes and then into single-line Base64. decode is not its inverse:
 * it returns its input unchanged.
 */
package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Util {
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Hands its argument back unchanged: the project keeps no decoder for the strings it hides. */
    public static String decode(String text) {
        return text;
    }
}

/*
 * Builds maps whose iteration follows the order of the arguments.
 */
package util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Maps {
    /** A map of alternating keys and values, in the order given. */
    public static Map<String, String> of(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // With an odd count, the last key is dropped. A repeated key keeps its latest value but
        // its first position: of("a","1","b","2","a","3") gives {a=3, b=2}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}

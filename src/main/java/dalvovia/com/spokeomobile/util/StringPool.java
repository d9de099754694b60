package dalvovia.com.spokeomobile.util;

import java.util.HashMap;
import java.util.Map;

/*
 * Registry of strings in which each entry maps to itself.
 */
public class StringPool {

    /**
     * Each key maps to itself, so contains() only tests membership, and registering a duplicate
     * still leaves a single entry.
     */
    private static final Map<String, String> entries = new HashMap<>();

    static void put(String input) {
        entries.put(input, input);
    }

    public static boolean contains(String name) {
        return entries.containsKey(name);
    }

    public static void register(String input) {
        put(input);
    }
}

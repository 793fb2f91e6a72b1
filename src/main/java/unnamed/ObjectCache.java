/*
 * A static string-keyed map shared by all callers until clear(); Hashtable rejects null keys and
 * values.
 */
package unnamed;

import java.util.Hashtable;

// 地图物件缓存（键为物件编号）
public final class ObjectCache {

    private static Hashtable objects = new Hashtable();

    public static void clear() {
        objects.clear();
    }

    public static boolean contains(String key) {
        return objects.containsKey(key);
    }

    public static void put(String key, Object value) {
        objects.put(key, value);
    }

    public static Object get(String key) {
        return objects.get(key);
    }
}

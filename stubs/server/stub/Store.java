/* Part of the replacement server (stubs/): everything it knows, in memory. */
package stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    private static Store instance = new Store();

    /** uploaded pictures by file name, served under www.photochallenge.example */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    public static Store get() {
        return instance;
    }

    /** Forgets everything, for a test that starts from nothing. */
    public static synchronized void reset() {
        instance = new Store();
    }
}

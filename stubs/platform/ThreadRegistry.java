// Engine stand-in: the registry of the program's threads.
package platform;

import rs.core.Ticker;

public final class ThreadRegistry {
    private static final ThreadController MAIN = new ThreadController(Ticker.main);

    public static ThreadController getMainThread() {
        return MAIN;
    }
}

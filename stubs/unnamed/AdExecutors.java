/*
 * Stand-in for the Mobile Ads executors.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdExecutors {
    public static final ExecutorService background = Executors.newCachedThreadPool();
    public static final ExecutorService secondary = Executors.newCachedThreadPool();
    public static final InlineExecutor inline = new InlineExecutor();

    private AdExecutors() {}
}

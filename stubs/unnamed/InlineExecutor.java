/*
 * Stand-in for the Mobile Ads direct executor: it runs each task on the calling thread.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class InlineExecutor implements Executor {
    @Override
    public void execute(Runnable task) {
        task.run();
    }
}

/*
 * Stand-in for the analytics measurement client: it runs each submitted task.
 */
package unnamed;

public final class AnalyticsClient {
    public void submit(Runnable task) {
        task.run();
    }
}

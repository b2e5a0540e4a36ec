/*
 * Stand-in for the Mobile Ads InitializationStatus.
 */
package unnamed;

public final class InitStatus {
    public final boolean ready;

    public InitStatus(boolean ready) {
        this.ready = ready;
    }
}

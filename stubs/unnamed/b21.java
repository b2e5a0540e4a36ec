/*
 * Stand-in for the Mobile Ads full-screen callback wrapper handed to the remote ad.
 */
package unnamed;

public final class b21 {
    final ci callback;

    public b21(ci callback) {
        this.callback = callback;
    }
}

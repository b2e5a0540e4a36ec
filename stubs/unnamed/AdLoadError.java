/*
 * Stand-in for the Mobile Ads LoadAdError.
 */
package unnamed;

public final class AdLoadError extends AdError {
    public AdLoadError(int code, String message) {
        super(code, message);
    }

    static AdLoadError noFill() {
        return new AdLoadError(3, "No fill.");
    }
}

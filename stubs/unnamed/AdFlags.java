/*
 * Stand-in for the Mobile Ads flag definitions: each flag has its default value.
 */
package unnamed;

public final class AdFlags {
    public static final AdFlags loadTimeoutSeconds = new AdFlags(60);
    public static final AdFlags maxFetchAttempts = new AdFlags(1);
    public static final AdFlags logFetchRetries = new AdFlags(false);
    public static final AdFlags attachSignals = new AdFlags(false);
    public static final AdFlags signalsParamName = new AdFlags("ms");
    public static final AdFlags fixedTextZoom = new AdFlags(false);

    final Object defaultValue;

    AdFlags(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}

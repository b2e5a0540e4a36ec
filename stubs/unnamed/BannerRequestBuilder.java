/*
 * Stand-in for the Mobile Ads AdRequest.Builder.
 */
package unnamed;

public final class BannerRequestBuilder {
    public final byte kind;

    public BannerRequestBuilder(byte kind) {
        this.kind = kind;
    }
}

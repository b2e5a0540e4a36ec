/*
 * Stand-in for the Mobile Ads AdRequest.
 */
package unnamed;

public final class BannerRequest {
    public BannerRequest(BannerRequestBuilder builder) {
    }
}

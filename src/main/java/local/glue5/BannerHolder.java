package local.glue5;

import unnamed.BannerResult;

/**
 * Forwards a banner load result to its VibeBanner.
 */
public final class BannerHolder {
    public final VibeBanner banner;

    public BannerHolder(VibeBanner banner) {
        this.banner = banner;
    }

    public void handleResult(BannerResult result) {
        VibeBanner.handleLoadResult(banner, result);
    }
}

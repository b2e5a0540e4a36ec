/*
 * Keeps one VibeBanner and passes each load status result to VibeBanner.handleLoadResult along
 * with it.
 */
package local.glue5;

import unnamed.InitStatus;

public final class BannerHolder {
    public final VibeBanner banner;

    public BannerHolder(VibeBanner banner) {
        this.banner = banner;
    }

    public void handleResult(InitStatus result) {
        VibeBanner.handleLoadResult(banner, result);
    }
}

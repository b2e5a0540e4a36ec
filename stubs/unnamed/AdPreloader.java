/*
 * Stand-in for the Mobile Ads preloader of one ad format.
 */
package unnamed;

import android.content.Context;

public final class AdPreloader {
    public final Context context;
    public final AdType type;

    public AdPreloader(Context context, AdType type) {
        this.context = context;
        this.type = type;
    }
}

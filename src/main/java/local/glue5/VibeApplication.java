/*
 * Gives each non-main process its own WebView data directory suffix, since Android does not allow
 * processes to share one; for example, "pkg:ads" becomes "pkg_ads".
 */
package local.glue5;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

public final class VibeApplication extends Application {
    @Override public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        String process = Application.getProcessName();
        if (!process.equals(base.getPackageName()))
            WebView.setDataDirectorySuffix(process.replace(':', '_'));
    }
}

/*
 * Extends the SDL surface so that, on Android 11+, each window-insets dispatch also passes the
 * keyboard's bottom inset in pixels to native code before SDL handles the insets as usual.
 */
package local.glue5;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import org.libsdl.app.SDLSurface;

public class Glue5Surface extends SDLSurface {
    public Glue5Surface(Context context) {
        super(context);
    }

    @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            onKeyboardInset(i.getInsets(WindowInsets.Type.ime()).bottom);

        return super.onApplyWindowInsets(v, i);
    }

    private native static void onKeyboardInset(int bottom);

}

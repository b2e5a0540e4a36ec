/*
 * Stand-in for SDL's surface (org.libsdl.app): a SurfaceView that is its own insets listener.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

public class SDLSurface extends SurfaceView implements View.OnApplyWindowInsetsListener {
    protected SDLSurface(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnApplyWindowInsetsListener(this);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        return insets;
    }
}

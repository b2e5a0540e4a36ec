/*
 * Stand-in for SDL's Android Java layer (org.libsdl.app), written from the callers in
 * local.glue5 only: the engine it hosts is itself a stand-in. It loads the libraries, shows the
 * surface, and names the library it would run; it starts no native main loop.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    protected static final int COMMAND_USER = 0x8000;
    public static boolean mBrokenLibraries = true;
    protected static SDLSurface mSurface;

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    protected String getMainSharedObject() {
        return "libmain.so";
    }

    /**
     * Empty here, so onCreate never shows the error dialog. SDL's own loadLibraries loads each
     * library from getLibraries() and can throw.
     */
    public void loadLibraries() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String errorMessage = "";
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (Throwable error) {
            mBrokenLibraries = true;
            errorMessage = String.valueOf(error.getMessage());
        }
        if (mBrokenLibraries) {
            new AlertDialog.Builder(this)
                    .setTitle("SDL Error")
                    .setMessage("An error occurred while trying to start the application. Please try again and/or reinstall."
                            + System.lineSeparator() + System.lineSeparator() + "Error: " + errorMessage)
                    .setPositiveButton("Exit", (dialog, id) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }
        mSurface = createSDLSurface(this);
        setContentView(mSurface);
        Log.v("SDL", "Main library: " + getMainSharedObject());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mSurface = null;
        super.onDestroy();
    }

    /** Commands the layer does not handle itself; a subclass may claim them. */
    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }
}

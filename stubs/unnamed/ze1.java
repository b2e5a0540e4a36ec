/*
 * Stand-in for the remote interstitial: it keeps the full-screen callback.
 */
package unnamed;

import android.os.RemoteException;

public final class ze1 {
    ci callback;

    public void K2(b21 wrapper) throws RemoteException {
        callback = wrapper == null ? null : wrapper.callback;
    }
}

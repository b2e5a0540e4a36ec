/*
 * Stand-in for the remote interstitial: it keeps the full-screen callback.
 */
package unnamed;

import android.os.RemoteException;

public final class RemoteInterstitial {
    FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenCallbackWrapper wrapper) throws RemoteException {
        callback = wrapper == null ? null : wrapper.callback;
    }
}

/*
 * Stand-in for the Mobile Ads settings service: it keeps the init callback and reports through it when initialized.
 */
package unnamed;

import android.os.RemoteException;

public final class AdsService {
    private InitCallback callback;
    private AdapterCreator adapterCreator;

    public void setInitCallback(InitCallback callback) throws RemoteException {
        this.callback = callback;
    }

    public void setAdapterCreator(AdapterCreator creator) throws RemoteException {
        this.adapterCreator = creator;
    }

    void initialize() {
        InitCallback current = callback;
        if (current != null) current.run();
    }
}

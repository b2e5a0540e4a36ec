/*
 * Stand-in for the Mobile Ads initialization-complete callback.
 */
package unnamed;

public final class InitCallback implements Runnable {
    public final byte kind;
    final AdsSettingManager manager;

    public InitCallback(AdsSettingManager manager, byte kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.finishInitialization();
    }
}

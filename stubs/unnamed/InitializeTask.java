/*
 * Stand-in for the Mobile Ads initialization task run on an executor.
 */
package unnamed;

public final class InitializeTask implements Runnable {
    public final byte kind;
    final AdsSettingManager manager;

    public InitializeTask(AdsSettingManager manager, byte kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.initializeNow();
    }
}

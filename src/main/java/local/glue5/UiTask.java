/*
 * Runnable picked by kind: 0 runs the argument Runnable through VibeBilling.runUiTask, which drops
 * it once billing is closed, and any other kind finishes billing setup with the argument as the
 * status.
 */
package local.glue5;

import unnamed.BillingStatus;

public final class UiTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final Object argument;

    public UiTask(Object target, Object argument, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                VibeBilling.runUiTask((VibeBilling)target, (Runnable)argument);
            }
            default -> {
                VibeBilling$1.finishSetup((VibeBilling$1)target,
                    (BillingStatus)argument);
            }
        }
    }
}

/*
 * Stand-in for Play Billing's BillingFlowParams.
 */
package unnamed;

import java.util.List;

public final class FlowParams {
    public final int kind;
    public boolean hasPackageName;
    public BillingOptions options;
    public List extras;
    public List productParams;

    public FlowParams(int kind) {
        this.kind = kind;
    }
}

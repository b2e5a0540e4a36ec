/*
 * Stand-in for Play Billing's result pair: a status with its payload.
 */
package unnamed;

import java.util.ArrayList;

public final class ResultHolder {
    public final byte kind;
    public final Object status;
    public final Object payload;

    public ResultHolder(BillingStatus status, ArrayList payload, byte kind) {
        this.kind = kind;
        this.status = status;
        this.payload = payload;
    }
}

/*
 * Stand-in for Play Billing's ProductDetails.PricingPhase.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class PricingPhase {
    public final String billingPeriod;
    public final int billingCycleCount;
    public final String formattedPrice;

    /**
     * Lacks Play Billing's price micros, currency code and recurrence mode.
     */
    public PricingPhase(JSONObject phase) throws JSONException {
        billingPeriod = phase.getString("billingPeriod");
        billingCycleCount = phase.getInt("billingCycleCount");
        formattedPrice = phase.getString("formattedPrice");
    }
}

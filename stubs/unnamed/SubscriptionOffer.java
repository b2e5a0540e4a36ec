/*
 * Stand-in for Play Billing's ProductDetails.SubscriptionOfferDetails.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionOffer {
    public final String basePlanId;
    public final String offerId;
    public final String offerToken;
    public final PricingPhases pricingPhases;

    public static final class PricingPhases {
        public final ArrayList list = new ArrayList();
    }

    public SubscriptionOffer(JSONObject offer) throws JSONException {
        basePlanId = offer.optString("basePlanId");
        // A present but empty offerId stays an empty string here, whereas Play Billing turns an
        // empty offerId into null.
        offerId = offer.has("offerId") ? offer.getString("offerId") : null;
        offerToken = offer.getString("offerIdToken");
        pricingPhases = new PricingPhases();
        JSONObject phases = offer.optJSONObject("pricingPhases");
        JSONArray list = phases == null ? new JSONArray() : phases.getJSONArray("pricingPhaseList");
        for (int index = 0; index < list.length(); index++) {
            pricingPhases.list.add(new PricingPhase(list.getJSONObject(index)));
        }
    }
}

/*
 * Stand-in for Play Billing's ProductDetails, read from the store's JSON.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductInfo {
    public final JSONObject json;
    public final String productId;
    public final String productType;
    public final ArrayList subscriptionOffers;
    private final SubscriptionOffer oneTimeOffer;

    /**
     * Only id, type and offers are read, while Play Billing's ProductDetails also gives name,
     * title and description.
     */
    public ProductInfo(String text) throws JSONException {
        json = new JSONObject(text);
        productId = json.getString("productId");
        productType = json.getString("type");
        JSONObject oneTime = json.optJSONObject("oneTimePurchaseOfferDetails");
        oneTimeOffer = oneTime == null ? null : new SubscriptionOffer(oneTime);
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            subscriptionOffers = null;
        } else {
            subscriptionOffers = new ArrayList();
            for (int index = 0; index < offers.length(); index++) {
                subscriptionOffers.add(new SubscriptionOffer(offers.getJSONObject(index)));
            }
        }
    }

    /** The one-time purchase offer; subscriptions have none. */
    public SubscriptionOffer oneTimeOffer() {
        return oneTimeOffer;
    }
}

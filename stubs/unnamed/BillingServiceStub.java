/*
 * Stand-in for the Play Store's billing service, kept in this process. It answers unpaid: no products and no purchases, until a test's own call adds a product or a purchase. Its bundles carry the keys Play Billing reads.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.billingclient.api.Purchase;

public class BillingServiceStub implements BillingService {
    private static final BillingServiceStub store = new BillingServiceStub();

    final List<ProductInfo> products = new CopyOnWriteArrayList<>();
    private final List<JSONObject> purchases = new CopyOnWriteArrayList<>();
    private final List<StandardBillingClient> clients = new CopyOnWriteArrayList<>();
    private volatile boolean available = true;
    private volatile int purchasesResponse = 0;

    /** Connects a client; null while the store is unavailable. */
    static BillingServiceStub bind(StandardBillingClient client) {
        if (!store.available) return null;
        store.clients.add(client);
        return store;
    }

    static void unbind(StandardBillingClient client) {
        store.clients.remove(client);
    }

    /** A test's call: the store now sells this product (ProductDetails JSON). */
    public static void addProduct(String json) throws JSONException {
        store.products.add(new ProductInfo(json));
    }

    /** A test's call: the user now owns this purchase (purchase JSON). */
    public static void addPurchase(String json) throws JSONException {
        store.purchases.add(new JSONObject(json));
    }

    /** A test's call: purchase queries answer this response code. */
    public static void answerPurchases(int responseCode) {
        store.purchasesResponse = responseCode;
    }

    /** A test's call: the service goes away, dropping every connection. */
    public static void drop() {
        store.available = false;
        for (StandardBillingClient client : store.clients) {
            store.clients.remove(client);
            client.disconnected();
        }
    }

    /** A test's call: back to the unpaid store. */
    public static void reset() {
        store.products.clear();
        store.purchases.clear();
        store.clients.clear();
        store.available = true;
        store.purchasesResponse = 0;
    }

    /** The purchase JSON the store holds for this token, or null. */
    public static JSONObject purchase(String token) {
        for (JSONObject purchase : store.purchases) {
            if (token.equals(purchase.optString("purchaseToken"))) return purchase;
        }
        return null;
    }

    public Bundle getPurchases(String packageName, String continuationToken) throws RemoteException {
        return getPurchasesWithParams(3, packageName, continuationToken, null);
    }

    /**
     * The api and extra arguments are ignored, and no continuation token is ever returned, so
     * every owned purchase comes back in one bundle; the Play Store service pages long lists with
     * INAPP_CONTINUATION_TOKEN.
     */
    public Bundle getPurchasesWithParams(int api, String packageName, String continuationToken, Bundle extra)
            throws RemoteException {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", purchasesResponse);
        if (purchasesResponse != 0) {
            response.putString("DEBUG_MESSAGE", "Purchase query failed.");
            return response;
        }
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : purchases) {
            if (!packageName.equals(purchase.optString("packageName", packageName))) continue;
            try {
                items.add(new Purchase(purchase.toString(), "").a().get(0).toString());
            } catch (JSONException error) {
                throw new RemoteException(error.getMessage());
            }
            data.add(purchase.toString());
            // Every signature is an empty string, where the Play Store returns a signature for
            // each purchase's data.
            signatures.add("");
        }
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    /**
     * The packageName and extra arguments are ignored, so only the token decides the answer: 8
     * when no stored purchase has it, else 0.
     */
    public Bundle acknowledgePurchase(String packageName, Bundle extra, String token) throws RemoteException {
        Bundle response = new Bundle();
        JSONObject purchase = purchase(token);
        if (purchase == null) {
            response.putInt("RESPONSE_CODE", 8);
            response.putString("DEBUG_MESSAGE", "Item not owned.");
            return response;
        }
        try {
            purchase.put("acknowledged", true);
            purchase.put("acknowledgements", purchase.optInt("acknowledgements") + 1);
        } catch (JSONException error) {
            throw new RemoteException(error.getMessage());
        }
        response.putInt("RESPONSE_CODE", 0);
        return response;
    }
}

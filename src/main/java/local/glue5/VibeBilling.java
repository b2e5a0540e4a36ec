/*
 * Tracks ownership of the vibe_no_ads subscription through a billing client and sells its monthly
 * plan. refresh() connects if needed and queries owned subscriptions. handlePurchases caches
 * entitlement in the play_access preferences, acknowledges purchases and starts a product-details
 * query. selectOffer turns that query's result into product, offerToken, price and status ready,
 * after which buy() can launch the purchase flow. Client callbacks arrive through BillingListener
 * and VibeBilling$1 and are reposted through ui(), so they run on the UI thread and are dropped
 * after close().
 */
package local.glue5;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import unnamed.AlternateBillingClient;
import unnamed.BillingChecks;
import unnamed.BillingClientBase;
import unnamed.BillingOptions;
import unnamed.BillingStatus;
import unnamed.ClientBuilder;
import unnamed.FlowParams;
import unnamed.MultiTaskCallable;
import unnamed.ImmutableArrayList;
import unnamed.ParamsBuilder;
import unnamed.PricingPhase;
import unnamed.ProductEntry;
import unnamed.ProductInfo;
import unnamed.ProductList;
import unnamed.ProductParams;
import unnamed.ProductParamsBuilder;
import unnamed.ProductQuery;
import unnamed.ProductQueryBuilder;
import unnamed.StandardBillingClient;
import unnamed.SubscriptionOffer;
import unnamed.TimeoutTask;

final class VibeBilling {
    /**
     * Purchases and product details for any other product id are ignored.
     */
    static final String PRODUCT = "vibe_no_ads";

    private final Activity activity;
    /**
     * Run after each successful purchase check and after any query failure, setup error or
     * disconnect.
     */
    private final Runnable onOwnership;
    private final BillingClientBase client;
    /**
     * Set together by selectOffer when an offer matches; buy() uses both.
     */
    private ProductInfo product;
    private String offerToken;
    /**
     * These flags make refresh() a no-op while a connection is starting, while a purchase flow is
     * open, or after close().
     */
    private boolean connecting;
    private boolean buying;
    private boolean closed;
    volatile String price = "";
    /**
     * Only ever loading, ready, pending or unavailable; buy() needs ready.
     */
    volatile String status = "loading";

    /**
     * Installs a BillingListener on this object as the purchases listener; nothing connects until
     * refresh() is called.
     */
    public VibeBilling(Activity activity, Runnable onOwnership) {
        this.activity = activity;
        this.onOwnership = onOwnership;
        ClientBuilder builder = new ClientBuilder(activity);
        builder.listener = new BillingListener(this);
        builder.pendingOptions = new BillingOptions((byte)21);
        builder.enabled = true;
        // Each failed check reports through BillingChecks.fail, then throw null raises a
        // NullPointerException.
        if (activity == null) {
            BillingChecks.fail("Please provide a valid Context.");
            throw null;
        }
        if (builder.listener == null) {
            BillingChecks.fail("Please provide a valid listener for purchases updates.");
            throw null;
        }
        if (builder.pendingOptions == null) {
            BillingChecks.fail("Pending purchases for one-time products must be supported.");
            throw null;
        }
        BillingListener listener = builder.listener;
        BillingOptions options = builder.pendingOptions;
        StandardBillingClient created;
        if (listener != null) {
            created = builder.alternateClient()
                ? new AlternateBillingClient(options, activity, listener, builder)
                : new StandardBillingClient(options, activity, listener, builder);
        } else {
            created = builder.alternateClient()
                ? new AlternateBillingClient(options, activity, builder)
                : new StandardBillingClient(options, activity, builder);
        }
        client = created;
    }

    /**
     * Works without a connection: true while the cached checked_until time is in the future.
     * handlePurchases sets it to now plus one day when the product is owned and to 0 otherwise,
     * and a missing value reads as 0.
     */
    public static boolean active(Context context) {
        return context.getSharedPreferences("play_access", Context.MODE_PRIVATE)
            .getLong("checked_until", 0) > System.currentTimeMillis();
    }

    public void refresh() {
        if (closed || connecting || buying)
            return;
        StandardBillingClient impl = (StandardBillingClient)client;
        // When the client is neither connected nor ready, a connection is started and its
        // VibeBilling$1 listener calls query() later; otherwise the query runs at once.
        if (!(impl.connected || impl.isReady())) {
            connecting = true;
            status = "loading";
            client.startConnection(new VibeBilling$1(this));
            return;
        }
        query();
    }

    /**
     * Silently ignored while a purchase is in flight, the cached entitlement is active, status is
     * not ready, or no product is selected.
     */
    public void buy() {
        if (buying || active(activity)
            || !"ready".equals(status) || product == null) return;
        ProductParamsBuilder build = new ProductParamsBuilder((byte)1, false);
        build.productDetails = product;
        // The one-time offer token set here is overwritten below by the subscription offerToken
        // chosen in selectOffer.
        if (product.oneTimeOffer() != null) {
            String base = product.oneTimeOffer().offerToken;
            if (base != null) build.offerToken = base;
        }
        String token = offerToken;
        if (TextUtils.isEmpty(token)) {
            BillingChecks.fail("offerToken can not be empty");
            return;
        }
        build.offerToken = token;
        if ((ProductInfo) build.productDetails == null) {
            BillingChecks.failRequired("ProductDetails is required for constructing ProductDetailsParams.");
            return;
        }
        ProductParams product = new ProductParams(build);
        // Cleared by onPurchasesResult when the purchase update arrives, or right below if the
        // launch response is nonzero.
        buying = true;
        BillingClientBase billing = client;
        Activity context = activity;
        List products = Collections.singletonList(product);
        ArrayList list = new ArrayList(products);
        if (list.isEmpty()) {
            BillingChecks.fail("Details of the products must be provided.");
            return;
        }
        int length = list.size();
        for (int index = 0; index < length; ++index)
            if ((ProductParams)list.get(index) == null) {
                BillingChecks.fail("ProductDetailsParams cannot be null.");
                return;
            }
        FlowParams result = new FlowParams(0);
        // hasPackageName is set when the first product's JSON carries a non-empty packageName.
        result.hasPackageName = !list.isEmpty()
            && !((ProductParams)list.get(0)).productDetails.json.optString("packageName").isEmpty();
        boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
        boolean noExternalId = TextUtils.isEmpty(null);
        if (hasOldPurchase && !noExternalId) {
            BillingChecks.fail("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
            return;
        }
        result.options = new BillingOptions((byte)15);
        result.extras = new ArrayList();
        result.productParams = ImmutableArrayList.copyOf(list);
        BillingStatus set = billing.launchFlow(context, result);
        // A nonzero launch code also marks status unavailable.
        if (set.responseCode != 0) {
            buying = false;
            status = "unavailable";
        }
    }

    /**
     * closed is set first so UI tasks still queued are dropped by runIfOpen and later refresh()
     * calls return early.
     */
    public void close() {
        closed = true;
        client.endConnection();
    }

    // Queries owned subscriptions; an empty list is reported when the request can't be submitted.
    private void query() {
        BillingClientBase billing = client;
        BillingListener listener = new BillingListener(this);
        StandardBillingClient impl = (StandardBillingClient)billing;
        // When submit returns null, the service error still goes through onSubscriptionsQueried,
        // so handlePurchases runs and marks status unavailable if its code is nonzero.
        if (StandardBillingClient.submit(new MultiTaskCallable(impl, listener), 30000L,
            new TimeoutTask(impl, listener, (byte)14), impl.callbackHandler(), impl.executor()) == null) {
            BillingStatus result = impl.serviceErrorResult();
            impl.logFailure(25, 9, result);
            listener.onSubscriptionsQueried(result, ImmutableArrayList.EMPTY);
        }
    }

    /**
     * Acknowledges only purchases that include PRODUCT, are not yet acknowledged and whose
     * purchaseState is not 4; a missing acknowledged field counts as acknowledged.
     */
    private void acknowledge(Purchase purchase) {
        ArrayList items = purchase.a();
        JSONObject data = purchase.c;
        if (items.contains(PRODUCT) && !data.optBoolean("acknowledged", true)
            && data.optInt("purchaseState", 1) != 4) {
            BillingClientBase billing = client;
            // The token field is preferred, with purchaseToken as the fallback.
            String token = data.optString("token",
                data.optString("purchaseToken"));
            if (token != null) {
                ParamsBuilder params = new ParamsBuilder((byte)2);
                params.value = token;
                // The outcome reaches handleAcknowledge through
                // BillingProgressListener.acknowledge and is not acted on there.
                billing.acknowledge(params, new BillingProgressListener());
            }
            else BillingChecks.fail("Purchase token must be set");
        }
    }

    /**
     * Subscription results are deferred to the UI thread, and type, which is subs, becomes the
     * product type of the follow-up details query.
     */
    private void queuePurchases(String type,
        BillingStatus set, List list) {
        Runnable handler =
            () -> handlePurchases(set, list, type);
        ui(handler);
    }

    /**
     * On response code 0 this caches entitlement, acknowledges matching purchases and runs the
     * ownership callback, then queries product details built from type unless a purchase is
     * pending. Any other code sets status unavailable.
     */
    private void handlePurchases(
        BillingStatus set, List list, String type) {
        if (set.responseCode == 0) {
            boolean entitled = false;
            boolean pending = false;
            for (Purchase item : (List<Purchase>)list) {
                if (!item.a().contains(VibeBilling.PRODUCT))
                    continue;
                // Example: one matching purchase in state 1 gives entitled true and pending false,
                // while a single one in state 4 gives entitled false and pending true.
                entitled |= item.c.optInt("purchaseState", 1) != 4;
                if (item.c.optInt("purchaseState", 1) == 4)
                    pending = true;
                acknowledge(item);
            }
            // The expiry is now plus 86,400,000 ms when entitled and 0 otherwise, and 0 makes
            // active() false at once.
            activity.getSharedPreferences("play_access",
                Context.MODE_PRIVATE).edit().putLong("checked_until",
                entitled ? System.currentTimeMillis() + 24L * 3600L * 1000L
                : 0).apply();
            // A pending purchase skips the details query, so status stays pending and buy() stays
            // blocked.
            if (pending) {
                status = "pending";
                onOwnership.run();
                return;
            }
            onOwnership.run();
            ParamsBuilder params = new ParamsBuilder((byte)3);
            params.value = type;
            if (!"first_party".equals(type)) {
                if (type != null) {
                    ProductEntry entry = new ProductEntry(params);
                    BillingClientBase billing = client;
                    ProductQueryBuilder queryBuilder = new ProductQueryBuilder((byte)3);
                    List products =
                        Collections.singletonList(entry);
                    if (products != null && !products.isEmpty()) {
                        // More than one distinct type other than play_pass_subs rejects the query.
                        HashSet types = new HashSet();
                        for (Object itemObject : products) {
                            ProductEntry candidate = (ProductEntry)itemObject;
                            if (!"play_pass_subs".equals(candidate.productType)) {
                                types.add(candidate.productType);
                            }
                        }
                        if (types.size() > 1) {
                            BillingChecks.fail("All products should be of the same product type.");
                        }
                        else if ((queryBuilder.products = ImmutableArrayList.copyOf(products))
                            != null) {
                            // Results return through BillingListener.onProductDetails and reach
                            // selectOffer on the UI thread.
                            billing.queryProducts(new ProductQuery(queryBuilder),
                                new BillingListener(this));
                        }
                        else BillingChecks.fail("Product list must be set to a non empty list.");
                    }
                    else BillingChecks.fail("Product list cannot be empty.");
                }
                else BillingChecks.fail("Product type must be provided.");
                return;
            }
            BillingChecks.fail("Serialized doc id must be provided for first party products.");
            return;
        }
        status = "unavailable";
        onOwnership.run();
    }

    /**
     * Clears buying and acknowledges the returned purchases on success. It always refreshes, so
     * entitlement is re-read from a fresh owned-subscriptions query.
     */
    private void onPurchasesResult(BillingStatus set,
        List list) {
        buying = false;
        if (set.responseCode != 0 || list == null) {
            refresh();
            return;
        }
        for (Purchase item : (List<Purchase>)list)
            acknowledge(item);
        refresh();
    }

    private void postPurchases(
        BillingStatus set, List list) {
        ui(new BillingTask(this, set, list, (byte)1));
    }

    /**
     * Resets product, price and status first, so an error or no match leaves status unavailable.
     * It takes the first PRODUCT offer whose base plan is monthly, that has no offerId, and that
     * has exactly one P1M phase with a cycle count of 1. Example: an extra offer on the monthly
     * plan has a non-null offerId and is skipped, while the base plan itself can match.
     */
    private void selectOffer(
        BillingStatus set, ProductList result) {
        product = null;
        price = "";
        status = "unavailable";
        if (set.responseCode != 0) return;
        for (ProductInfo item : (List<ProductInfo>)result.products) {
            if (!PRODUCT.equals(item.productId) || item.subscriptionOffers == null) continue;
            for (Object entry : item.subscriptionOffers) {
                SubscriptionOffer offer = (SubscriptionOffer)entry;
                if ("monthly".equals(offer.basePlanId) && offer.offerId == null) {
                    ArrayList phases = (ArrayList)(offer.pricingPhases.list);
                    if (phases.size() == 1
                        && "P1M".equals(((PricingPhase)phases.get(0)).billingPeriod)
                        && ((PricingPhase)phases.get(0)).billingCycleCount == 1) {
                        product = item;
                        offerToken = offer.offerToken;
                        price = ((PricingPhase)phases.get(0)).formattedPrice;
                        status = "ready";
                        return;
                    }
                }
            }
        }
    }

    private void postProductDetails(BillingStatus set, ProductList result) {
        ui(new BillingTask(this, set, result, (byte)0));
    }

    private static void handleAcknowledge(BillingStatus set) {}

    /**
     * A task posted before close() but run after it is dropped.
     */
    private void runIfOpen(Runnable task) {
        if (!closed) task.run();
    }

    /**
     * Every client callback is applied through here, so the state changes it causes happen on the
     * UI thread.
     */
    private void ui(Runnable task) {
        activity.runOnUiThread(new UiTask(this, task, (byte)0));
    }

    // Static entry points used by the callback classes in this package.
    public static void deliverProductDetails(VibeBilling billing, BillingStatus set, ProductList result) {
        billing.postProductDetails(set, result);
    }

    public static void applyProductDetails(VibeBilling billing, BillingStatus set, ProductList result) {
        billing.selectOffer(set, result);
    }

    public static void finishAcknowledge(BillingStatus set) {
        handleAcknowledge(set);
    }

    public static void deliverSubscriptionPurchases(VibeBilling billing, BillingStatus set, List list) {
        billing.queuePurchases("subs", set, list);
    }

    public static void deliverPurchaseUpdate(VibeBilling billing, BillingStatus set, List list) {
        billing.postPurchases(set, list);
    }

    public static void applyPurchaseUpdate(VibeBilling billing, BillingStatus set, List list) {
        billing.onPurchasesResult(set, list);
    }

    public static void runUiTask(VibeBilling billing, Runnable task) {
        billing.runIfOpen(task);
    }

    public static Runnable ownershipCallback(VibeBilling billing) {
        return billing.onOwnership;
    }

    public static void clearConnecting(VibeBilling billing) {
        billing.connecting = false;
    }

    public static void startQuery(VibeBilling billing) {
        billing.query();
    }

    public static void postToUi(VibeBilling billing, Runnable task) {
        billing.ui(task);
    }

}

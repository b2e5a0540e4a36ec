/*
 * Stand-in for Play Billing's client implementation. It binds to the stand-in store (BillingServiceStub) instead of the Play Store, runs its requests on a background executor with a timeout, and answers on the main thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import local.glue5.BillingListener;
import local.glue5.BillingProgressListener;

public class StandardBillingClient extends BillingClientBase {
    public final Object serviceLock = new Object();
    public BillingService service;
    public final Context context;
    public final String clientVersion = "stand-in";
    public final String clientId = UUID.randomUUID().toString();
    public long connectionTimestamp;
    public volatile boolean connected;
    public boolean supportsExtraParams;
    public boolean supportsV26;
    public boolean supportsV24;
    public boolean supportsV19;
    final BillingOptions options;
    final BillingListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SetupListener setupListener;

    public StandardBillingClient(BillingOptions options, Activity activity, BillingListener listener, ClientBuilder builder) {
        this.options = options;
        this.context = activity.getApplicationContext();
        this.listener = listener;
    }

    public StandardBillingClient(BillingOptions options, Activity activity, ClientBuilder builder) {
        this(options, activity, null, builder);
    }

    /**
     * Runs task on executor and, unless it finished first, cancels it after the timeout and runs
     * onTimeout on handler. Null means the task could not be submitted.
     */
    public static Future submit(Callable task, long timeout, Runnable onTimeout, Handler handler, ExecutorService executor) {
        Future future;
        try {
            future = executor.submit(task);
        } catch (Exception error) {
            Log.w("BillingClient", "Async task throws exception!", error);
            return null;
        }
        handler.postDelayed(() -> {
            if (!future.isDone() && !future.isCancelled()) {
                future.cancel(true);
                Log.w("BillingClient", "Async task is taking too long, cancel it!");
                if (onTimeout != null) onTimeout.run();
            }
        }, (long) (timeout * 0.95));
        return future;
    }

    public Handler callbackHandler() {
        return handler;
    }

    public ExecutorService executor() {
        return executor;
    }

    public boolean isReady() {
        return connected && service != null;
    }

    @Override
    public void startConnection(SetupListener listener) {
        setupListener = listener;
        if (isReady()) {
            handler.post(() -> listener.onBillingSetupFinished(BillingResults.ok));
            return;
        }
        // The stub binds synchronously and answers setup at once, whereas Play Billing binds to
        // the Play Store asynchronously and reports setup from its service connection callback.
        BillingServiceStub store = BillingServiceStub.bind(this);
        if (store == null) {
            handler.post(() -> listener.onBillingSetupFinished(
                    BillingResults.create(3, "Billing service unavailable on device.")));
            return;
        }
        synchronized (serviceLock) {
            service = store;
        }
        // Every feature flag is set true without asking the store, whereas Play Billing sets each
        // flag from the API levels the billing service reports as supported.
        supportsExtraParams = supportsV26 = supportsV24 = supportsV19 = true;
        connectionTimestamp = System.currentTimeMillis();
        connected = true;
        handler.post(() -> listener.onBillingSetupFinished(BillingResults.ok));
    }

    /** The store dropped this client's connection. */
    void disconnected() {
        synchronized (serviceLock) {
            service = null;
        }
        connected = false;
        SetupListener listener = setupListener;
        if (listener != null) handler.post(listener::onBillingServiceDisconnected);
    }

    @Override
    public BillingStatus launchFlow(Activity activity, FlowParams params) {
        if (!isReady()) {
            logFailure(2, 2, BillingResults.serviceDisconnected);
            return BillingResults.serviceDisconnected;
        }
        Log.i("BillingClient", "Purchase flow for " + ((ProductParams) params.productParams.get(0)).productDetails.productId);
        // The stand-in store takes no payment: the flow ends without a purchase.
        handler.post(() -> listener.onPurchasesUpdated(BillingResults.create(1, "User canceled."), null));
        return BillingResults.ok;
    }

    @Override
    public void endConnection() {
        BillingServiceStub.unbind(this);
        synchronized (serviceLock) {
            service = null;
        }
        connected = false;
        executor.shutdownNow();
    }

    @Override
    public void acknowledge(ParamsBuilder params, BillingProgressListener callback) {
        if (submit(new MultiTaskCallable(this, callback, params), 30000L,
                () -> BillingProgressListener.acknowledge(BillingResults.serviceTimeout),
                handler, executor) == null) {
            BillingProgressListener.acknowledge(serviceErrorResult());
        }
    }

    @Override
    public void queryProducts(ProductQuery query, BillingListener listener) {
        if (!isReady()) {
            logFailure(2, 7, BillingResults.serviceDisconnected);
            listener.onProductDetails(BillingResults.serviceDisconnected, new ProductList(ImmutableArrayList.EMPTY));
            return;
        }
        HashSet<String> types = new HashSet<>();
        for (Object entry : query.products) types.add(((ProductEntry) entry).productType);
        if (submit(() -> {
                    BillingServiceStub store;
                    synchronized (serviceLock) {
                        store = (BillingServiceStub) service;
                    }
                    if (store == null) {
                        listener.onProductDetails(BillingResults.serviceDisconnected, new ProductList(ImmutableArrayList.EMPTY));
                        return null;
                    }
                    List<ProductInfo> found = new ArrayList<>();
                    for (ProductInfo product : store.products) {
                        if (types.contains(product.productType)) found.add(product);
                    }
                    listener.onProductDetails(BillingResults.ok, new ProductList(found));
                    return null;
                }, 30000L,
                () -> listener.onProductDetails(BillingResults.serviceTimeout, new ProductList(ImmutableArrayList.EMPTY)),
                handler, executor) == null) {
            listener.onProductDetails(serviceErrorResult(), new ProductList(ImmutableArrayList.EMPTY));
        }
    }

    public BillingStatus serviceErrorResult() {
        return service == null ? BillingResults.serviceDisconnected : BillingResults.internalError;
    }

    /** Records a failed operation: the reason code, the operation code and its result. */
    public void logFailure(int reason, int operation, BillingStatus result) {
        Log.w("BillingClient", "Operation " + operation + " failed (" + reason + "): " + result);
    }

    public void reportException(BillingStatus result, int reason, Exception error) {
        logFailure(reason, 3, result);
        if (error != null) Log.w("BillingClient", "Error acknowledge purchase!", error);
    }

    public ResultHolder purchasesFailure(BillingStatus result, int reason, String message, Exception error) {
        Log.w("BillingClient", message, error);
        logFailure(reason, 9, result);
        return new ResultHolder(result, null, (byte) 16);
    }
}

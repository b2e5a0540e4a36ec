/*
 * Runs one of many unrelated background jobs behind a single Callable. The byte kind picks the job
 * inside call(), and target and argument carry the objects that job casts and works on. The jobs
 * include acknowledging purchases and paging through owned subscriptions on a bound billing
 * service, resolving an identifier through several fallbacks, flushing signals, caching client
 * info per Context, reading a user agent, loading ads under timeouts, HTTP fetches with retries,
 * configuring WebSettings, measurement queries and atomic file writes. Some constructors fix the
 * kind themselves, while the generic ones rely on the caller to pair kind with matching object
 * types, because a mismatch only shows up as a ClassCastException when call() runs.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebSettings;

import com.android.billingclient.api.Purchase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one of several tasks on {@code target} and {@code argument}, chosen by {@code kind}.
 */
public final class MultiTaskCallable implements Callable {
    /**
     * Selects the branch in call(). Values 0 through 22 each have their own case, and any other
     * value runs the default snapshot-writing branch.
     */
    public final byte kind;
    /**
     * Primary object of the chosen job; its runtime type depends on kind. For example, it is a
     * StandardBillingClient for kinds 0 and 3 and a Context for kinds 5 and 7.
     */
    public final Object target;

    /**
     * Secondary object of the chosen job. For example, it is a ParamsBuilder for kind 0, a
     * BillingListener for kind 3, and the value handed to the serializer for kind 14.
     */
    public final Object argument;

    /**
     * Fixes kind to 22. The service is null-checked here so a missing service fails at
     * construction rather than inside call(); app is stored unchecked.
     */
    public MultiTaskCallable(MeasurementService service, AppInfo app) {
        kind = 22;
        this.target = app;
        Objects.requireNonNull(service);
        this.argument = service;
    }

    /**
     * Generic form with no checks: the caller must supply objects whose types match what the case
     * for kind casts them to.
     */
    public MultiTaskCallable(Object target, Object argument, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /** Same as the three-argument form, with the first two arguments in swapped order. */
    public MultiTaskCallable(Object argument, Object target, byte kind, boolean swapped) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Fixes kind to 3, the subscription query. Only the connection is null-checked eagerly; a null
     * listener fails later when a result is delivered.
     */
    public MultiTaskCallable(StandardBillingClient connection, local.glue5.BillingListener listener) {
        this.kind = 3;
        this.argument = listener;
        Objects.requireNonNull(connection);
        this.target = connection;
    }

    /**
     * Fixes kind to 0. The callback is not stored; case 0 reports through the static
     * BillingProgressListener.acknowledge instead.
     */
    public MultiTaskCallable(StandardBillingClient connection, local.glue5.BillingProgressListener callback,
            ParamsBuilder params) {
        // params.value must hold the purchase token. The connection is not null-checked here, so a
        // null one fails only inside call().
        this.kind = 0;
        this.target = connection;
        this.argument = params;
    }

    @Override  // java.util.concurrent.Callable
    public final Object call() throws IOException, InterruptedException, ExecutionException, UnavailableException,
            RecoverableException, AdFetchException {
        // Each case casts target and argument to the types expected for that kind. A wrong pairing
        // throws ClassCastException out of call().
        switch (kind) {
            // Acknowledges one purchase. Three precondition checks each report a fixed
            // BillingStatus to the static listener and log a failure code under operation 3. After
            // that, the bound service is read under its lock and called remotely.
            case 0: {
                StandardBillingClient connection = (StandardBillingClient) this.target;
                ParamsBuilder params = (ParamsBuilder) this.argument;
                Bundle response;
                try {
                    // The checks run in this order and the first failure wins. For example, a
                    // ready connection with an empty token reports emptyPurchaseToken and logs
                    // code 26, without ever testing extra-params support.
                    if (!connection.isReady()) {
                        BillingStatus disconnected = BillingResults.serviceDisconnected;
                        connection.logFailure(2, 3, disconnected);
                        local.glue5.BillingProgressListener.acknowledge(disconnected);
                        return null;
                    }
                    if (TextUtils.isEmpty(params.value)) {
                        BillingLog.warn("BillingClient", "Please provide a valid purchase token.");
                        BillingStatus emptyToken = BillingResults.emptyPurchaseToken;
                        connection.logFailure(26, 3, emptyToken);
                        local.glue5.BillingProgressListener.acknowledge(emptyToken);
                        return null;
                    }
                    if (!connection.supportsExtraParams) {
                        BillingStatus notSupported = BillingResults.notSupported;
                        connection.logFailure(27, 3, notSupported);
                        local.glue5.BillingProgressListener.acknowledge(notSupported);
                        return null;
                    }
                    BillingService service;
                    // The service field is read under serviceLock because another thread may reset
                    // it. The local copy is then used for the remote call even if the field
                    // changes afterwards.
                    synchronized (connection.serviceLock) {
                        service = connection.service;
                    }
                    // A null service goes through reportException with code 107 instead of the
                    // direct acknowledge call used by the precondition failures above.
                    if (service == null) {
                        connection.reportException(BillingResults.serviceDisconnected, 107, null);
                        return null;
                    }
                    String packageName = connection.context.getPackageName();
                    String purchaseToken = params.value;
                    Bundle extraParams = new Bundle();
                    // Stamps client version, id and connection timestamp into the extras bundle
                    // sent along with the token.
                    BillingLog.putClientInfo(extraParams, connection.clientVersion, connection.clientId,
                            connection.connectionTimestamp);
                    response = ((BillingServiceStub) service).acknowledgePurchase(packageName, extraParams,
                            purchaseToken);
                }
                catch (DeadObjectException e) {
                    // DeadObjectException means the remote process went away, so it maps to
                    // serviceDisconnected. Any other exception maps to internalError; both use
                    // code 28.
                    connection.reportException(BillingResults.serviceDisconnected, 28, e);
                    return null;
                }
                catch (Exception e) {
                    connection.reportException(BillingResults.internalError, 28, e);
                    return null;
                }
                // Reached only when the remote call returned. The status is rebuilt from the
                // response bundle's code and debug message.
                local.glue5.BillingProgressListener.acknowledge(BillingResults.create(
                        BillingLog.getResponseCode(response, "BillingClient"),
                        BillingLog.getDebugMessage(response, "BillingClient")));
                return null;
            }
            // Resolves an identifier string, using the literal "E" as the not-found marker. It
            // tries the pending task first, then on SDK 31 and above a package-verification
            // result, and finally ObjectTriple.fallbackId unless the settings skip that step.
            case 1: {
                ObjectTriple holder = (ObjectTriple) this.target;
                Context context = (Context) this.argument;
                IdSettings settings = (IdSettings) holder.third;
                TaskRef taskRef = (TaskRef) holder.second;
                String id;
                // The task is awaited only when settings are not disabled and a task exists. On
                // SDK 31 and above it must also already be done, so get() there returns without
                // waiting; below 31 it may block up to timeoutMillis.
                if (taskRef != null) {
                    ListenableTask task = (SettableTask) taskRef.task;
                    if (!settings.isDisabled() && task != null
                            && (Build.VERSION.SDK_INT < 31 || task.isDone())) {
                        try {
                            // Timeout, interruption and task failure all end up as "E", the same
                            // as a null result or a result without an id.
                            IdResult idResult = (IdResult) task.get(settings.timeoutMillis(), TimeUnit.MILLISECONDS);
                            if (idResult != null && idResult.hasId()) {
                                id = idResult.getId();
                            } else {
                                id = "E";
                            }
                        }
                        catch (InterruptedException | ExecutionException | TimeoutException e) {
                            id = "E";
                        }
                    } else {
                        id = "E";
                    }
                } else {
                    id = "E";
                }
                if (id.equals("E")) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // The verification source is consulted only on SDK 31 and above, and only when
                    // the task path produced "E".
                    if (sdkInt >= 31) {
                        Future future;
                        if (sdkInt < 31) {
                            future = TaskUtils.completed("");
                        } else {
                            try {
                                // Verifies the package against the certificates below; non-user builds accept a second one.
                                String packageName = context.getPackageName();
                                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                                ByteEncoding encoding = ByteEncoding.standard;
                                byte[] firstCert = encoding.lowerCase()
                                        .decode("308204433082032ba003020102020900c2e08746644a308d300d06092a864886f70d01010405003074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964301e170d3038303832313233313333345a170d3336303130373233313333345a3074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f696430820120300d06092a864886f70d01010105000382010d00308201080282010100ab562e00d83ba208ae0a966f124e29da11f2ab56d08f58e2cca91303e9b754d372f640a71b1dcb130967624e4656a7776a92193db2e5bfb724a91e77188b0e6a47a43b33d9609b77183145ccdf7b2e586674c9e1565b1f4c6a5955bff251a63dabf9c55c27222252e875e4f8154a645f897168c0b1bfc612eabf785769bb34aa7984dc7e2ea2764cae8307d8c17154d7ee5f64a51a44a602c249054157dc02cd5f5c0e55fbef8519fbe327f0b1511692c5a06f19d18385f5c4dbc2d6b93f68cc2979c70e18ab93866b3bd5db8999552a0e3b4c99df58fb918bedc182ba35e003c1b4b10dd244a8ee24fffd333872ab5221985edab0fc0d0b145b6aa192858e79020103a381d93081d6301d0603551d0e04160414c77d8cc2211756259a7fd382df6be398e4d786a53081a60603551d2304819e30819b8014c77d8cc2211756259a7fd382df6be398e4d786a5a178a4763074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964820900c2e08746644a308d300c0603551d13040530030101ff300d06092a864886f70d010104050003820101006dd252ceef85302c360aaace939bcff2cca904bb5d7a1661f8ae46b2994204d0ff4a68c7ed1a531ec4595a623ce60763b167297a7ae35712c407f208f0cb109429124d7b106219c084ca3eb3f9ad5fb871ef92269a8be28bf16d44c8d9a08e6cb2f005bb3fe2cb96447e868e731076ad45b33f6009ea19c161e62641aa99271dfd5228c5c587875ddb7f452758d661f6cc0cccb7352e424cc4365c523532f7325137593c4ae341f4db41edda0d0b1071a7c440f0fe9ea01cb627ca674369d084bd2fd911ff06cdbf2cfa10dc0f893ae35762919048c7efc64c7144178342f70581c9de573af55b390dd7fdb9418631895d5f759f30112687ff621410c069308a");
                                // The first certificate is always in the list. The second is added
                                // only when Build.TYPE is anything other than "user", so non-user
                                // builds accept either one.
                                ArrayList list = new ArrayList<>();
                                list.add(factory.generateCertificate(new ByteArrayInputStream(firstCert)));
                                if (!Build.TYPE.equals("user")) {
                                    byte[] secondCert = encoding.lowerCase()
                                            .decode("308204a830820390a003020102020900d585b86c7dd34ef5300d06092a864886f70d0101040500308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d301e170d3038303431353233333635365a170d3335303930313233333635365a308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100d6ce2e080abfe2314dd18db3cfd3185cb43d33fa0c74e1bdb6d1db8913f62c5c39df56f846813d65bec0f3ca426b07c5a8ed5a3990c167e76bc999b927894b8f0b22001994a92915e572c56d2a301ba36fc5fc113ad6cb9e7435a16d23ab7dfaeee165e4df1f0a8dbda70a869d516c4e9d051196ca7c0c557f175bc375f948c56aae86089ba44f8aa6a4dd9a7dbf2c0a352282ad06b8cc185eb15579eef86d080b1d6189c0f9af98b1c2ebd107ea45abdb68a3c7838a5e5488c76c53d40b121de7bbd30e620c188ae1aa61dbbc87dd3c645f2f55f3d4c375ec4070a93f7151d83670c16a971abe5ef2d11890e1b8aef3298cf066bf9e6ce144ac9ae86d1c1b0f020103a381fc3081f9301d0603551d0e041604148d1cc5be954c433c61863a15b04cbc03f24fe0b23081c90603551d230481c13081be80148d1cc5be954c433c61863a15b04cbc03f24fe0b2a1819aa48197308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d820900d585b86c7dd34ef5300c0603551d13040530030101ff300d06092a864886f70d0101040500038201010019d30cf105fb78923f4c0d7dd223233d40967acfce00081d5bd7c6e9d6ed206b0e11209506416ca244939913d26b4aa0e0f524cad2bb5c6e4ca1016a15916ea1ec5dc95a5e3a010036f49248d5109bbf2e1e618186673a3be56daf0b77b1c229e3c255e3e84c905d2387efba09cbf13b202b4e5a22c93263484a23d2fc29fa9f1939759733afd8aa160f4296c2d0163e8182859c6643e9c1962fa0c18333335bc090ff9a6b22ded1ad444229a539a94eefadabd065ced24b3e51e5dd7b66787bef12fe97fba484c423fb4ff8cc494c02f0f5051612ff6529393e8e46eac5bb21f277c151aa5f2aa627d1e89da70ab6033569de3b9897bfff7ca9da3e1243f60b");
                                    list.add(factory.generateCertificate(new ByteArrayInputStream(secondCert)));
                                }
                                VerificationCallback callback = new VerificationCallback();
                                // PackageVerifier.verify delivers its outcome through the
                                // callback. callback.result is the future read below.
                                PackageVerifier.verify(context.getPackageManager(), packageName, list, callback);
                                future = (ResultTask) callback.result;
                            }
                            catch (Throwable e) {
                                // Any Throwable, including certificate parsing errors, becomes an
                                // already-completed empty string, which leaves id at "E".
                                future = TaskUtils.completed("");
                            }
                        }
                        try {
                            // This get() has no timeout, so the call waits until verification
                            // completes. A null or empty result keeps "E".
                            String verified = (String) future.get();
                            if (!TextChecks.isNullOrEmpty(verified)) {
                                id = verified;
                            }
                        }
                        catch (InterruptedException | ExecutionException e) {
                        }
                    }
                }
                // The fallback runs only when every earlier source left "E" and the settings allow
                // it. A ClassCastException from fallbackId is swallowed, keeping "E".
                if (id.equals("E") && !settings.skipFallback()) {
                    try {
                        id = ObjectTriple.fallbackId(context);
                    }
                    catch (ClassCastException e) {
                    }
                }
                // Can return the literal "E" when every source fails and the fallback is skipped
                // or throws.
                return id;
            }
            // Waits for any outstanding signal task, then writes the collector's latest signal to
            // the sink.
            case 2: {
                SignalCollector collector = (SignalCollector) this.target;
                TaskRef taskRef = collector.taskRef;
                // The taskRef's task takes precedence over collector.pendingTask. get() blocks
                // with no timeout, and its InterruptedException or ExecutionException propagates
                // out of call().
                if ((taskRef != null ? (SettableTask) taskRef.task : collector.pendingTask) != null) {
                    (taskRef != null ? (SettableTask) taskRef.task : collector.pendingTask).get();
                }
                SignalBlob signal = collector.latestSignal();
                if (signal != null) {
                    try {
                        SignalSink sink = (SignalSinkImpl) this.argument;
                        // Locking the sink serializes this write with other code that synchronizes
                        // on the same sink object.
                        synchronized (sink) {
                            byte[] bytes = signal.toBytes();
                            // A SignalWriteException or NullPointerException during the write is
                            // ignored. The case returns null either way.
                            sink.write(bytes, SignalFormat.raw);
                        }
                    }
                    catch (SignalWriteException | NullPointerException e) {
                    }
                }
                return null;
            }
            // Lists owned subscriptions page by page using continuation tokens, then hands one
            // combined list, or an empty list, to the listener.
            case 3: {
                StandardBillingClient connection = (StandardBillingClient) this.target;
                // A connection that is not ready gets serviceDisconnected and an empty list,
                // logged under operation 9.
                if (!connection.isReady()) {
                    BillingStatus disconnected = BillingResults.serviceDisconnected;
                    connection.logFailure(2, 9, disconnected);
                    local.glue5.BillingListener listener = (local.glue5.BillingListener) this.argument;
                    listener.onSubscriptionsQueried(disconnected, ImmutableArrayList.EMPTY);
                    return null;
                }
                if (TextUtils.isEmpty("subs")) {
                    BillingLog.warn("BillingClient", "Please provide a valid product type.");
                    BillingStatus invalidType = BillingResults.invalidProductType;
                    connection.logFailure(50, 9, invalidType);
                    local.glue5.BillingListener listener = (local.glue5.BillingListener) this.argument;
                    listener.onSubscriptionsQueried(invalidType, ImmutableArrayList.EMPTY);
                    return null;
                }
                BillingLog.info("BillingClient", "Querying owned items, item type: ".concat("subs"));
                ArrayList purchases = new ArrayList<>();
                boolean extraParamsSupported = connection.supportsExtraParams;
                // The extras are built once and reused for every page. enablePendingPurchases is
                // added only when extra params were supported at the start.
                Bundle extraParams = new Bundle();
                BillingLog.putClientInfo(extraParams, connection.clientVersion, connection.clientId,
                        connection.connectionTimestamp);
                if (extraParamsSupported) {
                    extraParams.putBoolean("enablePendingPurchases", true);
                }
                // A null token asks for the first page. Each page's returned token is sent with
                // the next request.
                String continuationToken = null;
                ResultHolder result;
                // The label lets a JSON decode failure inside the per-purchase loop leave the
                // whole paging loop at once.
                fetch:
                while (true) {
                    Bundle response;
                    try {
                        BillingService service;
                        synchronized (connection.serviceLock) {
                            service = connection.service;
                        }
                        // A service reset to null mid-paging ends the query with code 107.
                        if (service == null) {
                            result = connection.purchasesFailure(BillingResults.serviceDisconnected, 107,
                                    "Service has been reset to null", null);
                            break;
                        }
                        if (!connection.supportsExtraParams) {
                            String packageName = connection.context.getPackageName();
                            response = ((BillingServiceStub) service).getPurchases(packageName, continuationToken);
                        } else {
                            // Chooses the highest API level the connection supports. For example,
                            // supportsV24 true with supportsV26 false gives 24, and none of the
                            // three flags gives 9.
                            int apiVersion = connection.supportsV26 ? 26
                                    : connection.supportsV24 ? 24 : connection.supportsV19 ? 19 : 9;
                            String packageName = connection.context.getPackageName();
                            response = ((BillingServiceStub) service).getPurchasesWithParams(apiVersion, packageName,
                                    continuationToken, extraParams);
                        }
                    }
                    catch (DeadObjectException e) {
                        // Remote-call failures use code 52, split into serviceDisconnected and
                        // internalError just as in the acknowledge case.
                        result = connection.purchasesFailure(BillingResults.serviceDisconnected, 52,
                                "Got exception trying to get purchases try to reconnect", e);
                        break;
                    }
                    catch (Exception e) {
                        result = connection.purchasesFailure(BillingResults.internalError, 52,
                                "Got exception trying to get purchases try to reconnect", e);
                        break;
                    }
                    BillingStatus internalError = BillingResults.internalError;
                    int failureCode;
                    BillingStatus outcome;
                    // Validates the page. A null bundle gives code 54, and a nonzero response code
                    // gives 23. Missing keys give 55, and a null SKU, data or signature list gives
                    // 56, 57 or 58. Only a zero code with all three lists present yields ok.
                    if (response == null) {
                        BillingLog.warn("BillingClient", "getPurchase() got null owned items list");
                        failureCode = 54;
                        outcome = internalError;
                    } else {
                        int responseCode = BillingLog.getResponseCode(response, "BillingClient");
                        String debugMessage = BillingLog.getDebugMessage(response, "BillingClient");
                        BillingOutcomeBuilder builder = BillingStatus.newBuilder();
                        builder.responseCode = responseCode;
                        builder.debugMessage = debugMessage;
                        outcome = builder.build();
                        // For example, responseCode 7 produces an outcome carrying code 7 and the
                        // service's debug message, logged with failure code 23.
                        if (responseCode != 0) {
                            BillingLog.warn("BillingClient", "getPurchase() failed. Response code: " + responseCode);
                            failureCode = 23;
                        } else if (response.containsKey("INAPP_PURCHASE_ITEM_LIST")
                                && response.containsKey("INAPP_PURCHASE_DATA_LIST")
                                && response.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                            ArrayList<String> skus = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseData = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            if (skus == null) {
                                BillingLog.warn("BillingClient",
                                        "Bundle returned from getPurchase() contains null SKUs list.");
                                failureCode = 56;
                                outcome = internalError;
                            } else if (purchaseData == null) {
                                BillingLog.warn("BillingClient",
                                        "Bundle returned from getPurchase() contains null purchases list.");
                                failureCode = 57;
                                outcome = internalError;
                            } else if (signatures != null) {
                                outcome = BillingResults.ok;
                                failureCode = 1;
                            } else {
                                BillingLog.warn("BillingClient",
                                        "Bundle returned from getPurchase() contains null signatures list.");
                                failureCode = 58;
                                outcome = internalError;
                            }
                        } else {
                            BillingLog.warn("BillingClient",
                                    "Bundle returned from getPurchase() doesn't contain required fields.");
                            failureCode = 55;
                            outcome = internalError;
                        }
                    }
                    // Any non-ok page ends the query through purchasesFailure. The purchases
                    // collected from earlier pages are not passed to it.
                    if (outcome != BillingResults.ok) {
                        result = connection.purchasesFailure(outcome, failureCode, "Purchase bundle invalid", null);
                        break;
                    }
                    // The lists are read again here; the validation above guarantees none of them
                    // is null.
                    ArrayList<String> skus = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseData = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    boolean emptyTokenSeen = false;
                    // Walks the data list and reads the SKU and signature at the same index, so
                    // the three lists are treated as parallel.
                    for (int index = 0; index < purchaseData.size(); index++) {
                        String data = purchaseData.get(index);
                        String signature = signatures.get(index);
                        BillingLog.info("BillingClient", "Sku is owned: ".concat(String.valueOf((String) skus.get(index))));
                        Purchase purchase;
                        try {
                            // Purchase parses the JSON data. A JSONException aborts every
                            // remaining page with code 51.
                            purchase = new Purchase(data, signature);
                        }
                        catch (JSONException e) {
                            result = connection.purchasesFailure(BillingResults.internalError, 51,
                                    "Got an exception trying to decode the purchase!", e);
                            break fetch;
                        }
                        JSONObject json = purchase.c;
                        // The token is read from "token", falling back to "purchaseToken". An
                        // empty token is logged and flagged, but the purchase is still kept.
                        if (TextUtils.isEmpty(json.optString("token", json.optString("purchaseToken")))) {
                            BillingLog.warn("BillingClient", "BUG: empty/null token!");
                            emptyTokenSeen = true;
                        }
                        purchases.add(purchase);
                    }
                    // Logs code 26 at most once per page, however many purchases on that page had
                    // empty tokens.
                    if (emptyTokenSeen) {
                        connection.logFailure(26, 9, internalError);
                    }
                    continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
                    BillingLog.info("BillingClient", "Continuation token: ".concat(String.valueOf(continuationToken)));
                    // A null or empty token marks the last page. The accumulated purchases are
                    // then wrapped with an ok status.
                    if (TextUtils.isEmpty(continuationToken)) {
                        result = new ResultHolder(BillingResults.ok, purchases, (byte) 16);
                        break;
                    }
                }
                // A null payload, as failure results may carry, is replaced by an empty list, so
                // the listener always receives a non-null list.
                List list = (List) result.payload;
                local.glue5.BillingListener listener = (local.glue5.BillingListener) this.argument;
                BillingStatus status = (BillingStatus) result.status;
                if (list != null) {
                    listener.onSubscriptionsQueried(status, list);
                    return null;
                }
                listener.onSubscriptionsQueried(status, ImmutableArrayList.EMPTY);
                return null;
            }
            case 4: {
                // Delegates directly, treating argument as the string key for the click signals.
                return ((SignalsBridge) this.target).getClickSignals((String) this.argument);
            }
            // Caches ClientInfo per Context in a WeakHashMap, so an entry can disappear once its
            // Context is no longer strongly reachable.
            case 5: {
                InfoCache cache = (InfoCache) this.argument;
                WeakHashMap entries = (WeakHashMap) cache.entries;
                Context context = (Context) this.target;
                CacheEntry entry = (CacheEntry) entries.get(context);
                ClientInfo info;
                // An entry is fresh while createdAt plus the TTL is at least the current time. For
                // example, with createdAt 1000, a TTL of 500 and now 1400, the old info seeds the
                // builder; at now 1600, info is built from scratch.
                if (entry != null && entry.createdAt + (Long) CacheFlags.ttlMillis.value() >= System.currentTimeMillis()) {
                    info = new InfoBuilder(context, entry.info).build();
                } else {
                    info = new InfoBuilder(context).build();
                }
                // A new entry replaces the old one on every call, fresh or not.
                entries.put(context, new CacheEntry(cache, info));
                return info;
            }
            case 6: {
                // Looks up the app instance id by method name through the bridge and casts the
                // result to String.
                return (String) ((MeasurementBridge) this.target).invoke((Context) this.argument, "getAppInstanceId");
            }
            // target is an optional foreign Context whose preferences are read first; argument is
            // the app's own Context, used when target is null and for WebSettings.
            case 7: {
                Context servicesContext = (Context) this.target;
                Context context = (Context) this.argument;
                SharedPreferences preferences;
                boolean fromLocalCache = false;
                if (servicesContext != null) {
                    AdsLog.debug("Attempting to read user agent from Google Play Services.");
                    preferences = servicesContext.getSharedPreferences("admob_user_agent", 0);
                } else {
                    AdsLog.debug("Attempting to read user agent from local cache.");
                    preferences = context.getSharedPreferences("admob_user_agent", 0);
                    fromLocalCache = true;
                }
                String userAgent = preferences.getString("user_agent", "");
                // A missing or empty stored value falls back to WebSettings.getDefaultUserAgent.
                if (TextUtils.isEmpty(userAgent)) {
                    AdsLog.debug("Reading user agent from WebSettings");
                    userAgent = WebSettings.getDefaultUserAgent(context);
                    // The fresh value is persisted only to the local preferences, never into the
                    // foreign Context's preferences. apply() writes asynchronously.
                    if (fromLocalCache) {
                        preferences.edit().putString("user_agent", userAgent).apply();
                        AdsLog.debug("Persisting user agent.");
                    }
                }
                return userAgent;
            }
            case 8: {
                LoadState state = (LoadState) this.target;
                RequestState request = (RequestState) this.argument;
                // Both loaded flags are set before the listener runs, so the snapshot it receives
                // already reports the request as loaded.
                state.loadedFlag.set(Boolean.TRUE);
                request.setLoaded(true);
                state.listener.onStateChanged(request.snapshot());
                return null;
            }
            case 9: {
                // Starts the loader at most once, guarded by loader.lock. Later calls with
                // different params reuse the first request's result future.
                LoaderHolder holder = (LoaderHolder) this.target;
                AdRequestParams params = (AdRequestParams) this.argument;
                AdLoader loader = (AdLoader) holder.loader;
                ResultFuture result;
                synchronized (loader.lock) {
                    if (loader.started) {
                        result = loader.result;
                    } else {
                        loader.started = true;
                        loader.request = params;
                        loader.tracker.onStarted();
                        result = loader.result;
                        LoaderTask task = new LoaderTask(loader, (byte) 26);
                        InlineExecutor executor = AdExecutors.inline;
                        // LoaderTask is attached with an inline executor, so it runs on whichever
                        // thread completes the result.
                        result.delegate.addListener(task, executor);
                        ResultLogger.attach(loader.logTarget, result, loader.logContext);
                    }
                }
                // The wait happens outside the lock, so a slow load does not block other callers
                // from reaching the started check. The timeout comes from a flag, in seconds.
                long timeout = ((Integer) FlagRegistry.instance.store.get(AdFlags.loadTimeoutSeconds)).intValue();
                return (AdResponse) result.delegate.get(timeout, TimeUnit.SECONDS);
            }
            case 10: {
                LoaderRef ref = (LoaderRef) this.target;
                AdRequestParams params = (AdRequestParams) this.argument;
                // The loader itself decides whether to start. The returned PendingLoad is expected
                // to be a ResultFuture whose delegate is awaited.
                PendingLoad pending = ((AdLoader) ref.loader).load(params);
                long timeout = ((Integer) FlagRegistry.instance.store.get(AdFlags.loadTimeoutSeconds)).intValue();
                return (AdResponse) ((ResultFuture) pending).delegate.get(timeout, TimeUnit.SECONDS);
            }
            // Fetches the ad over HTTP, retrying any non-200 status until the attempt cap from the
            // flags is reached.
            case 11: {
                AdFetcher fetcher = (AdFetcher) this.target;
                FetchRequest request = (FetchRequest) this.argument;
                fetcher.logEvent(35);
                // Stays -1 until a response arrives, so a cap of 0 fails immediately, reporting
                // -1.
                int statusCode = -1;
                int attempt = 0;
                try {
                    while (true) {
                        FlagRegistry registry = FlagRegistry.instance;
                        // The cap is checked before each fetch. For example, a cap of 3 with
                        // statuses 500, 500 and 500 makes three requests and then reports 500.
                        if (attempt >= ((Integer) registry.store.get(AdFlags.maxFetchAttempts)).intValue()) {
                            // This exception is raised inside the try, so the catch below rewraps
                            // it in a new AdFetchException that keeps its message.
                            throw new AdFetchException(1, "Received HTTP error code from ad server:" + statusCode);
                        }
                        Context context = fetcher.context;
                        String userAgent = fetcher.config.userAgent;
                        Binder.getCallingUid();
                        FetchResponse response = new HttpFetcher(context, userAgent, null).fetch(request);
                        statusCode = response.statusCode;
                        if ((Boolean) registry.store.get(AdFlags.logFetchRetries)) {
                            // When the flag is on, "fr" is overwritten with the index of the
                            // latest attempt, starting at 0.
                            fetcher.params.put("fr", String.valueOf(attempt));
                        }
                        // Only exactly 200 counts as success; any other status, including other
                        // 2xx codes, is retried.
                        if (statusCode == 200) {
                            fetcher.logEvent(36);
                            return response.body;
                        }
                        attempt++;
                    }
                }
                catch (Exception e) {
                    // Every failure, including exceptions from HttpFetcher, becomes an
                    // AdFetchException. If the cause has no message, "Fetch failed." is used.
                    String message = e.getMessage() == null ? "Fetch failed." : e.getMessage();
                    throw new AdFetchException(message, e);
                }
            }
            case 12: {
                // get() on the provider's response may block until the fetch finishes, and its
                // exceptions propagate.
                FetchResponse response = (FetchResponse) ((ResponseProvider) this.target).response.get();
                Object parsed = ((ParsedHolder) this.argument).value;
                JSONObject json = ((ParsedAd) parsed).json;
                AdMetadata metadata = ((ParsedAd) parsed).metadata;
                return new AdResult(response, json, metadata);
            }
            case 13: {
                // Loads a URL, attaching the current signal as an extra parameter only when the
                // flag is on and the URL matches either URL pattern.
                SignalUrlLoader signalLoader = (SignalUrlLoader) this.target;
                String url = (String) this.argument;
                UrlLoader loader = signalLoader.loader;
                FlagRegistry registry = FlagRegistry.instance;
                if ((Boolean) registry.store.get(AdFlags.attachSignals)) {
                    AdServices services = AdServices.instance;
                    if (services.urlUtils.matchesPrimary(url) || services.urlUtils.matchesSecondary(url)) {
                        String encodedSignal = null;
                        SignalBlob signal = signalLoader.signals.current;
                        if (signal != null) {
                            // Flag value 10 is Base64.URL_SAFE (8) combined with NO_WRAP (2),
                            // which gives a single-line, URL-safe string.
                            encodedSignal = Base64.encodeToString(signal.toBytes(), 10);
                        }
                        HashMap params = new HashMap<>();
                        // With no current signal, an empty map is passed rather than null.
                        // Non-matching URLs and a disabled flag pass null instead.
                        if (encodedSignal != null) {
                            params.put((String) registry.store.get(AdFlags.signalsParamName), encodedSignal);
                        }
                        return loader.load(url, params);
                    }
                }
                return loader.load(url, null);
            }
            case 14: {
                return this.writeFileAtomically();
            }
            case 15: {
                return this.loadMethod();
            }
            case 16: {
                IdFetcher fetcher = (IdFetcher) this.target;
                Context context = (Context) this.argument;
                // Returns "" when no id is available. Code 15004 is logged when the provider has
                // no source, and 15006 when the source returned null.
                String id = "";
                EventLogger logger = fetcher.errorLogger;
                IdSource source = fetcher.provider.get();
                if (source == null) {
                    logger.logCode(15004);
                } else {
                    String value = source.readId(context);
                    if (value != null) {
                        id = value;
                    } else {
                        logger.logCode(15006);
                    }
                }
                return id;
            }
            case 17: {
                SignalAggregator aggregator = (SignalAggregator) this.target;
                Context context = (Context) this.argument;
                HashMap signals = new HashMap<>();
                // SignalTask receives the map and fills it under timing code 20106. The map is
                // serialized after measure returns and is then cleared.
                SignalTask task = new SignalTask(aggregator, signals, context, (byte) 19, (byte) 0);
                aggregator.timer.measure(20106, task);
                String serialized = aggregator.serialize(signals);
                signals.clear();
                return serialized;
            }
            case 18: {
                MeasurementService service = ((ServiceWrapper) this.argument).service;
                // ensureReady runs before the store is used, and the loaded bundle is wrapped in a
                // parcel for the caller.
                service.ensureReady();
                Bundle bundle = service.loadBundle(((AppInfo) this.target).appId);
                return new BundleParcel(bundle);
            }
            case 19: {
                return ((DeviceInfo) this.target).collect((Context) this.argument);
            }
            case 20: {
                MeasurementService service = ((ServiceWrapper) this.argument).service;
                service.ensureReady();
                MeasurementStore store = service.store;
                // The store must pass checkInitialized before being queried with target as the
                // key.
                MeasurementService.checkInitialized(store);
                return store.query((String) this.target);
            }
            case 21: {
                // Places the WebView database under the app's own database directory, using a
                // fixed database name.
                String databasePath = ((Context) this.argument).getDatabasePath("com.google.android.gms.ads.db")
                        .getAbsolutePath();
                WebSettings settings = (WebSettings) this.target;
                settings.setDatabasePath(databasePath);
                settings.setDatabaseEnabled(true);
                settings.setDomStorageEnabled(true);
                // Built-in zoom stays on for pinch gestures while the on-screen zoom buttons are
                // hidden.
                settings.setDisplayZoomControls(false);
                settings.setBuiltInZoomControls(true);
                settings.setSupportZoom(true);
                if ((Boolean) FlagRegistry.instance.store.get(AdFlags.fixedTextZoom)) {
                    // When the flag is set, text zoom is pinned at 100 percent regardless of the
                    // system font scale.
                    settings.setTextZoom(100);
                }
                settings.setAllowContentAccess(false);
                return Boolean.TRUE;
            }
            case 22: {
                AppInfo app = (AppInfo) this.target;
                String appId = app.appId;
                // appId must be non-empty before consent is looked up for it.
                StringChecks.requireNotEmpty(appId);
                MeasurementService service = (MeasurementService) this.argument;
                ConsentState consent = service.getConsent(appId);
                ConsentType analytics = ConsentType.ANALYTICS_STORAGE;
                String instanceId = null;
                // The id is returned only when both the service's stored consent and the app's own
                // consent settings, parsed at level 100, grant analytics storage; otherwise the
                // result is null.
                if (consent.isGranted(analytics) && ConsentState.parse(100, app.consentSettings).isGranted(analytics)) {
                    instanceId = service.getStoredApp(app).getAppInstanceId();
                } else {
                    service.logger().warn.log("Analytics storage consent denied. Returning null app instance id");
                }
                return instanceId;
            }
            // Any unlisted kind writes a flag snapshot atomically: write to a temp file, sync,
            // then rename over the target. Failures are logged, and the case returns null either
            // way.
            default: {
                ObjectTriple holder = (ObjectTriple) this.target;
                SnapshotWriter snapshot = (FlagSnapshot) this.argument;
                File tempFile = null;
                try {
                    String path = (String) ((LazyValue) holder.second).get();
                    File snapshotFile = new File(path);
                    FileChecks.validate(snapshotFile);
                    // The temp file is created in the target's own directory, so the rename stays
                    // within one filesystem.
                    tempFile = File.createTempFile("snapshot", ".pb", snapshotFile.getParentFile());
                    try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                        snapshot.writeTo(stream);
                        stream.flush();
                        // Syncing before the rename ensures the renamed file's contents have
                        // reached storage.
                        stream.getFD().sync();
                    }
                    if (!tempFile.renameTo(snapshotFile)) {
                        throw new IOException(String.valueOf(tempFile) + " could not be renamed to "
                                + snapshotFile.toString());
                    }
                }
                catch (IOException | RuntimeException e) {
                    Exception failure = e;
                    if (tempFile != null) {
                        try {
                            // Removes the partial temp file. A SecurityException from the delete
                            // is attached to the original failure as suppressed instead of
                            // replacing it.
                            tempFile.delete();
                        }
                        catch (SecurityException securityException) {
                            failure.addSuppressed(securityException);
                        }
                    }
                    LoggerProvider loggers = (LoggerProvider) holder.first;
                    // holder.third fills the name slot in the warning message.
                    Object[] args = {(String) holder.third};
                    LogUtil.log(Level.WARNING, loggers.logger(), failure,
                            "Failed to update snapshot for %s flags may be stale.", args);
                }
                return null;
            }
        }
    }

    /**
     * Writes argument through the store's serializer into "<name>.temp" and renames it over the
     * store's file. The temp name is fixed, so holding the store's monitor keeps concurrent writes
     * to the same store from sharing that file.
     */
    private final Object writeFileAtomically() throws IOException {
        AtomicFileStore store = (AtomicFileStore) this.target;
        Object value = this.argument;
        synchronized (store) {
            File file = store.file;
            NullChecks.checkNotNull(file);
            String parent = file.getParent();
            String name = file.getName();
            File tempFile = new File(parent, name + ".temp");
            try {
                try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                    store.serializer.writeTo(value, stream);
                }
                // A failed rename is turned into an IOException, so the catch below handles it
                // like a write error.
                if (!tempFile.renameTo(store.file)) {
                    throw new IOException("Failed to rename file.");
                }
            }
            catch (IOException e) {
                // Deletes the temp file before rethrowing, so a failed write leaves the existing
                // file untouched and no temp file behind.
                tempFile.delete();
                throw e;
            }
        }
        return null;
    }

    /**
     * Decodes the class and method names with the loader's key, loads the class through the
     * loader's ClassLoader, and looks up a public method with the given parameter types. Any
     * failure is reported and null is returned.
     */
    private final Object loadMethod() {
        EncodedMethodLoader loader = (EncodedMethodLoader) this.target;
        EncodedMethod method = (EncodedMethod) this.argument;
        ClassLoader classLoader = loader.classLoader;
        byte[] key = loader.key;
        String encodedClassName = method.className;
        String encodedMethodName = method.methodName;
        Class[] parameterTypes = method.parameterTypes;
        try {
            byte[] className = StringDecoder.decode(encodedClassName, key);
            // The decoded bytes are read as UTF-8. getMethod also finds public methods inherited
            // from superclasses.
            Class<?> owner = classLoader.loadClass(new String(className, "UTF-8"));
            byte[] methodName = StringDecoder.decode(encodedMethodName, key);
            return owner.getMethod(new String(methodName, "UTF-8"), parameterTypes);
        }
        catch (DecodeException | UnsupportedEncodingException | ClassNotFoundException | NoSuchMethodException
                | NullPointerException e) {
            Errors.report(e);
            return null;
        }
    }
}

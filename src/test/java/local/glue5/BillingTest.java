/*
 * Checks the launcher's subscription handling against BillingServiceStub. Each test seeds products
 * or purchases, opens the launcher and reads menu.state() as JSON, watching the "billing", "owned"
 * and "price" fields. until() polls that state while the billing work finishes, and
 * "BillingClient" log lines show which store calls were made.
 */
package local.glue5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import unnamed.BannerView;
import unnamed.BillingServiceStub;

public class BillingTest extends HostTest {
    /**
     * One subscription with two offers on the "monthly" base plan: a one-week free trial and a
     * plain offer at $1.99. The tests expect the plain offer's price.
     */
    static final String PRODUCT = "{\"productId\": \"vibe_no_ads\", \"type\": \"subs\", \"subscriptionOfferDetails\": ["
            + "{\"basePlanId\": \"monthly\", \"offerId\": \"trial\", \"offerIdToken\": \"trial-token\", \"pricingPhases\": "
            + "{\"pricingPhaseList\": [{\"billingPeriod\": \"P1W\", \"billingCycleCount\": 1, \"formattedPrice\": \"Free\"}]}},"
            + "{\"basePlanId\": \"monthly\", \"offerIdToken\": \"monthly-token\", \"pricingPhases\": "
            + "{\"pricingPhaseList\": [{\"billingPeriod\": \"P1M\", \"billingCycleCount\": 1, \"formattedPrice\": \"$1.99\"}]}}]}";
    VibeLauncher launcher;
    VibeLauncher.Controls menu;

    JSONObject open() throws Exception {
        launcher = Robolectric.buildActivity(VibeLauncher.class).setup().get();
        menu = launcher.new Controls();
        // "loading" lasts until the first store answer, so every test starts from a settled state.
        until(() -> !state().optString("billing").equals("loading"));
        return state();
    }

    JSONObject state() {
        try {
            return new JSONObject(menu.state());
        } catch (Exception error) {
            // Wrapped as an unchecked error because the lambdas given to until() cannot throw
            // checked exceptions.
            throw new AssertionError(error);
        }
    }

    /**
     * The tests use purchaseState 1 for a purchase that counts as owned and 4 for one that stays
     * pending. acknowledged starts false so the launcher's acknowledgement can be counted.
     */
    static String purchase(int state) {
        return "{\"productId\": \"vibe_no_ads\", \"purchaseToken\": \"token-1\", \"purchaseState\": " + state
                + ", \"acknowledged\": false, \"packageName\": \"local.glue5\"}";
    }

    boolean bannerShown() {
        ViewGroup root = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // A banner exists only while the user is not a subscriber.
        return LauncherTest.find(root, BannerView.class) != null;
    }

    @Test
    public void unpaidStoreLeavesTheBannerAndNoSubscription() throws Exception {
        JSONObject state = open();
        assertFalse(state.getBoolean("owned"));
        // With no product in the store, billing is "unavailable" and the ads stay.
        assertEquals("unavailable", state.getString("billing"));
        until(this::bannerShown);
    }

    @Test
    public void monthlyOfferIsChosenAndSubscribeEndsUnpaid() throws Exception {
        BillingServiceStub.addProduct(PRODUCT);
        JSONObject state = open();
        assertEquals("ready", state.getString("billing"));
        assertEquals("$1.99", state.getString("price"));
        menu.action("subscribe");
        until(() -> ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(log -> log.msg.contains("Purchase flow")));
        // The purchase flow starts, returns without a purchase, and billing goes back to "ready".
        until(() -> "ready".equals(state().optString("billing")));
        assertFalse(state().getBoolean("owned"));
    }

    @Test
    public void restoredPurchaseIsActiveForADayAcknowledgedOnceAndRemovesTheBanner() throws Exception {
        BillingServiceStub.addPurchase(purchase(1));
        open();
        until(() -> state().optBoolean("owned"));
        long until = app.getSharedPreferences("play_access", Context.MODE_PRIVATE).getLong("checked_until", 0);
        // Access is cached for one day from now, with a minute of slack for the test's own run
        // time.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 24L * 3600L * 1000L) < 60_000L);
        until(() -> BillingServiceStub.purchase("token-1").optInt("acknowledgements") == 1);
        until(() -> !bannerShown());
        // The query count before restore, so the wait below can tell that a new query ran.
        long queries = queries();
        menu.action("restore");
        until(() -> queries() > queries && "unavailable".equals(state().optString("billing")));
        // After restore the count is still 1, so the purchase is acknowledged only once.
        assertEquals(1, BillingServiceStub.purchase("token-1").optInt("acknowledgements"));
        assertTrue(state().getBoolean("owned"));
    }

    static long queries() {
        return ShadowLog.getLogsForTag("BillingClient").stream().filter(log -> log.msg.startsWith("Querying owned")).count();
    }

    @Test
    public void pendingPurchaseIsNotOwned() throws Exception {
        BillingServiceStub.addPurchase(purchase(4));
        JSONObject state = open();
        assertEquals("pending", state.getString("billing"));
        assertFalse(state.getBoolean("owned"));
    }

    @Test
    public void failedQueryKeepsTheCachedAnswer() throws Exception {
        app.getSharedPreferences("play_access", Context.MODE_PRIVATE).edit()
                .putLong("checked_until", System.currentTimeMillis() + 3_600_000L).commit();
        // Makes the purchase query fail. The cached checked_until, one hour ahead, still keeps the
        // user owned.
        BillingServiceStub.answerPurchases(6);
        JSONObject state = open();
        assertEquals("unavailable", state.getString("billing"));
        assertTrue(state.getBoolean("owned"));
    }

    @Test
    public void droppedConnectionIsUnavailable() throws Exception {
        BillingServiceStub.addProduct(PRODUCT);
        assertEquals("ready", open().getString("billing"));
        // Drops the store connection after it was ready. The state must turn "unavailable", and a
        // restore must not bring it back.
        BillingServiceStub.drop();
        until(() -> "unavailable".equals(state().optString("billing")));
        menu.action("restore");
        until(() -> "unavailable".equals(state().optString("billing")));
    }
}

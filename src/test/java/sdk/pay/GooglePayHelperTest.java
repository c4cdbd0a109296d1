/*
 * Drives the billing helper through GameActivity's static calls against a new
 * PlayStoreBillingService per test, after the billing client is ready. Results are read from what
 * Cocos2dxLuaJavaBridge logged and from how many calls of each Binder code PlayStoreBillingService
 * got. buyPaid acts out the Play purchase screen so a buy can succeed, and settle gives calls that
 * should leave Lua silent time to answer.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.billingclient.api.ProxyBillingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import main.org.cocos2dx.lua.GameActivity;
import main.org.cocos2dx.lua.GameRun;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePayHelperTest {
    GameActivity activity;

    @Before
    public void start() throws Exception {
        activity = GameRun.start();
        assertTrue(GameRun.waitFor(GameRun::billingReady));
    }

    @Test
    public void unpaidBuyIsCancelledAndSkuDetailsAreCached() throws Exception {
        GameActivity.buyGoods("gem", "dev1");
        // One unpaid buy gives Lua two calls, a report and a cancel, so two buys give four.
        assertTrue(GameRun.waitFor(() -> GameRun.lua().size() == 2));
        GameActivity.buyGoods("gem", "dev1");
        assertTrue(GameRun.waitFor(() -> GameRun.lua().size() == 4));
        assertEquals(2, Collections.frequency(GameRun.lua(), "buglyReport BuyGoods :gemdev1"));
        assertEquals(2, Collections.frequency(GameRun.lua(), "googlePayCancel User Cancel"));
        // One SKU-details call for two buys shows the second buy reused the first one's details.
        assertEquals(1, GameRun.playStoreCalls(901));
    }

    @Test
    public void paidBuySucceedsOnceAndFailsWhileOwned() throws Exception {
        JSONObject purchase = buyPaid();
        assertEquals("gem", purchase.getString("productId"));
        assertEquals("dev1", purchase.getString("developerPayload"));

        // PlayStoreBillingService still owns "gem", so a second buy is refused and Lua hears a
        // failure, not a cancel.
        GameActivity.buyGoods("gem", "dev1");
        assertTrue(GameRun.waitFor(() -> GameRun.lua().contains("googlePayFail Something error")));
    }

    @Test
    public void consumeAllPurchasesReportsOwnedAndPastPurchases() throws Exception {
        GameActivity.consumeAllPurchases();
        // With nothing bought, wait for the one history query and its answer, then expect Lua to
        // have heard nothing.
        settle(9, 1);
        assertTrue(GameRun.lua().isEmpty());

        String token = buyPaid().getString("purchaseToken");
        GameActivity.consumeAllPurchases();
        assertTrue(GameRun.waitFor(() -> heard("consumeAllSkuBack").size() == 2));
        for (String purchases : heard("consumeAllSkuBack")) {
            // Each report is a JSON object keyed by SKU whose value is the purchase as a JSON
            // string, hence the two parses; the one purchase is both owned and in the history.
            JSONObject purchase = new JSONObject(new JSONObject(purchases).getString("gem"));
            assertEquals(token, purchase.getString("purchaseToken"));
            assertEquals("dev1", purchase.getString("developerPayload"));
        }
    }

    @Test
    public void consumeSkuReportsOnlyWhatWasOwned() throws Exception {
        String token = buyPaid().getString("purchaseToken");
        GameActivity.consumeSku(token);
        assertTrue(GameRun.waitFor(() -> GameRun.lua().contains("buglyReport consumeSku success :" + token)));
        int heard = GameRun.lua().size();
        // The token is no longer owned, so this consume is refused; after both consume calls are
        // answered, Lua must have heard nothing new.
        GameActivity.consumeSku(token);
        settle(12, 2);
        assertEquals(heard, GameRun.lua().size());
    }

    /** Buys "gem" for "dev1" with the Play Store paying, the test playing the Play purchase screen; returns what Lua heard. */
    JSONObject buyPaid() throws Exception {
        GameRun.playStore.setPaying(true);
        GameActivity.buyGoods("gem", "dev1");
        assertTrue(GameRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // The billing client starts its proxy activity with the buy PendingIntent; handing that
        // activity an OK result carrying the PendingIntent's saved Intent acts as the Play screen
        // returning the purchase.
        Intent proxy = shadowOf(activity).getNextStartedActivity();
        PendingIntent buyIntent = proxy.getParcelableExtra("BUY_INTENT");
        ProxyBillingActivity screen = Robolectric.buildActivity(ProxyBillingActivity.class, proxy).setup().get();
        shadowOf(screen).callOnActivityResult(100, Activity.RESULT_OK, shadowOf(buyIntent).getSavedIntent());
        assertTrue(GameRun.waitFor(() -> heard("googlePaySuccess").size() == 1));
        return new JSONObject(heard("googlePaySuccess").get(0));
    }

    /** Waits until the Play Store had that many calls of a code, and a little more for their answers to come back. */
    static void settle(int code, int calls) throws Exception {
        // The count must reach exactly calls; the second wait is a plain 300 ms delay that keeps
        // idling the main looper, so its result is ignored.
        assertTrue(GameRun.waitFor(() -> GameRun.playStoreCalls(code) == calls));
        long until = System.currentTimeMillis() + 300;
        GameRun.waitFor(() -> System.currentTimeMillis() > until);
    }

    /** The values that Lua's global function was called with. */
    static List<String> heard(String function) {
        List<String> values = new ArrayList<>();
        for (String call : GameRun.lua()) {
            if (call.startsWith(function + " ")) {
                // For "googlePaySuccess {...}" this keeps "{...}".
                values.add(call.substring(function.length() + 1));
            }
        }
        return values;
    }
}

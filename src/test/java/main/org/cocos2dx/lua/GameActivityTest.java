/*
 * Checks that starting GameActivity publishes it as GameBase.currentActivity, creates the LINE
 * helper and gets the billing client connected to PlayStoreBillingService.
 */
package main.org.cocos2dx.lua;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startSetsCurrentActivityAndConnectsHelpers() throws Exception {
        GameActivity activity = GameRun.start();
        assertSame(activity, GameBase.currentActivity);
        assertNotNull(GameActivity.lineLoginHelper);
        // Billing connects on the client's own threads, so readiness is polled rather than checked
        // once.
        assertTrue(GameRun.waitFor(GameRun::billingReady));
    }
}

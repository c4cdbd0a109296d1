/*
 * Shared test harness: start binds the billing client to a new PlayStoreBillingService, kept in
 * the static playStore so tests can make it pay. lua and playStoreCalls parse what
 * Cocos2dxLuaJavaBridge and PlayStoreBillingService logged through ShadowLog. billingReady reads
 * the helper's private billing client by reflection, and waitFor polls such checks while
 * asynchronous work finishes.
 */
package main.org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.vending.billing.PlayStoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts GameActivity as Android does, with the Play Store stand-in registered as the device's Play Store. */
public class GameRun {
    public static PlayStoreBillingService playStore;

    public static GameActivity start() {
        // Makes Log.isLoggable answer true for the billing library's tag at verbose level.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE);
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(info.serviceInfo.packageName);
        // Lets a package manager query for the bind intent resolve to that package and service
        // name.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        playStore = new PlayStoreBillingService(app);
        ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        // Binding to that component then hands the billing client PlayStoreBillingService as its
        // Binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, playStore);
        // setup() runs onCreate, so billing and LINE initialisation happen here.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Waits, in short bounded steps, for the billing client's threads and the main looper to bring about the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a 25 ms sleep plus a main-looper idle, about 5 s, so callbacks
        // posted to the main thread run; a condition already true returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** What the Lua bridge was called with, in order. */
    public static List<String> lua() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** How many calls of that code the Play Store stand-in got. */
    public static int playStoreCalls(int code) {
        int calls = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayStore")) {
            // The trailing space keeps codes apart: for code 9 the prefix "call 9 " does not match
            // "call 901 from ...".
            calls += item.msg.startsWith("call " + code + " ") ? 1 : 0;
        }
        return calls;
    }

    public static boolean billingReady() {
        BillingClient client = ReflectionHelpers.getField(GameActivity.googlePayHelper, "billingClient");
        return client.isReady();
    }
}

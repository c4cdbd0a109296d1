/*
 * Hosts the game and gives Lua static entry points that forward to a Google Play billing helper
 * and a LINE login helper. Both helpers are created in onCreate and held in static fields.
 * onCreate first publishes the activity in GameBase.currentActivity, and LINE login answers come
 * back through onActivityResult.
 */
package main.org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import sdk.pay.GooglePayHelper;
import sdk.pay.LineLoginHelper;

public class GameActivity extends Cocos2dxActivity {
    static GooglePayHelper googlePayHelper;
    static LineLoginHelper lineLoginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameBase.currentActivity = this;
        googlePayHelper = new GooglePayHelper();
        googlePayHelper.initBilling(this);
        lineLoginHelper = new LineLoginHelper();
        lineLoginHelper.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results under the request code the LINE login is started with, as
        // LineLoginHelperTest checks, go to the LINE helper.
        if (requestCode == 20181224) {
            lineLoginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        lineLoginHelper.release();
        super.onDestroy();
    }

    /**
     * These static calls need onCreate to have run, since they use the helpers it assigns; a later
     * activity replaces both helpers.
     */
    public static void buyGoods(String sku, String developerId) { googlePayHelper.buyGoods(sku, developerId); }

    public static void consumeSku(String purchaseToken) { googlePayHelper.consumeSku(purchaseToken); }

    public static void consumeAllPurchases() { googlePayHelper.consumeAllPurchases(); }

    public static void lineLogin(int luaFunctionId) { lineLoginHelper.login(luaFunctionId); }
}

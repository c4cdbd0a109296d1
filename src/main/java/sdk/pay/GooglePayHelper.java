/*
 * Connects Google Play Billing to the game's Lua layer. initBilling builds the BillingClient with
 * a purchase listener and starts the connection. buyGoods finds or fetches an in-app SKU's details
 * and launches the purchase flow, and the listener turns each finished purchase into a JSON string
 * passed to a Lua global function. consumeAllPurchases reports owned and past in-app purchases to
 * Lua, and consumeSku consumes one purchase by token. Every Lua call is posted with runOnGLThread
 * so Lua runs on the game's GL thread, and initBilling must run before the other methods, which
 * return early while billingClient is null.
 */
package sdk.pay;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.org.cocos2dx.lua.GameBase;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class GooglePayHelper {
    /**
     * Set only by initBilling, so it stays null until then; each public method checks it before
     * use.
     */
    private BillingClient  billingClient;
    main.org.cocos2dx.lua.GameActivity    gameContext;
    Boolean billingReady = false;
    /**
     * Maps a SKU id to its details, filled by the query in buyGoods so a later purchase of the
     * same SKU launches the flow without querying again; entries are added only when absent and
     * are never removed.
     */
    private Map<String, SkuDetails> skuDetailsCache = new HashMap<String, SkuDetails>();

    /**
     * Consumes the purchase with this token so the item can be bought again; only a successful
     * consume is reported, as "consumeSku success :" plus the token, to the Lua global
     * buglyReport.
     */
    public void consumeSku(final String purchaseToken){
        if(billingClient == null) {
            return;
        }

        if (!billingClient.isReady()) {
            return;
        }

        ConsumeParams.Builder params = ConsumeParams.newBuilder();
        params.setPurchaseToken(purchaseToken);
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, final String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ((Cocos2dxActivity) GameBase.currentActivity).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            String funname = "buglyReport";
                            String value = "consumeSku success :" + outToken;
                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(funname, value);
                        }
                    });
                }
            }
        };
        billingClient.consumeAsync(params.build(),listener);
    }

    /**
     * Nothing is consumed here: two separate queries each build a JSON object keyed by the first
     * SKU of each purchase, whose value is that purchase's JSON string with developerPayload
     * added, and pass it to the Lua global consumeAllSkuBack, so Lua may receive that callback
     * twice.
     */
    public void consumeAllPurchases() {
        if(billingClient == null) {
            return;
        }

        if(!billingReady){
        }

        if (!billingClient.isReady()) {
            return;
        }

        PurchaseHistoryResponseListener historyListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable final List<PurchaseHistoryRecord> history) {
                try {
                    final JSONObject returnJson = new JSONObject();
                    Boolean isSet = false;
                    for(PurchaseHistoryRecord historyRecord : history){
                        // Each history record is rebuilt as a Purchase so its account identifiers
                        // can be read the same way as for owned purchases below.
                        Purchase purchasehis = new Purchase(historyRecord.getOriginalJson(),historyRecord.getSignature());
                        final JSONObject jsonpurchase = new JSONObject(purchasehis.getOriginalJson());
                        // developerPayload takes the account id set at launch, else the profile
                        // id, else the developer payload; buyGoods sets both ids to the same
                        // developerId, so purchases made through it take the first branch.
                        if (!TextUtils.isEmpty(purchasehis.getAccountIdentifiers().getObfuscatedAccountId())) {
                            jsonpurchase.put("developerPayload", purchasehis.getAccountIdentifiers().getObfuscatedAccountId());
                        }
                        else if (!TextUtils.isEmpty(purchasehis.getAccountIdentifiers().getObfuscatedProfileId())) {
                            jsonpurchase.put("developerPayload", purchasehis.getAccountIdentifiers().getObfuscatedProfileId());
                        }
                        else {
                            jsonpurchase.put("developerPayload", purchasehis.getDeveloperPayload());
                        }

                        // Keyed by the first SKU only, and put replaces an existing key, so two
                        // records for SKU "gem" leave a single "gem" entry holding the later
                        // record.
                        returnJson.put( purchasehis.getSkus().get(0), jsonpurchase.toString());
                        isSet = true;
                    }
                    // Lua is called only when at least one record was added, so an empty history
                    // sends nothing.
                    if (isSet)
                    {
                        gameContext.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                String funname = "consumeAllSkuBack";
                                String value = returnJson.toString();
                                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(funname, value);
                            }
                        });
                    }
                }
                catch(Exception e) {

                }
            }
        };
        //第一步，从商店检查消耗品是否拥有
        PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull final BillingResult billingResult, @NonNull final List<Purchase> list) {
                // An empty owned list sends nothing; a non-empty one always has at least one
                // entry, so no flag is needed here.
                if (list != null && list.size() > 0) {
                    try {
                        final JSONObject returnJson = new JSONObject();
                        for(Purchase purchase : list){
                            final JSONObject jsonpurchase = new JSONObject(purchase.getOriginalJson());

                            if (!TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedAccountId())) {
                                jsonpurchase.put("developerPayload", purchase.getAccountIdentifiers().getObfuscatedAccountId());
                            }
                            else if (!TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedProfileId())) {
                                jsonpurchase.put("developerPayload", purchase.getAccountIdentifiers().getObfuscatedProfileId());
                            }
                            else {
                                jsonpurchase.put("developerPayload", purchase.getDeveloperPayload());
                            }

                            returnJson.put( purchase.getSkus().get(0), jsonpurchase.toString());

                        }

                        gameContext.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                String funname = "consumeAllSkuBack";
                                String value = returnJson.toString();
                                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(funname, value);
                            }
                        });
                    }
                    catch(Exception e){

                    }

                }
            }
        };
        // Both queries are asynchronous and independent, so the owned-purchases result and the
        // history result may reach Lua in either order.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesListener);
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,historyListener);
    }

    /**
     * Stores the activity used both for GL-thread posting and for launching purchase flows, then
     * builds a new client and connects; calling it again replaces the client and its listener.
     */
    public void initBilling(main.org.cocos2dx.lua.GameActivity context){
        gameContext = context;
        PurchasesUpdatedListener purchaseListener =
                new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                        // OK with a list sends one googlePaySuccess call per purchase, each
                        // carrying that purchase's JSON plus developerPayload; a purchase whose
                        // JSON cannot be built is skipped by the catch and the rest still go out.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            for (Purchase purchase : purchases) {
                                try {
                                    final JSONObject returnJson = new JSONObject(purchase.getOriginalJson());
                                    if (!TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedAccountId())) {
                                        returnJson.put("developerPayload", purchase.getAccountIdentifiers().getObfuscatedAccountId());
                                    }
                                    else if (!TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedProfileId())) {
                                        returnJson.put("developerPayload", purchase.getAccountIdentifiers().getObfuscatedProfileId());
                                    }
                                    else {
                                        returnJson.put("developerPayload", purchase.getDeveloperPayload());
                                    }

                                    gameContext.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String funname = "googlePaySuccess";
                                            String value = returnJson.toString();
                                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(funname, value);
                                        }
                                    });
                                } catch (Exception e) {

                                }
                            }
                        }
                        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // USER_CANCELED goes to googlePayCancel; any other code, including OK
                            // with a null list, goes to googlePayFail with a fixed message.
                            gameContext.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    String funname = "googlePayCancel";
                                    String value = "User Cancel";
                                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(funname, value);
                                }
                            });
                        }
                        else {
                            gameContext.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    String funname = "googlePayFail";
                                    String value = "Something error";
                                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(funname, value);
                                }
                            });
                        }
                    }
                };
        BillingClient.Builder  builder = BillingClient.newBuilder(context);
        builder.setListener(purchaseListener);
        // The billing library's build() refuses a client without pending purchases enabled, so
        // this must precede build().
        builder.enablePendingPurchases();
        billingClient = builder.build();
        connectBilling();
    }

    /**
     * Connects asynchronously; readiness is learned only through isReady() in later calls, and
     * buyGoods calls this again when the client is not ready.
     */
    public  void connectBilling(){
        if(billingClient != null){
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    billingResult.getResponseCode();
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }


    /**
     * Buys one in-app SKU, passing developerId as both account and profile id so the purchase
     * listener can hand it back as developerPayload. If the client is not ready it only reconnects
     * and returns, with no Lua callback, so the caller must try again.
     */
    public void buyGoods(final String sku, final String developerId) {
        Log.d("GoogleFunction", "Buy gas button clicked.");
        if(billingClient == null) {
            return;
        }

        if(!billingReady){
        }

        if (!billingClient.isReady()) {
            connectBilling();
            return;
        }

        // Cached details launch the flow at once; otherwise the details are queried first and the
        // flow is launched from that callback.
        if (skuDetailsCache.containsKey(sku))
        {
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
            flowParams.setSkuDetails(skuDetailsCache.get(sku));
            flowParams.setObfuscatedAccountId(developerId);
            flowParams.setObfuscatedProfileId(developerId);

            // launchBillingFlow returns straight away; the purchase outcome arrives later in the
            // PurchasesUpdatedListener set up in initBilling.
            billingClient.launchBillingFlow(gameContext, flowParams.build());
            ((Cocos2dxActivity) GameBase.currentActivity).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String funname = "buglyReport";
                    String value = "BuyGoods :" + sku + developerId;
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(funname, value);
                }
            });

        }
        else {
            List<String> skuList = new ArrayList<> ();
            skuList.add(sku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                    // Process the result.

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && skuDetailsList.size() > 0) {

                        // A failed query or an empty result does nothing, so Lua hears nothing for
                        // an unknown SKU; on success every returned detail is cached.
                        for(SkuDetails skuDetails : skuDetailsList){
                            if(!skuDetailsCache.containsKey(skuDetails.getSku())){
                                skuDetailsCache.put(skuDetails.getSku(), skuDetails);
                            }
                        }
                        // The query listed only the requested SKU, so the first result is the one
                        // to buy.
                        SkuDetails skuDetails = skuDetailsList.get(0);

                        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                        flowParams.setSkuDetails(skuDetails);
                        flowParams.setObfuscatedAccountId(developerId);
                        flowParams.setObfuscatedProfileId(developerId);

                        billingClient.launchBillingFlow(gameContext, flowParams.build());
                        ((Cocos2dxActivity) GameBase.currentActivity).runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                String funname = "buglyReport";
                                String value = "BuyGoods :" + sku + developerId;
                                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(funname, value);
                            }
                        });
                    }
                }
            });

        }
    }
}

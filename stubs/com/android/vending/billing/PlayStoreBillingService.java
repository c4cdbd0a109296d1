// Stand-in for the Google Play Store's in-app billing service (a host the billing client binds to; not rebuilt).
// It answers the Binder calls of billing 4.0.0 from what it was asked, and it answers unpaid:
// a buy is cancelled unless a test's own call of setPaying(true) makes it pay.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBillingService extends Binder {
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private final Context context;
    private boolean paying;
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final List<JSONObject> history = new ArrayList<>();

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt();
        String packageName = data.readString();
        Log.i("PlayStore", "call " + code + " from " + packageName);
        reply.writeNoException();
        try {
            switch (code) {
                case 1:
                    reply.writeInt(0);
                    return true;
                case 901:
                    writeBundle(reply, skuDetails(data.readString(), readBundle(data)));
                    return true;
                case 11:
                    writeBundle(reply, purchases(owned.values()));
                    return true;
                case 9:
                    writeBundle(reply, purchases(history));
                    return true;
                case 12:
                    writeBundle(reply, response(owned.remove(data.readString()) != null ? 0 : 8));
                    return true;
                case 8:
                    String sku = data.readString();
                    data.readString(); // type
                    data.readString(); // developer payload
                    writeBundle(reply, buy(packageName, sku, readBundle(data)));
                    return true;
                default:
                    return false;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Bundle skuDetails(String type, Bundle request) throws JSONException {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : request.getStringArrayList("ITEM_ID_LIST")) {
            // Details hold only productId and type, unlike the Play Store, which also gives price,
            // title and description.
            details.add(new JSONObject().put("productId", sku).put("type", type).toString());
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    private Bundle purchases(Iterable<JSONObject> list) throws JSONException {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : list) {
            skus.add(purchase.getString("productId"));
            purchases.add(purchase.toString());
            // Each signature is empty, unlike the Play Store, which signs each purchase's data.
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private Bundle buy(String packageName, String sku, Bundle request) throws JSONException {
        if (!paying) {
            return response(1);
        }
        for (JSONObject purchase : owned.values()) {
            if (purchase.getString("productId").equals(sku)) {
                return response(7);
            }
        }
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", token)
                .put("obfuscatedAccountId", request.getString("accountId"))
                .put("obfuscatedProfileId", request.getString("obfuscatedProfileId"))
                .put("acknowledged", false);
        // The purchase is owned as soon as the buy intent is made, before any screen; the Play
        // Store records it only once the user completes the purchase.
        owned.put(token, purchase);
        history.add(purchase);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    private static Bundle response(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? data.readBundle() : new Bundle();
    }

    private static void writeBundle(Parcel reply, Bundle bundle) {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }
}

/*
 * Stand-in for the store's in-app billing service, which is not rebuilt here. It sells its
 * catalogue, answers unpaid, and its buy intents only name the store's purchase screen and the sku.
 */
package com.test.prereg22;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;
    static final int RESULT_NOT_PROMO_ELIGIBLE = 10;

    private final Context mContext;
    private final int mHighestApiVersion;
    // sku -> {type, price}
    private final Map<String, String[]> mCatalogue = new LinkedHashMap<String, String[]>();
    // purchase token -> {sku, type, purchase data, signature}
    private final Map<String, String[]> mPurchases = new LinkedHashMap<String, String[]>();

    public StandInBillingService(Context context, int highestApiVersion) {
        mContext = context;
        mHighestApiVersion = highestApiVersion;
    }

    /** Puts a sku in the catalogue, or gives it a new price. */
    public StandInBillingService sell(String sku, String type, String price) {
        mCatalogue.put(sku, new String[] {type, price});
        return this;
    }

    /** Records a purchase; only a test's own call does this. */
    public void recordPurchase(String sku, String type, String purchaseToken, String signature)
            throws JSONException {
        String purchaseData = new JSONObject().put("productId", sku)
                .put("purchaseToken", purchaseToken).toString();
        mPurchases.put(purchaseToken, new String[] {sku, type, purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && apiVersion <= mHighestApiVersion
                ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // Details hold only productId, type and price, fewer fields than the store's service
        // returns, such as title and description; skus not sold under the asked type are left out.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] item = mCatalogue.get(sku);
            if (item != null && item[0].equals(type)) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", item[1]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continueToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // continueToken is ignored and no continuation token is returned, so all matching
        // purchases come back at once, where the store's service may page them.
        for (String[] purchase : mPurchases.values()) {
            if (purchase[1].equals(type)) {
                skus.add(purchase[0]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
                                            List<String> oldSkus, String newSku, String type,
                                            String developerPayload) {
        // oldSkus is ignored and the answer is a plain buy intent for newSku, whereas the store's
        // service makes the purchase replace the old subscriptions.
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mPurchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int isPromoEligible(int apiVersion, String packageName, String type) {
        return RESULT_NOT_PROMO_ELIGIBLE;
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}

package com.android.vending.billing;

import android.os.Bundle;

/**
 * The in-app billing service, as BaseMainActivity.BillingService calls it.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continueToken);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload);

    Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, in List<String> oldSkus,
            String newSku, String type, String developerPayload);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    int isPromoEligible(int apiVersion, String packageName, String type);
}

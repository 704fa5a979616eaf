/*
 * Supplies the intent used to bind the store's in-app billing service, and turns the binder that
 * service hands back into a BillingService. Each of the seven BillingService methods forwards its
 * arguments unchanged to the AIDL proxy and returns its answer as is. Response codes and bundles
 * are therefore interpreted elsewhere, and a RemoteException from the remote side reaches the
 * caller unhandled.
 */
package com.test.prereg22;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

/**
 * The launcher activity: binds the in-app billing service and talks to it through its AIDL
 * interface.
 */
public class MainActivity extends BaseMainActivity {
    @Override
    protected Intent getBillingServiceIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND");
    }

    @Override
    protected BillingService getBillingServiceFromBinder(IBinder service) {
        final IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
        // The anonymous wrapper captures the final proxy, so it stays usable after this method
        // returns; it keeps no other state.
        return new BillingService() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type)
                    throws RemoteException {
                return billing.isBillingSupported(apiVersion, packageName, type);
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName,
                                        String type, Bundle skusBundle) throws RemoteException {
                return billing.getSkuDetails(apiVersion, packageName, type, skusBundle);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continueToken) throws RemoteException {
                return billing.getPurchases(apiVersion, packageName, type, continueToken);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                       String type, String developerPayload) throws RemoteException {
                return billing.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }

            @Override
            public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
                                                    List<String> oldSkus, String newSku,
                                                    String type, String developerPayload)
                    throws RemoteException {
                return billing.getBuyIntentToReplaceSkus(apiVersion, packageName, oldSkus, newSku,
                        type, developerPayload);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                    throws RemoteException {
                return billing.consumePurchase(apiVersion, packageName, purchaseToken);
            }

            @Override
            public int isPromoEligible(int apiVersion, String packageName, String type)
                    throws RemoteException {
                return billing.isPromoEligible(apiVersion, packageName, type);
            }
        };
    }
}

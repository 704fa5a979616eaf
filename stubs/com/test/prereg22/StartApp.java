/*
 * The start: runs MainActivity in Robolectric, its host, with the billing stand-in bound as the
 * store's service and two accounts on the device, then prints what the screen shows. It does the
 * host's part and no more; the tests launch the app through launch() as well. It is no test:
 * run it with `mvn -q test -Dtest=StartApp`.
 */
package com.test.prereg22;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** A stand-in selling a few of the app's skus, up to API version 5. */
    static StandInBillingService storeService() {
        return new StandInBillingService(RuntimeEnvironment.getApplication(), 5)
                .sell("sword_001", "inapp", "$1.99")
                .sell("potion_001", "inapp", "$0.99")
                .sell("android.test.purchased", "inapp", "$0.10")
                .sell("subscription_monthly", "subs", "$4.99")
                .sell("subscription_yearly", "subs", "$49.99");
    }

    /** Registers the service the billing intent binds to, starts MainActivity and connects it. */
    static MainActivity launch(StandInBillingService service) {
        Application application = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), service);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void addAccounts() {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(manager).addAccount(new Account("alice@example.com", "com.google"));
        shadowOf(manager).addAccount(new Account("bob@example.com", "com.google"));
    }

    @Test
    public void start() {
        addAccounts();
        MainActivity activity = launch(storeService());

        SpinnerAdapter skus = activity.mPurchaseSpinner.getAdapter();
        System.out.println("Items:");
        for (int i = 0; i < skus.getCount(); i++) {
            TextView row = (TextView) skus.getDropDownView(i, null, activity.mPurchaseSpinner);
            System.out.println("  " + row.getText());
        }
        SpinnerAdapter accounts = activity.mAccountSpinner.getAdapter();
        System.out.println("Accounts:");
        for (int i = 0; i < accounts.getCount(); i++) {
            System.out.println("  " + accounts.getItem(i));
        }
        System.out.println("Views:");
        int[] ids = {R.id.developer_payload, R.id.buy_button, R.id.consume_button,
                R.id.test_mode_checkbox, R.id.is_promo_eligible_button,
                R.id.is_promo_eligible_not_supported, R.id.upgrade_downgrade,
                R.id.upgrade_downgrade_not_supported};
        for (int id : ids) {
            View view = activity.findViewById(id);
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "not visible")
                    + (view.isEnabled() ? ", enabled" : ", disabled"));
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("Alert: " + shadowOf(alert).getMessage());
        }
    }
}

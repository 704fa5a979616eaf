/*
 * The start, standing in for the host: runs MainActivity in Robolectric with the billing stand-in
 * bound and two accounts, and prints the screen. Run it with `mvn -q test -Dtest=StartApp`.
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
import android.view.ViewGroup;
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
        // The layout's views after the two spinners
        ViewGroup screen = (ViewGroup) activity.mPurchaseSpinner.getParent();
        for (int i = 2; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            System.out.println("  " + activity.getResources().getResourceEntryName(view.getId())
                    + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "not visible")
                    + (view.isEnabled() ? ", enabled" : ", disabled"));
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("Alert: " + shadowOf(alert).getMessage());
        }
    }
}

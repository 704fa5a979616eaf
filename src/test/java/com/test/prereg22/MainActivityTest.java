package com.test.prereg22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs every task queued on the main looper, so work posted by the activity or its views has
     * happened before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads only the newest dialog, so each check sees the alert raised by the step just before
     * it; older alerts are not inspected.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Builds a fresh closed-spinner row through the adapter rather than reading a row on screen,
     * so it reflects the adapter's current data.
     */
    private static String row(MainActivity activity, int position) {
        return ((TextView) activity.mPurchaseSpinner.getAdapter()
                .getView(position, null, activity.mPurchaseSpinner)).getText().toString();
    }

    private static void select(MainActivity activity, int position) {
        activity.mPurchaseSpinner.setSelection(position);
        idle();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean enabled(MainActivity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /** The upgrade and promo buttons show when supported, their "not supported" texts if not. */
    private static void assertUpgradeAndPromoSupported(MainActivity activity, boolean supported) {
        assertEquals(supported, shown(activity, R.id.upgrade_downgrade));
        assertEquals(supported, shown(activity, R.id.is_promo_eligible_button));
        assertEquals(!supported, shown(activity, R.id.upgrade_downgrade_not_supported));
        assertEquals(!supported, shown(activity, R.id.is_promo_eligible_not_supported));
    }

    @Test
    public void startAtApi5ClosesLoadingAndShowsUpgradeAndPromo() {
        MainActivity activity = StartApp.launch(StartApp.storeService());

        assertFalse(activity.mLoadingDialog.isShowing());
        assertUpgradeAndPromoSupported(activity, true);
    }

    @Test
    public void startWithoutApi3ShowsNotSupportedTextsAndAlerts() {
        MainActivity activity = StartApp.launch(
                new StandInBillingService(RuntimeEnvironment.getApplication(), 2));

        assertUpgradeAndPromoSupported(activity, false);
        assertEquals("In-app billing for version 3 is NOT supported (response=3)", alertMessage());
    }

    @Test
    public void itemsShowPricesAndSelectionSetsButtons() {
        MainActivity activity = StartApp.launch(StartApp.storeService());

        assertEquals(10, activity.mPurchaseSpinner.getAdapter().getCount());
        assertEquals("sword_001  $1.99  not owned", row(activity, 0));
        assertEquals("inapp_sku_01  (Unknown)  not owned", row(activity, 2));
        assertEquals("subscription_monthly  $4.99  not owned", row(activity, 6));

        // Position 6 is the monthly subscription, which can be bought and upgraded; position 1 is
        // expected to turn upgrading off again.
        select(activity, 6);
        assertTrue(enabled(activity, R.id.buy_button));
        assertFalse(enabled(activity, R.id.consume_button));
        assertTrue(enabled(activity, R.id.developer_payload));
        assertTrue(enabled(activity, R.id.upgrade_downgrade));

        select(activity, 1);
        assertFalse(enabled(activity, R.id.upgrade_downgrade));
    }

    @Test
    public void buyLaunchesPurchaseScreenAndReportsItsAnswer() {
        MainActivity activity = StartApp.launch(StartApp.storeService());
        ShadowActivity shadow = shadowOf(activity);

        click(activity, R.id.buy_button);
        ShadowActivity.IntentForResult purchase = shadow.getNextStartedActivityForResult();
        assertEquals(BaseMainActivity.REQUEST_CODE_PURCHASE, purchase.requestCode);
        assertEquals("sword_001", purchase.intent.getStringExtra("sku"));
        // A cancel carrying response 1 is reported as RESULT_USER_CANCELED; the next result, with
        // no data intent, is reported as RESULT_OK, so a missing response code is taken as 0.
        shadow.receiveResult(purchase.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("onActivityResult: Result code: RESULT_CANCELED  Response: "
                + "RESULT_USER_CANCELED", alertMessage());
        shadow.receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        assertEquals("onActivityResult: Result code: RESULT_CANCELED  Response: RESULT_OK",
                alertMessage());

        click(activity, R.id.buy_button);
        purchase = shadow.getNextStartedActivityForResult();
        // Purchase data with a signature that does not verify under the app's key must be flagged
        // UNVERIFIED and must leave the row not owned.
        shadow.receiveResult(purchase.intent, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"sword_001\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertTrue(alertMessage().contains(" UNVERIFIED transaction data: "));
        assertEquals("sword_001  $1.99  not owned", row(activity, 0));
    }

    @Test
    public void buyOfUnsoldSkuAlerts() {
        MainActivity activity = StartApp.launch(StartApp.storeService());
        select(activity, 5);

        click(activity, R.id.buy_button);

        assertEquals("Unable to buy item, Error : RESULT_ITEM_UNAVAILABLE", alertMessage());
    }

    @Test
    public void consumeNeedsOwnershipOutsideTestModeAndSendsTestTokenInIt() {
        final List<String> tokens = new ArrayList<String>();
        MainActivity activity = StartApp.launch(
                new StandInBillingService(RuntimeEnvironment.getApplication(), 5) {
                    @Override
                    public int consumePurchase(int apiVersion, String packageName, String token) {
                        tokens.add(token);
                        return super.consumePurchase(apiVersion, packageName, token);
                    }
                });

        // Not owned and not in test mode: the activity alerts without calling the service, which
        // the empty token list proves.
        click(activity, R.id.consume_button);
        assertEquals("Cannot consume, item is not owned", alertMessage());
        assertTrue(tokens.isEmpty());

        click(activity, R.id.test_mode_checkbox);
        click(activity, R.id.consume_button);
        assertEquals(Arrays.asList("inapp:com.test.prereg22:sword_001"), tokens);
        assertEquals("Unable to consume, Error : RESULT_ITEM_NOT_OWNED", alertMessage());
    }

    @Test
    public void testModeEnablesBuyConsumeAndPayload() {
        MainActivity activity = StartApp.launch(StartApp.storeService());
        // Position 7 starts with consume disabled, so the checkbox alone is what turns it on.
        select(activity, 7);
        assertFalse(enabled(activity, R.id.consume_button));

        click(activity, R.id.test_mode_checkbox);

        assertTrue(enabled(activity, R.id.buy_button));
        assertTrue(enabled(activity, R.id.consume_button));
        assertTrue(enabled(activity, R.id.developer_payload));
    }

    @Test
    public void promoEligibilityShowsTheAnswer() {
        MainActivity activity = StartApp.launch(StartApp.storeService());

        click(activity, R.id.is_promo_eligible_button);

        assertEquals("Not promo eligible", alertMessage());
    }

    @Test
    public void upgradeReplacesSelectedSkuWithTappedSubscription() {
        final List<Object> asked = new ArrayList<Object>();
        MainActivity activity = StartApp.launch(
                new StandInBillingService(RuntimeEnvironment.getApplication(), 5) {
                    @Override
                    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
                                                            List<String> oldSkus, String newSku,
                                                            String type, String payload) {
                        asked.add(oldSkus);
                        asked.add(newSku);
                        return super.getBuyIntentToReplaceSkus(apiVersion, packageName, oldSkus,
                                newSku, type, payload);
                    }
                }.sell("subscription_yearly", "subs", "$49.99"));
        select(activity, 6);

        click(activity, R.id.upgrade_downgrade);
        // Recreating between the tap and the choice checks that the chooser survives the restart;
        // its owner is the new activity, which the rest of the test uses.
        activity.recreate();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        activity = (MainActivity) dialog.getOwnerActivity();
        assertEquals("Select the new subscription", shadowOf(dialog).getTitle().toString());
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(4, rows.getCount());
        assertEquals("subscription_yearly", rows.getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        idle();

        // The service must be asked to replace the selected sku, passed as a one-element list,
        // with the tapped one.
        assertEquals(Arrays.<Object>asList(Arrays.asList("subscription_monthly"),
                "subscription_yearly"), asked);
        ShadowActivity.IntentForResult purchase = shadowOf(activity)
                .getNextStartedActivityForResult();
        assertEquals(BaseMainActivity.REQUEST_CODE_PURCHASE, purchase.requestCode);
        assertEquals("subscription_yearly", purchase.intent.getStringExtra("sku"));
    }

    @Test
    public void choosingAccountSelectsItAndRefreshesItems() {
        StartApp.addAccounts();
        StandInBillingService service = StartApp.storeService();
        MainActivity activity = StartApp.launch(service);
        ListAdapter accounts = (ListAdapter) activity.mAccountSpinner.getAdapter();
        assertEquals(2, accounts.getCount());
        assertEquals("alice@example.com", accounts.getItem(0));
        // The new price shows up only if choosing the second account makes the activity fetch its
        // items again.
        service.sell("sword_001", "inapp", "$2.49");

        activity.mAccountSpinner.setSelection(1);
        idle();

        assertEquals("bob@example.com", BaseMainActivity.getSelectedAccount());
        assertEquals("sword_001  $2.49  not owned", row(activity, 0));
    }

    @Test
    public void purchasesUpdatedBroadcastRefreshesItems() {
        StandInBillingService service = StartApp.storeService();
        MainActivity activity = StartApp.launch(service);
        service.sell("sword_001", "inapp", "$2.49");

        // The same repricing check, triggered by the purchases-updated broadcast instead of an
        // account change.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();

        assertEquals("sword_001  $2.49  not owned", row(activity, 0));
    }

    @Test
    public void ownedPurchaseThatDoesNotVerifyAlerts() throws Exception {
        StandInBillingService service = StartApp.storeService();
        // A purchase recorded before launch with a signature that does not verify: startup must
        // alert and keep the item not owned.
        service.recordPurchase("sword_001", "inapp", "token-1", "c2lnbmF0dXJl");

        MainActivity activity = StartApp.launch(service);

        assertTrue(alertMessage().startsWith("Unable to add sku to owned items: sword_001"));
        assertEquals("sword_001  $1.99  not owned", row(activity, 0));
    }

    @Test
    public void requestsWithoutServiceAlert() {
        MainActivity activity = StartApp.launch(StartApp.storeService());
        select(activity, 6);
        // Drops the connection by hand, then asks for a refresh, which must not throw without a
        // service; each request after that alerts instead.
        activity.mServiceConn.onServiceDisconnected(null);
        activity.receivedBroadcast();

        click(activity, R.id.buy_button);
        assertEquals("Billing service is not available.", alertMessage());
        click(activity, R.id.consume_button);
        assertEquals("Billing service is not available yet. Unable to consume.", alertMessage());
        click(activity, R.id.is_promo_eligible_button);
        assertEquals("Billing service is not available yet.", alertMessage());
        // The upgrade chooser still opens without a service; only picking a row reaches the
        // availability check.
        click(activity, R.id.upgrade_downgrade);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Billing service is not available.", alertMessage());
    }
}

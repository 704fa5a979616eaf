/*
 * Drives a billing service for a fixed catalogue of in-app and subscription SKUs: it buys,
 * consumes and replaces subscriptions, checks promo eligibility, and shows ownership and prices in
 * a spinner. onCreate builds mItemsList, binds the service through the subclass-supplied intent
 * and shows a loading dialog; onServiceConnected stores the static sService, probes API versions
 * to show or hide features, and then calls updateItemStates to fetch purchases and prices. Buy and
 * replace flows return through onActivityResult, where addPurchaseToOwnedItems verifies the
 * signature against the public key in the assets and marks the matching ItemDetails as owned.
 * Every request path reads sService, mutates the shared ItemDetails entries, notifies
 * mSkuSpinnerAdapter and recomputes button states through setButtons. A subclass must supply
 * getBillingServiceIntent and getBillingServiceFromBinder.
 */
package com.test.prereg22;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for exercising the in-app billing service: buying, consuming,
 * replacing subscriptions and checking promo eligibility.
 */
public abstract class BaseMainActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {
    // Debug tag, for logging
    private static final String TAG = "BaseMainActivity";

    /**
     * The request code used to launch purchase flow from this activity using an
     * Intent from PendingIntent returned from getBuyIntent(). See
     * onActivityResult() documentation.
     */
    public static final int REQUEST_CODE_PURCHASE = 1;

    /** Key to the response code field in an intent bundle */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /** Key to the buy intent field in an intent bundle */
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    /** Key to the purchase response list */
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    /** Key to the continuation field in an intent bundle */
    public static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /** Key to the item list field in an intent bundle */
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    /** Key to the purchase data list field in intent bundle */
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /** Key to the purchase data field in an intent bundle */
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    /** Key to the signature list field in an intent bundle */
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /** Key to the signature field in an intent bundle */
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** Key to the sku detail item list field in the getSkuDetails() bundle */
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    /** Key to the sku detail item type field in the getSkuDetails() bundle */
    public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

    /**
     * Name of the asset file holding the base64-encoded public key used to
     * verify purchase signatures.
     */
    private static final String BASE64_ENCODED_PUBLIC_KEY_FILENAME = "key";

    /**
     * Base In-app Billing API version, used by the basic requests and checked on connect
     */
    private static final int BASE_API_VERSION = 3;

    /**
     * inapp item types
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Passed as the type to getPurchases, getSkuDetails and getBuyIntent, and compared in
     * setButtons to decide whether an owned item may be bought again.
     */
    public static final String ITEM_TYPE_SUBSCRIPTION = "subs";

    /**
     * Used to lookup if isPromoEligible() exists
     */
    private static final int IS_PROMO_ELIGIBLE_API_VERSION = 4;

    /**
     * Used to lookup if replaceSkus() exists
     */
    private static final int REPLACE_SKU_API_VERSION = 5;

    /**
     * Forced onto the bind intent in onCreate, so the service is resolved only within this package
     * whatever intent the subclass returns.
     */
    private static final String VENDING_PACKAGE = "com.android.vending";

    /*
     * Used to check the purchase state of an item.
     */
    public enum PurchaseState {
        /**
         * Ordinal order matters: valueOf(int) maps 0, 1 and 2 to these constants by position.
         */
        PURCHASED, CANCELED, REFUNDED;

        /**
         * Accepts only in-range ordinals, so 2 gives REFUNDED, while -1 or 3 falls back to
         * CANCELED instead of throwing.
         */
        public static PurchaseState valueOf(int purchaseState) {
            PurchaseState[] values = PurchaseState.values();
            if (purchaseState < 0 || purchaseState >= values.length) {
                return CANCELED;
            }
            // Reached only after the bounds check, so the array index cannot go out of range.
            return values[purchaseState];
        }
    }

    // Billing response codes
    public enum ResponseCode {
        /**
         * Code 2 has no constant, so getErrorString returns null for it, and alert text then
         * prints "null".
         */
        BILLING_RESPONSE_RESULT_OK(0, "RESULT_OK"),
        BILLING_RESPONSE_RESULT_USER_CANCELED(1, "RESULT_USER_CANCELED"),
        BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3, "RESULT_BILLING_UNAVAILABLE"),
        BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4, "RESULT_ITEM_UNAVAILABLE"),
        BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5, "RESULT_DEVELOPER_ERROR"),
        BILLING_RESPONSE_RESULT_ERROR(6, "RESULT_ERROR"),
        BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7, "RESULT_ITEM_ALREADY_OWNED"),
        BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8, "RESULT_ITEM_NOT_OWNED"),
        BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE(9, "RESULT_PROMO_ELIGIBLE"),
        BILLING_RESPONSE_RESULT_NOT_PROMO_ELIGIBLE(10, "RESULT_NOT_PROMO_ELIGIBLE");

        /**
         * Compared against the raw ints that the service returns, both directly and inside bundles
         * under RESPONSE_CODE.
         */
        public final int errorCode;
        public final String errorString;

        ResponseCode(int errorCode, String errorString) {
            this.errorCode = errorCode;
            this.errorString = errorString;
        }
    }

    // Spinner for selecting the account to use for in-app requests
    public Spinner mAccountSpinner;
    /**
     * Static, so the chosen account survives recreation of the activity and is shared by every
     * instance; it is written only through setSelectedAccount.
     */
    private static String sSelectedAccount;

    // Spinner to select which item to use for the next in-app request
    public Spinner mPurchaseSpinner;
    /**
     * Wraps mItemsList itself, so spinner positions equal list indices; click handlers rely on
     * this when they index mItemsList with getSelectedItemPosition().
     */
    public PurchaseSpinnerAdapter mSkuSpinnerAdapter;

    // Buttons for triggering particular in-app requests
    public Button mBuyButton;
    /**
     * Enabled in normal mode only for owned items; see setButtons.
     */
    public Button mConsumeButton;

    // Used to fill the contents of the mPurchaseSpinner
    public ArrayList<ItemDetails> mItemsList = new ArrayList<ItemDetails>();

    // Optional developer payload sent with purchase requests
    public EditText mDeveloperPayload;

    /**
     * Added to mItemsList before the subscriptions, so these six take spinner positions 0 to 5.
     */
    private static final String[] sInAppSkuList = {
            "sword_001",
            "potion_001",
            "inapp_sku_01",
            // for test purchase
            "android.test.purchased", "android.test.canceled", "android.test.refunded"
    };

    /**
     * Also serves as the list of choices in UpgradeDowngradeDialog, so every entry must exist in
     * mItemsList for itemFromSku to resolve it.
     */
    private static final String[] sSubsSkuList = {
            "subscription_monthly", "subscription_yearly", "subscription_weekly", "subscription_seasonal"
    };

    // In test mode, all buttons are enabled.
    public CheckBox mTestModeCheckbox;
    /**
     * When true, setButtons and updateButtons enable buy, consume and payload regardless of
     * ownership, and consume builds its own token for unowned items.
     */
    public boolean mIsTestMode = false;

    // Connection to the in-app billing service
    public ServiceConnection mServiceConn;

    // Shown while connecting to the billing service
    public ProgressDialog mLoadingDialog;

    // Buttons for isPromoEligible()
    private Button mIsPromoEligibleButton;
    /**
     * Shown instead of the promo button when the version 4 probe fails on connect.
     */
    private View mIsPromoEligibleNotSupportedView;

    // Buttons for replaceSkus()
    public Button mUpgradeDowngradeButton;
    /**
     * Shown instead of the upgrade/downgrade button when the version 5 probe fails on connect.
     */
    public View mUpgradeDowngradeNotSupported;

    /**
     * Reference to the service interface. Use this to issue requests to the
     * in-app billing service.
     */
    private static BillingService sService;

    /**
     * Registered in onCreate and unregistered in onDestroy; each purchase-update broadcast calls
     * receivedBroadcast.
     */
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Handle the result from in-app billing requests that is returned as a
     * result of our call to startIntentSenderForResult() in
     * sendPurchaseIntent().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing intent or RESPONSE_CODE extra reads as BILLING_RESPONSE_RESULT_OK.
        if (data == null) {
            // A fresh empty Intent makes the extras lookups below return defaults instead of
            // throwing.
            data = new Intent();
        }
        // The default applies only when the extra is absent, so an explicit error code is still
        // reported.
        int responseCode = data.getIntExtra(RESPONSE_CODE,
                ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode);
        // Either string may be null here; addPurchaseToOwnedItems then fails verification and the
        // UNVERIFIED message is shown.
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // requestCode is not consulted, so any result delivered to this activity takes this path.
        if (resultCode == Activity.RESULT_OK) {
            if (addPurchaseToOwnedItems(purchaseData, dataSignature)) {
                showAlertMessage("onActivityResult: Result code: RESULT_OK "
                        + " VERIFIED transaction data: " + purchaseData);
            } else {
                showAlertMessage("onActivityResult: Result code: RESULT_OK "
                        + " UNVERIFIED transaction data: " + purchaseData
                        + " signature: " + dataSignature);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // getErrorString turns the numeric code into its name, for example 1 becomes
            // RESULT_USER_CANCELED.
            showAlertMessage("onActivityResult: Result code: RESULT_CANCELED "
                    + " Response: "
                    + getErrorString(responseCode));
        } else {
            showAlertMessage("onActivityResult: Result code: "
                    + resultCode + " Response: "
                    + getErrorString(responseCode));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must define every id looked up below; findViewById returns null for a missing
        // id, and the later listener setup would then throw.
        setContentView(R.layout.main);

        // Fills mItemsList before the adapter is created, so the spinner has all ten items from
        // the start.
        populateItemList();
        mSkuSpinnerAdapter = new PurchaseSpinnerAdapter(this, mItemsList);

        mPurchaseSpinner = findViewById(R.id.skus_spinner);
        mDeveloperPayload = findViewById(R.id.developer_payload);
        mBuyButton = findViewById(R.id.buy_button);
        mConsumeButton = findViewById(R.id.consume_button);
        mTestModeCheckbox = findViewById(R.id.test_mode_checkbox);
        mIsPromoEligibleButton = findViewById(R.id.is_promo_eligible_button);
        mIsPromoEligibleNotSupportedView = findViewById(R.id.is_promo_eligible_not_supported);
        mAccountSpinner = findViewById(R.id.account_spinner);
        mUpgradeDowngradeButton = findViewById(R.id.upgrade_downgrade);
        mUpgradeDowngradeNotSupported = findViewById(R.id.upgrade_downgrade_not_supported);

        // The binding is asynchronous: request paths check sService for null until this callback
        // runs.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference makes buy, consume, replace and promo requests show "not
                // available", and makes updateItemStates return early.
                sService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The subclass adapts the raw binder to BillingService; every later request goes
                // through this static reference.
                sService = getBillingServiceFromBinder(service);

                try {
                    // Dismissed first so that the alerts raised below are not hidden behind the
                    // progress dialog.
                    dismissLoadingDialog();

                    // Each probe calls isBillingSupported with the given version and the in-app
                    // type; only a RESULT_OK response counts as supported.
                    if (checkBillingSupported(REPLACE_SKU_API_VERSION, false)) {
                        mUpgradeDowngradeButton.setVisibility(View.VISIBLE);
                    } else {
                        mUpgradeDowngradeNotSupported.setVisibility(View.VISIBLE);
                    }

                    if (checkBillingSupported(IS_PROMO_ELIGIBLE_API_VERSION, false)) {
                        mIsPromoEligibleButton.setVisibility(View.VISIBLE);
                        mIsPromoEligibleButton.setEnabled(true);
                    } else {
                        mIsPromoEligibleNotSupportedView.setVisibility(View.VISIBLE);
                    }

                    // Alert if the base API is not supported, then update UI
                    checkBillingSupported(BASE_API_VERSION, true);
                    // Selects the first item, position 0 or sword_001, so that setButtons runs for
                    // a valid item once the service is ready.
                    mPurchaseSpinner.setSelection(0);
                    // The first point where purchases and prices are fetched, because
                    // updateItemStates returns early while sService is null.
                    updateItemStates();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        // The subclass decides which service action is bound; setPackage then pins it to
        // VENDING_PACKAGE.
        Intent billingIntent = getBillingServiceIntent().setPackage(
                VENDING_PACKAGE);

        // BIND_AUTO_CREATE starts the service if needed; the matching unbindService call is in
        // onDestroy.
        bindService(billingIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Use an adapter to fill out the purchase spinner
        mPurchaseSpinner.setAdapter(mSkuSpinnerAdapter);

        // Add a listener to update button states on item changes
        mPurchaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The adapter returns the ItemDetails at that position, and button states follow
                // its ownership and type.
                setButtons(mSkuSpinnerAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection there is no item to evaluate, so every gated control is
                // disabled.
                disableAllButtons();
            }
        });

        mBroadcastReceiver = new IabBroadcastReceiver(this);
        // Listens for purchase changes sent by the store client, so ownership can be refreshed
        // without a user action.
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(mBroadcastReceiver, broadcastFilter);

        // Set up button listeners
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same index for mItemsList as for the adapter, which holds that list.
                ItemDetails selItem = mItemsList.get(mPurchaseSpinner.getSelectedItemPosition());
                purchaseSku(selItem);
            }
        });

        mConsumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetails selItem = mItemsList.get(mPurchaseSpinner.getSelectedItemPosition());
                String token = null;
                if (sService == null) {
                    showAlertMessage("Billing service is not available yet. Unable to consume.");
                } else {
                    try {
                        if (selItem.verifiedPurchase == null) {
                            // Only owned items can be consumed, except in test mode where a
                            // token is built for the unowned item.
                            if (!mIsTestMode) {
                                showAlertMessage("Cannot consume, item is not owned");
                                return;
                            } else {
                                // Builds a token from the package and SKU, for example
                                // "inapp:com.test.prereg22:sword_001", so that consume can be
                                // tried on an item that is not owned.
                                token = "inapp:" + getPackageName() + ":" + selItem.sku;
                            }
                        } else {
                            // The token from the verified purchase data is the one the service
                            // issued for this purchase.
                            token = selItem.verifiedPurchase.purchaseToken;
                        }

                        // BASE_API_VERSION, as for the buy, purchases and sku detail calls.
                        // Only an OK response clears the item's ownership and stored purchase.
                        int response = sService.consumePurchase(BASE_API_VERSION, getPackageName(),
                                token);
                        if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                            // Both fields are cleared together, keeping the rule that
                            // verifiedPurchase is non-null only while the item is owned.
                            selItem.isOwned = false;
                            selItem.verifiedPurchase = null;
                        } else {
                            showAlertMessage("Unable to consume, Error : "
                                    + getErrorString(response));
                        }
                    } catch (Exception e) {
                        showAlertMessage("Unable to consume, Error : " + e.toString()
                                + " Check logcat");
                        e.printStackTrace();
                    }

                    // Let the spinner adapter know that the item list has
                    // changed
                    mSkuSpinnerAdapter.notifyDataSetChanged();

                    // Recomputed after success or failure, so consume disables itself once the
                    // item is no longer owned.
                    setButtons(selItem);
                }
            }
        });

        // If test mode is selected, allow for testing special SKUs
        mTestModeCheckbox
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Stored before updateButtons, which reads it to choose between enabling
                        // every button and per-item rules.
                        mIsTestMode = isChecked;
                        updateButtons();
                    }
                });

        mIsPromoEligibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sService == null) {
                    showAlertMessage("Billing service is not available yet.");
                } else {
                    try {
                        // Uses API version 4 and the in-app type; the button is only made visible
                        // when the version 4 probe succeeded on connect.
                        int response = sService.isPromoEligible(IS_PROMO_ELIGIBLE_API_VERSION,
                                getPackageName(), ITEM_TYPE_INAPP);

                        // Codes 9 and 10 are the expected answers; any other code, such as 3 for
                        // billing unavailable, is reported as a failure.
                        if (response == ResponseCode.BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE
                                .errorCode) {
                            showAlertMessage("Promo eligible");
                        } else if (response == ResponseCode.BILLING_RESPONSE_RESULT_NOT_PROMO_ELIGIBLE
                                .errorCode) {
                            showAlertMessage("Not promo eligible");
                        } else {
                            showAlertMessage("Unable to request promo eligibility: "
                                    + getErrorString(response));
                        }
                    } catch (RemoteException e) {
                        // Remote failures are only printed to the log, so the user sees no alert
                        // for them.
                        e.printStackTrace();
                    }
                }
            }
        });

        mUpgradeDowngradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the currently selected item is passed as the subscription to replace,
                // though the dialog accepts a list.
                ItemDetails oldItem = mItemsList.get(mPurchaseSpinner.getSelectedItemPosition());
                // The dialog tag is its class name, and the framework can recreate it later from
                // the arguments bundle.
                new UpgradeDowngradeDialog(Arrays.asList(oldItem)).show(getFragmentManager(),
                        UpgradeDowngradeDialog.class.getName());
            }
        });

        mAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Stores the displayed account name, then refreshes ownership and buttons, since
                // purchases may differ per account.
                setSelectedAccount(mAccountSpinner.getItemAtPosition(position)
                        .toString());
                updateItemStates();
                updateButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs after the listener is attached, so selections the spinner makes once it has an
        // adapter reach setSelectedAccount.
        populateAccountSpinner();

        // Controls stay disabled until a purchase spinner selection or the service connection
        // re-evaluates them.
        disableAllButtons();

        // Stays up until onServiceConnected calls dismissLoadingDialog; it is never dismissed if
        // the service does not connect.
        showLoadingDialog();
    }

    /**
     * A DialogFragment containing a list of sSubsSkuList as options. Public and static, with the
     * old skus in its arguments, so that it can be recreated.
     */
    public static class UpgradeDowngradeDialog extends DialogFragment {
        /**
         * The framework recreates fragments through a public no-argument constructor; old SKUs
         * then come back from the saved arguments.
         */
        public UpgradeDowngradeDialog() {
        }

        /**
         * Only SKU strings are stored, because ItemDetails instances cannot go into a Bundle and
         * belong to one activity instance.
         */
        UpgradeDowngradeDialog(List<ItemDetails> oldItems) {
            // Copy to directly decouple this dialog from the list.
            ArrayList<String> oldSkus = new ArrayList<String>();
            for (ItemDetails item : oldItems) {
                oldSkus.add(item.sku);
            }
            Bundle arguments = new Bundle();
            arguments.putStringArrayList("oldSkus", oldSkus);
            setArguments(arguments);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstance) {
            // Requires the host to be a BaseMainActivity, otherwise this cast throws when the
            // dialog is built.
            final BaseMainActivity activity = (BaseMainActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.select_sku)
                    .setItems(sSubsSkuList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The adapter holds sSubsSkuList, so the chosen string is one of the
                            // subscription SKUs, for example "subscription_yearly" at which = 1.
                            String sku = ((AlertDialog) dialog).
                                    getListView().getAdapter().getItem(which).toString();
                            List<ItemDetails> oldItems = new ArrayList<ItemDetails>();
                            // Old SKUs are resolved again against the current activity's list, so
                            // a recreated activity supplies fresh ItemDetails objects.
                            for (String oldSku : getArguments().getStringArrayList("oldSkus")) {
                                oldItems.add(activity.itemFromSku(oldSku));
                            }
                            // itemFromSku throws for any SKU missing from mItemsList, and nothing
                            // here catches it.
                            activity.replaceSkus(oldItems, activity.itemFromSku(sku));
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Linear search that returns the first entry with an equal SKU.
     */
    protected ItemDetails itemFromSku(String sku) {
        for (ItemDetails item : mItemsList) {
            if (item.sku.equals(sku)) {
                return item;
            }
        }
        // Fails loudly, with a message such as "sku foo not found in item list", instead of
        // returning null.
        throw new RuntimeException(String.format("sku %s not found in item list", sku));
    }

    /**
     * Launch the purchase flow replacing the given subscriptions with a new one.
     */
    protected void replaceSkus(List<ItemDetails> oldItems, ItemDetails newItem) {
        // Guards against a call before the service has connected or after it has disconnected.
        if (sService == null) {
            showAlertMessage("Billing service is not available.");
        } else {
            List<String> oldSkus = new ArrayList<String>();
            for (ItemDetails item : oldItems) {
                oldSkus.add(item.sku);
            }
            try {
                // Uses API version 5, and passes the payload text even when it is empty, unlike
                // purchaseSku, which sends null for empty text.
                Bundle bundle = sService.getBuyIntentToReplaceSkus(
                        REPLACE_SKU_API_VERSION,
                        getPackageName(),
                        oldSkus,
                        newItem.sku,
                        newItem.type,
                        mDeveloperPayload.getText().toString());
                // Bundle.getInt returns 0 for a missing key, and 0 is RESULT_OK, so a bundle
                // without a code is treated as success.
                int response = bundle.getInt(RESPONSE_CODE);
                if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                    PendingIntent pendingIntent = bundle.getParcelable(RESPONSE_BUY_INTENT);
                    // On success the result comes back through onActivityResult with
                    // REQUEST_CODE_PURCHASE.
                    sendPurchaseIntent(pendingIntent);
                } else {
                    showAlertMessage("Unable to replace subscriptions, Error : "
                            + getErrorString(response));
                }
            } catch (Exception e) {
                showAlertMessage("Unable to replace subscriptions, Error : "
                        + e.toString() + " Check logcat");
                e.printStackTrace();
            }
        }
    }

    /**
     * Ask the billing service for a bundle containing a buy intent and use it to
     * launch the purchase flow.
     */
    protected void purchaseSku(ItemDetails itemDetails) {
        if (sService == null) {
            showAlertMessage("Billing service is not available.");
        } else {
            try {
                // An empty field becomes null, so no payload is sent; otherwise the exact text is
                // passed.
                String developerPayload = mDeveloperPayload.getText().length() == 0 ? null
                        : mDeveloperPayload.getText().toString();

                // Buys use the base version 3, so they work even when the version 5 replace call
                // is not supported.
                Bundle bundle = sService.getBuyIntent(BASE_API_VERSION, getPackageName(),
                        itemDetails.sku, itemDetails.type, developerPayload);

                // As in replaceSkus, a missing code reads as 0 and counts as success.
                int response = bundle.getInt(RESPONSE_CODE);
                if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                    PendingIntent pendingIntent = bundle
                            .getParcelable(RESPONSE_BUY_INTENT);
                    sendPurchaseIntent(pendingIntent);
                } else {
                    showAlertMessage("Unable to buy item, Error : "
                            + getErrorString(response));
                }
            } catch (Exception e) {
                showAlertMessage("Unable to Buy, Error : " + e.toString()
                        + " Check logcat");
                e.printStackTrace();
            }
        }
    }

    /** Use a buy intent to launch the purchase flow for the item. */
    protected void sendPurchaseIntent(PendingIntent pendingIntent) throws IntentSender.SendIntentException {
        // Starts the buy flow with an empty fill-in intent and no flag changes; the outcome
        // arrives in onActivityResult.
        startIntentSenderForResult(pendingIntent.getIntentSender(),
                REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
    }

    /**
     * In-app state is refreshed before subscriptions, and for each type ownership is fetched
     * before prices. Nothing is fetched until the service connects.
     */
    private void updateItemStates() {
        // Also guards receivedBroadcast and the account spinner, which may fire before the service
        // connects.
        if (sService == null) {
            return;
        }
        getOwnedItemsForType(ITEM_TYPE_INAPP);
        queryPriceOfSkus(ITEM_TYPE_INAPP);
        getOwnedItemsForType(ITEM_TYPE_SUBSCRIPTION);
        queryPriceOfSkus(ITEM_TYPE_SUBSCRIPTION);
    }

    private boolean checkBillingSupported(int apiVersion, boolean alert) throws RemoteException {
        // Needs a connected sService; it is called only from onServiceConnected, right after the
        // reference is set.
        final int response = sService.isBillingSupported(apiVersion, getPackageName(), ITEM_TYPE_INAPP);
        final boolean supported = response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode;
        // Only the base-version probe asks for an alert; the feature probes silently toggle views
        // instead.
        if (alert && !supported) {
            showAlertMessage(String.format(
                    "In-app billing for version %d is NOT supported (response=%d)", apiVersion, response));
        }
        return supported;
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received in-app purchase broadcast from Play Store client.");
        // Returns early if the service is not connected, so a broadcast before binding has no
        // effect.
        updateItemStates();
    }

    @Override
    public void onDestroy() {
        if (mBroadcastReceiver != null) {
            // Undoes the registerReceiver call made in onCreate.
            unregisterReceiver(mBroadcastReceiver);
        }

        if (mServiceConn != null) {
            // Balances the bindService call in onCreate; mServiceConn is set before that call, so
            // it is non-null here once onCreate has run.
            unbindService(mServiceConn);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    public void populateItemList() {
        // Each call appends, so calling it a second time would duplicate entries, and itemFromSku
        // would then find only the first of each.
        for (String sku : sInAppSkuList) {
            mItemsList.add(new ItemDetails(ITEM_TYPE_INAPP, sku));
        }

        for (String sku : sSubsSkuList) {
            mItemsList.add(new ItemDetails(ITEM_TYPE_SUBSCRIPTION, sku));
        }
    }

    /**
     * Only isOwned is reset; any stored verifiedPurchase stays until consume clears it or a
     * verification overwrites it.
     */
    private void clearOwnershipStateForType(String itemType) {
        for (ItemDetails itemDetails : mItemsList) {
            if (itemDetails.type.equals(itemType)) {
                itemDetails.isOwned = false;
            }
        }
    }

    /**
     * Show a non-cancelable dialog with the given message and an "Ok" button.
     */
    public void showAlertMessage(String message) {
        // Each call builds and shows a new dialog, so several alerts in a row stack on top of one
        // another.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(
                            final DialogInterface dialog, final int id) {
                        // Closes the dialog; with setCancelable(false), this button is the way to
                        // close it.
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    public void showLoadingDialog() {
        // Created at most once: dismissLoadingDialog keeps the reference, so a later call does not
        // show a new dialog.
        if (mLoadingDialog == null) {
            mLoadingDialog = ProgressDialog.show(this, "",
                    "Connecting to In-app Billing Service", true);
        }
    }

    public void dismissLoadingDialog() {
        if (null != mLoadingDialog) {
            mLoadingDialog.cancel();
        }
    }

    /**
     * Get a list of products that are available to be purchased or previously purchased.
     */
    public void getOwnedItemsForType(String type) {
        // Any exception, including a null sService, ends the paging loop, and ownership already
        // set from earlier pages stays as it is.
        try {
            String continuationToken = null;
            do {
                // The first request passes a null token; later requests pass the token returned by
                // the previous page.
                Bundle ownedItems = sService.getPurchases(BASE_API_VERSION, getPackageName(), type,
                        continuationToken);
                int responseCode = ownedItems.getInt(RESPONSE_CODE);

                // All three lists must be present; an OK response missing any of them is skipped
                // without an alert.
                if (responseCode == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode
                        && ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                        && ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                        && ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> signatureList =
                            ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                    // The first page, if OK, resets isOwned for every item of this type, but
                    // leaves verifiedPurchase as it was. Ownership is then set again only for
                    // purchases that verify below.
                    if (continuationToken == null) {
                        clearOwnershipStateForType(type);
                    }

                    // Assumes the three lists are parallel and of equal length; index i pairs a
                    // SKU with its data and signature.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        // Verify signature
                        if (!addPurchaseToOwnedItems(purchaseDataList.get(i), signatureList.get(i))) {
                            showAlertMessage("Unable to add sku to owned items: " + ownedSkus.get(i)
                                    + " data: " + purchaseDataList.get(i) + " signature: "
                                    + signatureList.get(i));
                        }
                    }

                    // if continuationToken != null, call getPurchases again
                    // and pass in the token to retrieve more items
                    mSkuSpinnerAdapter.notifyDataSetChanged();
                } else if (responseCode != ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                    showAlertMessage("Unable to getOwnedItems, error: "
                            + getErrorString(responseCode));
                }

                // The loop ends when a page has no token; a token in a page keeps the loop going.
                if (ownedItems.containsKey(RESPONSE_INAPP_CONTINUATION_TOKEN)) {
                    continuationToken = ownedItems.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
                } else {
                    continuationToken = null;
                }
            } while (continuationToken != null);
        } catch (Exception e) {
            showAlertMessage("Exception in getting owned items. Check logcat.");
            e.printStackTrace();
        }
    }

    private boolean addPurchaseToOwnedItems(String purchaseData, String signature) {
        // The public key is read from the assets on every call; a null result from verifyPurchase
        // counts as failed verification.
        Security.VerifiedPurchase vp = Security.verifyPurchase(purchaseData, signature, getPublicKey());
        if (vp != null) {
            for (ItemDetails itemDetails : mItemsList) {
                // Matches the purchase's productId to the first item with that SKU; a verified
                // purchase for an unknown SKU falls through and returns false.
                if (vp.productId.equals(itemDetails.sku)) {
                    itemDetails.isOwned = true;
                    itemDetails.verifiedPurchase = vp;
                    mSkuSpinnerAdapter.notifyDataSetChanged();
                    // The buttons then reflect this item, even if a different item is selected in
                    // the spinner.
                    setButtons(itemDetails);
                    return true;
                }
            }
        }
        // Logged both when verification fails and when no item matches, with no distinction
        // between the two.
        Log.e("MainActivity", "Unable to verify purchase data: " + purchaseData
                + " signature: " + signature);
        return false;
    }

    private void setButtons(ItemDetails selItem) {
        // Test mode overrides every per-item rule below.
        if (mIsTestMode) {
            enableAllButtons();
        } else {
            // Allow only owned items to be consumed
            // Allow unowned or the non-auto-renewing subscription to be bought
            if (!selItem.isOwned) {
                mBuyButton.setEnabled(true);
            } else if (ITEM_TYPE_SUBSCRIPTION.equals(selItem.type)
                    && !selItem.verifiedPurchase.autoRenewing) {
                mBuyButton.setEnabled(true);
            } else {
                mBuyButton.setEnabled(false);
            }
            // Consume follows ownership; the payload field is editable only for items that are not
            // owned, since buying needs it.
            mConsumeButton.setEnabled(selItem.isOwned);
            mDeveloperPayload.setEnabled(!selItem.isOwned);
            // Upgrade/downgrade depends only on the item type, whether or not the subscription is
            // owned.
            mUpgradeDowngradeButton.setEnabled(ITEM_TYPE_SUBSCRIPTION.equals(selItem.type));
        }
    }

    public void queryPriceOfSkus(String itemType) {
        // Requests details only for SKUs of the given type, in list order, for example the four
        // subscription SKUs for "subs".
        Bundle querySkus = new Bundle();
        ArrayList<String> itemIdList = new ArrayList<String>();
        for (ItemDetails itemDetails : mItemsList) {
            if (itemDetails.type.equals(itemType)) {
                itemIdList.add(itemDetails.sku);
            }
        }
        // The service reads the SKU list from the bundle under ITEM_ID_LIST.
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, itemIdList);
        try {
            Bundle skuDetails =
                    sService.getSkuDetails(BASE_API_VERSION, getPackageName(), itemType, querySkus);
            int responseCode = skuDetails.getInt(RESPONSE_CODE);

            if (responseCode == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                // Fetch the list of sku-detail response strings and update the items.
                if (skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                    ArrayList<String> responseList =
                            skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                    for (String thisResponse : responseList) {
                        // Each entry must have "productId" and "price"; a missing field throws
                        // JSONException, which stops processing of the remaining entries.
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        for (ItemDetails itemDetails : mItemsList) {
                            // Only the first matching item is updated; SKUs the service leaves out
                            // keep their previous price or "(Unknown)".
                            if (sku.equals(itemDetails.sku)) {
                                itemDetails.price = price;
                                break;
                            }
                        }
                    }
                } else {
                    showAlertMessage("Empty response when fetch sku details for type: " + itemType);
                }
            } else {
                showAlertMessage("Unable to fetch sku details. error: "
                        + getErrorString(responseCode));
            }
            // Runs after both the success and the error branches, but not after an exception.
            mSkuSpinnerAdapter.notifyDataSetChanged();
        } catch (RemoteException e) {
            showAlertMessage("Exception in getting sku details. Check logcat.");
            e.printStackTrace();
        } catch (JSONException e) {
            showAlertMessage("Exception in getting sku details. Check logcat.");
            e.printStackTrace();
        }
    }

    /**
     * Linear lookup by numeric code; an unknown code, such as 2 or 42, returns null.
     */
    private String getErrorString(int errorCode) {
        for (ResponseCode response : ResponseCode.values()) {
            if (response.errorCode == errorCode) {
                return response.errorString;
            }
        }
        return null;
    }

    private void disableAllButtons() {
        // Leaves the upgrade/downgrade button unchanged, and the promo button is enabled only by a
        // successful version 4 probe.
        mBuyButton.setEnabled(false);
        mConsumeButton.setEnabled(false);
        mDeveloperPayload.setEnabled(false);
        mIsPromoEligibleButton.setEnabled(false);
    }

    private void updateButtons() {
        // In normal mode the currently selected spinner position is used to pick the item whose
        // rules apply.
        if (mIsTestMode) {
            enableAllButtons();
        } else {
            ItemDetails selItem = mItemsList.get(mPurchaseSpinner.getSelectedItemPosition());
            setButtons(selItem);
        }
    }

    /**
     * Only the three per-item controls are enabled; the promo and upgrade/downgrade buttons are
     * not touched.
     */
    private void enableAllButtons() {
        mBuyButton.setEnabled(true);
        mConsumeButton.setEnabled(true);
        mDeveloperPayload.setEnabled(true);
    }

    private String getPublicKey() {
        // Returned unchanged if reading the asset fails.
        String base64EncodedPublicKey = "";

        try {
            AssetManager assetManager = getApplicationContext().getAssets();
            BufferedReader input = new BufferedReader(new InputStreamReader(
                    assetManager.open(BASE64_ENCODED_PUBLIC_KEY_FILENAME)));

            // Only the first line of the asset is used, so the key must be on one line; an empty
            // file makes readLine return null.
            base64EncodedPublicKey = input.readLine();
            input.close();
        } catch (IOException e) {
            // A read failure is only logged, and verification then proceeds with an empty key
            // string.
            Log.e(TAG, "cannot read public key from assets/" + BASE64_ENCODED_PUBLIC_KEY_FILENAME);
            base64EncodedPublicKey = "";
        }
        return base64EncodedPublicKey;
    }

    private void populateAccountSpinner() {
        // Lists account names from AccountManager; if there are none the spinner is empty, and the
        // stored account stays as it was.
        final AccountManager manager = AccountManager.get(this);
        final List<String> accountList = new ArrayList<String>();

        final Account[] accounts = manager.getAccounts();
        for (final Account account : accounts) {
            accountList.add(account.name);
        }

        // The adapter gets a copied array, so later changes to accountList would not reach the
        // spinner.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                accountList.toArray(new String[accountList.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccountSpinner.setAdapter(adapter);
    }

    /**
     * Static accessor for the account chosen in the account spinner; it is null until a selection
     * is made.
     */
    protected static String getSelectedAccount() {
        return sSelectedAccount;
    }

    /**
     * Written from the account spinner listener; being static, the value is shared across activity
     * instances.
     */
    protected static void setSelectedAccount(String selectedAccount) {
        sSelectedAccount = selectedAccount;
    }

    protected void hideAccountSelection() {
        // INVISIBLE keeps the spinner's layout space while hiding it.
        mAccountSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * The returned intent has its package overwritten with VENDING_PACKAGE before binding.
     */
    protected abstract Intent getBillingServiceIntent();

    /**
     * Called on each connection; the returned object becomes sService.
     */
    protected abstract BillingService getBillingServiceFromBinder(IBinder service);

    /**
     * A class to represent an in-app product and its various details.
     */
    public class ItemDetails {
        /**
         * Compared against ITEM_TYPE_INAPP or ITEM_TYPE_SUBSCRIPTION to group items for queries
         * and ownership resets.
         */
        public final String type;   // inapp or subs
        public final String sku;    // 'stock keeping unit', or unique id for this item.
        /**
         * Shown until queryPriceOfSkus finds a matching productId.
         */
        public String price = "(Unknown)";
        /**
         * Set only by a successful verification, and reset per type on the first OK page of
         * getOwnedItemsForType and by a successful consume.
         */
        public boolean isOwned = false;
        /**
         * Holds the purchase token used by consume and the autoRenewing flag used by setButtons.
         */
        public Security.VerifiedPurchase verifiedPurchase = null;

        public ItemDetails(String type, String sku) {
            this.type = type;
            this.sku = sku;
        }
    }

    /**
     * Each method mirrors one billing request and may throw RemoteException when the service call
     * fails.
     */
    interface BillingService {
        int isBillingSupported(int apiVersion, String packageName, String type)
                throws RemoteException;

        Bundle getSkuDetails(int apiVersion, String packageName,
                             String type, Bundle skusBundle) throws RemoteException;

        /**
         * Pass null for the first page and the returned INAPP_CONTINUATION_TOKEN for each later
         * page.
         */
        Bundle getPurchases(int apiVersion, String packageName, String type,
                            String continueToken) throws RemoteException;

        Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                            String type, String developerPayload) throws RemoteException;

        Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                         String newSku, String type, String developerPayload)
                throws RemoteException;

        /**
         * Returns the bare response code; 0 (RESULT_OK) means the purchase was consumed.
         */
        int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                throws RemoteException;

        /**
         * Answers with code 9 or 10 for eligibility, or another response code on failure.
         */
        int isPromoEligible(int apiVersion, String packageName, String type) throws RemoteException;
    }
}

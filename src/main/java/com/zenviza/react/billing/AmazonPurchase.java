/*
 * Bridges JavaScript calls to Amazon In-App Purchasing for a React Native app and passes the
 * results back through stored promises and callbacks. JavaScript first calls registerListener,
 * which hands this module to the AmazonPurchaseManager singleton so the store's responses arrive
 * at the listener methods here. A purchase runs as a chain: user data, then paged purchase
 * updates, then product data, then the purchase itself, with the SKU and callbacks held in fields
 * between steps. The legacy-receipt and active-subscription lookups share the purchase-updates
 * response, and two boolean flags decide which branch handles it. Requests are started on the
 * current activity's UI thread.
 */
package com.zenviza.react.billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements the manager's listener interface so that store responses for every flow come back to
 * these overridden methods, which route them using the fields below.
 */
public class AmazonPurchase extends ReactContextBaseJavaModule implements AmazonPurchaseManagerListener {
    private static final String TAG = "AmazonPurchaseModule";

    /**
     * Keys of the constants map given to JavaScript, each mapped to an Android toast duration.
     */
    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";

    /**
     * A receipt counts as a legacy subscription only when its SKU equals one of these two strings
     * exactly.
     */
    private static final String LEGACY_SKU_1 = "monthly499";
    private static final String LEGACY_SKU_2 = "kindlemonthly499";

    /**
     * SKUs that count as an active subscription; matching is exact string equality, so the short
     * and fully prefixed forms are listed separately.
     */
    private static final String[] SUB_SKUS = {
        "family.1month",
        "family.6month",
        "family.1year",
        "classroom.1year",
        "com.zenviza.amazon.games.family.1month",
        "com.zenviza.amazon.games.family.6month",
        "com.zenviza.amazon.games.family.1year",
        "com.zenviza.amazonapp.games.classroom.1year",
    };

    /**
     * Non-null while a registration is waiting for onListenerRegistered; a second registerListener
     * call during that time is rejected.
     */
    private Promise registerListenerPromise = null;
    /**
     * Each flow keeps its own success and failure pair; the lookup flows null both out after using
     * one, so a late response finds nothing to call.
     */
    private Callback purchaseSuccessCallback = null;
    private Callback purchaseFailedCallback = null;
    private Callback receiptSuccessCallback = null;
    private Callback receiptFailedCallback = null;
    private Callback activeSubSuccessCallback = null;
    private Callback activeSubFailedCallback = null;
    /**
     * When both flags are set, onPurchaseUpdatesResponse handles the legacy lookup first, since
     * that branch is tested before the active-subscription one.
     */
    private boolean gettingLegacyData = false;
    private boolean checkingActiveSub = false;
    /**
     * Stored by doPurchase and read twice later: for the product-data request once purchase
     * updates are drained, and for the purchase itself.
     */
    private String sku = null;

    public AmazonPurchase(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ZenviZaAmazonPurchase";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    @ReactMethod
    public void registerListener(final Promise promise){
        Log.d(TAG, "register listener");

        runOnUIThread(() -> {
            if (this.registerListenerPromise != null) {
                Log.w(TAG, "attempt to register new listener before existing promise resolved");
                promise.reject("invalid_state","attempt to register new listener before existing promise resolved");
                return;
            }

            this.registerListenerPromise = promise;
            AmazonPurchaseManager.getInstance().setListener(this, getReactApplicationContext());
        });
    }

    /**
     * Stops responses from reaching this instance, once its module is torn down.
     */
    public void clearListener() {
        AmazonPurchaseManager.getInstance().clearListener(this);
    }

    @ReactMethod
    public void doPurchase(String productSku, Callback successCallback, Callback failedCallback){
        Log.d(TAG, "do purchase: "+ productSku );

        runOnUIThread(() -> {
            gettingLegacyData = false;
            sku = productSku;
            purchaseSuccessCallback = successCallback;
            purchaseFailedCallback = failedCallback;
            // Starts the purchase chain; the next step happens in onUserDataResponse.
            PurchasingService.getUserData();
        });
    }

    @ReactMethod
    public void getLegacyReceipt(String productSku, Callback successCallback, Callback failedCallback){
        Log.d(TAG, "checking for legacy receipts" );

        runOnUIThread(() -> {
            gettingLegacyData = true;
            receiptSuccessCallback = successCallback;
            receiptFailedCallback = failedCallback;
            PurchasingService.getPurchaseUpdates(true);
        });
    }

    @ReactMethod
    public void checkForActiveSubscription(Callback successCallback, Callback failedCallback){
        Log.d(TAG, "checking for active subscriptions" );

        runOnUIThread(() -> {
            checkingActiveSub = true;
            activeSubSuccessCallback = successCallback;
            activeSubFailedCallback = failedCallback;
            PurchasingService.getPurchaseUpdates(true);
        });
    }

    @ReactMethod
    public void fulfillPurchase(String productId) {
        Log.d(TAG, "fulfilling purchase: " + productId);

        runOnUIThread(() -> PurchasingService.notifyFulfillment(productId, FulfillmentResult.FULFILLED));
    }

    @Override
    public void onListenerRegistered() {
        Log.d(TAG, "onListenerRegistered");

        if (registerListenerPromise != null) {
            registerListenerPromise.resolve(true);
            registerListenerPromise = null;
        }
        else {
            Log.w(TAG, "listener registered with no pending promise");
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {

        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        Log.d(TAG, "got user data response: " + status );
        switch (status) {
            case SUCCESSFUL:
                // False requests only updates since the last sync, so these pages come back to
                // onPurchaseUpdatesResponse for the purchase branch.
                PurchasingService.getPurchaseUpdates(false);

                break;

            case FAILED:
            case NOT_SUPPORTED:
                if (receiptFailedCallback != null) {
                    receiptFailedCallback.invoke("Could not get user data");
                    receiptFailedCallback = null;
                    receiptSuccessCallback = null;
                }
                else {
                    purchaseFailedCallback.invoke("Could not get user data");
                    Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                }

                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {

        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
        Log.d(TAG, "got purchase data response: " + status );

        switch (status) {

            case SUCCESSFUL:

                if (gettingLegacyData) {
                    // Scans this page in order; the first non-canceled receipt with a legacy SKU
                    // wins and ends the lookup, while canceled ones are skipped.
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        final String receiptSku = receipt.getSku();

                        if (receiptSku.equals(LEGACY_SKU_1) || receiptSku.equals(LEGACY_SKU_2)) {
                            if (!receipt.isCanceled()) {
                                Log.d(TAG, "active legacy subscription found!");

                                if (receiptSuccessCallback != null) {
                                    final String userId = purchaseUpdatesResponse.getUserData().getUserId();
                                    final String productId = receipt.getSku();
                                    receiptSuccessCallback.invoke(receipt.toString(), userId, productId);

                                    receiptSuccessCallback = null;
                                    receiptFailedCallback = null;
                                }

                                gettingLegacyData = false;
                                return;
                            } else {
                                Log.d(TAG, "cancelled legacy subscription found:(");
                            }
                        }
                    }

                    // With more pages pending, the flag stays set so the next page returns here;
                    // only after the last page without a match is failure reported.
                    if (purchaseUpdatesResponse.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    } else if (receiptSuccessCallback != null) {
                        receiptFailedCallback.invoke("Could not find legacy subscription");
                        receiptSuccessCallback = null;
                        receiptFailedCallback = null;
                        gettingLegacyData = false;
                    }
                }
                else if (checkingActiveSub) {

                    // For example, a page holding a canceled family.1month receipt followed by an
                    // active family.1year receipt reports family.1year.
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        final String receiptSku = receipt.getSku();

                        for (String testSub : SUB_SKUS) {
                            if (receiptSku.equals(testSub)) {
                                if (!receipt.isCanceled()) {
                                    Log.d(TAG, "Active subscription found!");

                                    if (activeSubSuccessCallback != null) {
                                        final String userId = purchaseUpdatesResponse.getUserData().getUserId();
                                        final String productId = receipt.getSku();
                                        activeSubSuccessCallback.invoke(receipt.toString(), userId, productId);

                                        activeSubSuccessCallback = null;
                                        activeSubFailedCallback = null;
                                    }

                                    checkingActiveSub = false;
                                    return;
                                } else {
                                    Log.d(TAG, "Cancelled subscription found");
                                }
                            }
                        }
                    }

                    // Paging works as in the legacy branch: the flag stays set until a match is
                    // found or the last page is checked.
                    if (purchaseUpdatesResponse.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    } else if (activeSubSuccessCallback != null) {
                        activeSubFailedCallback.invoke("Could not find active subscription");
                        activeSubSuccessCallback = null;
                        activeSubFailedCallback = null;
                        checkingActiveSub = false;
                    }
                }
                else if (purchaseUpdatesResponse.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                } else {
                    final Set<String> productSkus = new HashSet<>();
                    productSkus.add(sku);
                    PurchasingService.getProductData(productSkus);
                }

                break;

            case FAILED:
            // Failures here go to the purchase failure callback whichever flow is flagged.
            case NOT_SUPPORTED:
                purchaseFailedCallback.invoke("Could not get purchase updates");

                break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {

        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        Log.d(TAG, "got product data response: " + productDataResponse);
        switch (status) {
            case SUCCESSFUL:
                PurchasingService.purchase(sku);
                Log.d(TAG, "purchase requested: " + sku);

                break;

            case FAILED:
            case NOT_SUPPORTED:
                purchaseFailedCallback.invoke("Could not get product data");

                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        Log.d(TAG, "got  purchase response: " + purchaseResponse);

        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                purchaseSuccessCallback.invoke(receipt.toString(), userId);

                break;

            case ALREADY_PURCHASED:
                purchaseFailedCallback.invoke("already purchased");

                break;

            case FAILED:
            case NOT_SUPPORTED:
                purchaseFailedCallback.invoke("purchase failed");

                break;

            case INVALID_SKU:
                purchaseFailedCallback.invoke("invalid SKU");

                break;
        }
    }

    /**
     * Every request from JavaScript goes through here so the store calls run on the UI thread.
     */
    private void runOnUIThread(Runnable runnable) {
        Activity activity = getCurrentActivity();

        if (null != activity) {
            activity.runOnUiThread(runnable);
        }
        else {
            Log.w(TAG, "Failed to acquire current activity to execute runnable on UI thread");
        }
    }
}

/*
 * Lets AmazonPurchaseManager pass Amazon purchasing responses on to the one listener it currently
 * holds.
 */
package com.zenviza.react.billing;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Receives the Amazon purchasing responses that AmazonPurchaseManager hands on.
 */
public interface AmazonPurchaseManagerListener {
    /**
     * setListener stores the listener and then posts this to the main looper, so it runs only
     * after registration.
     */
    void onListenerRegistered();

    void onUserDataResponse(UserDataResponse userDataResponse);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);

    void onProductDataResponse(ProductDataResponse productDataResponse);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);
}

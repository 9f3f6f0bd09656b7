package com.zenviza.react.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.function.Consumer;

/**
 * The app's one Amazon PurchasingListener. It hands every response to the listener set last;
 * responses that arrive while no listener is set are dropped.
 */
public class AmazonPurchaseManager implements PurchasingListener {
    private static final String TAG = "AmazonPurchaseManager";

    private static final AmazonPurchaseManager INSTANCE = new AmazonPurchaseManager();

    private volatile AmazonPurchaseManagerListener listener = null;

    public static AmazonPurchaseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs on the UI thread: registers this manager with PurchasingService, then reports the new
     * listener as registered once the UI thread is done with the registration.
     */
    public void setListener(AmazonPurchaseManagerListener listener, Context context) {
        PurchasingService.registerListener(context.getApplicationContext(), this);
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(listener::onListenerRegistered);
    }

    /**
     * Clears the listener only when it is still the one set last.
     */
    public void clearListener(AmazonPurchaseManagerListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    private void forward(String response, Consumer<AmazonPurchaseManagerListener> delivery) {
        AmazonPurchaseManagerListener current = listener;
        if (current == null) {
            Log.w(TAG, response + " dropped: no listener set");
        } else {
            delivery.accept(current);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        forward("user data response", current -> current.onUserDataResponse(userDataResponse));
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        forward("purchase updates response", current -> current.onPurchaseUpdatesResponse(purchaseUpdatesResponse));
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        forward("product data response", current -> current.onProductDataResponse(productDataResponse));
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        forward("purchase response", current -> current.onPurchaseResponse(purchaseResponse));
    }
}

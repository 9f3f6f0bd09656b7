/*
 * Declares the JavaScript contract of the NativeZenviZaGoogleBilling module: connecting and
 * disconnecting, product and subscription lookups by plan id, subscribing, acknowledging, and an
 * app review request. A subclass supplies the bodies and can report purchase outcomes as
 * onPurchaseSuccessful and onPurchaseFailed events, apart from the method promises.
 */
package com.zenviza.react;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeZenviZaGoogleBillingSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeZenviZaGoogleBilling";

  public NativeZenviZaGoogleBillingSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  /**
   * These are final, so subclasses emit only under these two event names, which the JavaScript
   * listeners must match.
   */
  protected final void emitOnPurchaseSuccessful(ReadableMap value) {
    mEventEmitterCallback.invoke("onPurchaseSuccessful", value);
  }

  protected final void emitOnPurchaseFailed(ReadableMap value) {
    mEventEmitterCallback.invoke("onPurchaseFailed", value);
  }

  @ReactMethod
  @DoNotStrip
  public abstract void requestAppReview();

  @ReactMethod
  @DoNotStrip
  public abstract void startConnection(Promise promise);

  /**
   * This and requestAppReview take no promise, so JavaScript gets no completion or error from
   * them.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void endConnection();

  @ReactMethod
  @DoNotStrip
  public abstract void getProducts(ReadableArray planIds, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getActiveSubscription(ReadableArray planIds, Promise promise);

  /**
   * Only purchaseToken is marked nullable, so callers may pass null for it while planId is
   * expected to be present.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void subscribe(String planId, @Nullable String purchaseToken, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void acknowledgePurchase(String purchaseToken, Promise promise);
}

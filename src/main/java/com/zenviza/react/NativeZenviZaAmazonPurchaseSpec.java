/*
 * Declares the calls JavaScript can make on the module named NativeZenviZaAmazonPurchase, with
 * every body left to a subclass. Each method returns void, so answers reach JavaScript only
 * through the promise or callbacks passed in.
 */
package com.zenviza.react;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import javax.annotation.Nonnull;

public abstract class NativeZenviZaAmazonPurchaseSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, and JavaScript finds the module by it, so renaming it breaks that
   * lookup.
   */
  public static final String NAME = "NativeZenviZaAmazonPurchase";

  public NativeZenviZaAmazonPurchaseSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void registerListener(Promise promise);

  /**
   * A React Native callback may be invoked only once, so an implementation must report through
   * just one of success or failure.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void doPurchase(String planId, Callback success, Callback failure);

  @ReactMethod
  @DoNotStrip
  public abstract void fulfillPurchase(String receiptId);

  @ReactMethod
  @DoNotStrip
  public abstract void checkForActiveSubscription(Callback success, Callback failure);

  @ReactMethod
  @DoNotStrip
  public abstract void getLegacyReceipt(String sku, Callback success, Callback failure);
}

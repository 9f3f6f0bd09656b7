/*
 * Declares the NativeZenviZaUtils module contract: two calls from JavaScript that switch a secure
 * window mode on and off, with the bodies left to a subclass.
 */
package com.zenviza.react;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import javax.annotation.Nonnull;

public abstract class NativeZenviZaUtilsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeZenviZaUtils";

  public NativeZenviZaUtilsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  /**
   * Neither call takes a promise or callback, so JavaScript cannot learn whether the switch
   * happened.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void enableSecureWindow();

  @ReactMethod
  @DoNotStrip
  public abstract void disableSecureWindow();
}

/*
 * Declares the JavaScript contract of the NativeZenviZaAssets module: fetching and releasing a
 * game, plus an offline game list managed through promise-based calls. A subclass fills in the
 * methods and pushes two events, download progress and offline game state, through the final emit
 * helpers.
 */
package com.zenviza.react;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import javax.annotation.Nonnull;

public abstract class NativeZenviZaAssetsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeZenviZaAssets";

  public NativeZenviZaAssetsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  /**
   * The first argument is the event name JavaScript subscribes to; a WritableMap from
   * OfflineGamesListener.onDownloadProgress fits here because WritableMap extends ReadableMap.
   */
  protected final void emitOnDownloadProgress(ReadableMap value) {
    mEventEmitterCallback.invoke("onDownloadProgress", value);
  }

  /**
   * Takes the whole state as one array, such as the list of shortname and state maps that
   * OfflineGamesState returns after each change.
   */
  protected final void emitOnOfflineGameState(ReadableArray value) {
    mEventEmitterCallback.invoke("onOfflineGameState", value);
  }

  @ReactMethod
  @DoNotStrip
  public abstract void fetchGame(String tag, boolean requireCommonAssets, Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void releaseGame();

  @ReactMethod
  @DoNotStrip
  public abstract void getOfflineGames(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void addOfflineGame(String tag, boolean requireCommonAssets, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void removeOfflineGame(String tag, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void clearOfflineGames(Promise promise);
}

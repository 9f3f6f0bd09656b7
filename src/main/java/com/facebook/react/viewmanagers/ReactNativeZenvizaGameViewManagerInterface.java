/*
 * Declares the three prop setters that the game view's manager must implement, each receiving the
 * target view and the already converted prop value.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface ReactNativeZenvizaGameViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setClearCacheRequest(T view, int value);
  void setConfig(T view, @Nullable ReadableMap value);
  void setExternalStorageResponse(T view, boolean value);
}

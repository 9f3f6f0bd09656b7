/*
 * Routes each prop update for the game view to the matching typed setter on the view manager,
 * converting the loosely typed bridge value first. Props not matched here fall through to the base
 * delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class ReactNativeZenvizaGameViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & ReactNativeZenvizaGameViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public ReactNativeZenvizaGameViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "clearCacheRequest":
        // Numeric props arrive as Double; a null value becomes 0, and a value such as 3.0 is
        // passed as 3.
        mViewManager.setClearCacheRequest(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "config":
        mViewManager.setConfig(view, (ReadableMap) value);
        break;
      case "externalStorageResponse":
        // A null value becomes false instead of failing the unboxing cast.
        mViewManager.setExternalStorageResponse(view, value == null ? false : (boolean) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}

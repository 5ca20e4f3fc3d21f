package com.peltetix.gamedev.drawterm;

import android.window.OnBackInvokedDispatcher;

import org.libsdl.app.SDLSurface;

// Calls to APIs newer than the minimum SDK, kept in a separate class so
// callers can guard them by SDK level.
public final class ApiModelHelper {
  /**
   * Needs API 33. Callers guard it.
   */
  public static OnBackInvokedDispatcher backDispatcher(MainActivity activity) {
    return activity.getOnBackInvokedDispatcher();
  }

  /**
   * Needs API 26. Callers guard it.
   */
  public static void setFocusHighlightEnabled(SDLSurface surface, boolean enabled) {
    surface.setDefaultFocusHighlightEnabled(enabled);
  }
}

/*
 * Forces predictive back on, launches the activity, and fires the top back callback directly, so
 * the key events recorded in nativeCalls are those the activity sends for one back gesture.
 */
package com.peltetix.gamedev.drawterm;

import static org.junit.Assert.assertEquals;

import android.window.WindowOnBackInvokedDispatcher;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

// Back navigation reaches SDL's side as KEYCODE_BACK, down then up.
@RunWith(RobolectricTestRunner.class)
public class BackTest {
  /**
   * The field is static on the framework class and is set by reflection, so its value outlives the
   * test unless restore puts it back.
   */
  private static void enforcePredictiveBack(boolean enforce) {
    ReflectionHelpers.setStaticField(WindowOnBackInvokedDispatcher.class,
        "ALWAYS_ENFORCE_PREDICTIVE_BACK", enforce);
  }

  @After
  public void restore() {
    enforcePredictiveBack(false);
  }

  @Test
  public void backIsForwardedAsKeyDownThenUp() {
    enforcePredictiveBack(true);
    MainActivity activity = LaunchTest.launch().get();
    // Launch has already recorded library loads, so the list is emptied first and only the back
    // callback's calls remain.
    SDLActivity.nativeCalls.clear();
    // Calls whichever callback sits on top of the dispatcher, as a finished back gesture would.
    activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
        .getTopCallback().onBackInvoked();
    assertEquals(Arrays.asList("keyDown 4", "keyUp 4"), SDLActivity.nativeCalls);
  }
}

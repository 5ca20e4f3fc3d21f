/*
 * Checks the popup probe that below API 30 measures the keyboard: it is shown once focus arrives,
 * reused on a later focus gain, dismissed on pause and built anew after resume; from API 30 no
 * popup is made.
 */
package com.peltetix.gamedev.drawterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// Below API 30 a popup probe measures how far the keyboard covers the surface.
@RunWith(RobolectricTestRunner.class)
public class KeyboardProbeTest {
  private static PopupWindow latestPopup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  @Test
  @Config(sdk = 29)
  public void probeMeasuresTheKeyboardAndIsRebuiltAfterPause() {
    // Set to -1 first so the later 0 proves the probe wrote it.
    MainActivity.gameImeBottom = -1;
    ActivityController<MainActivity> controller = LaunchTest.launch();
    // The probe follows window focus and its work is posted, hence the looper idle.
    controller.windowFocusChanged(true);
    ShadowLooper.idleMainLooper();
    PopupWindow probe = latestPopup();
    assertTrue(probe.isShowing());
    // Zero width, so the probe takes up no visible room.
    assertEquals(0, probe.getWidth());
    assertEquals(0, MainActivity.gameImeBottom);

    // A second focus gain keeps the probe already showing.
    controller.windowFocusChanged(true);
    assertEquals(probe, latestPopup());

    controller.pause();
    assertFalse(probe.isShowing());
    controller.resume().windowFocusChanged(true);
    // Resume and focus build a new probe rather than showing the old one again.
    assertNotSame(probe, latestPopup());
    assertTrue(latestPopup().isShowing());
  }

  @Test
  public void noProbeFromApi30() {
    // Runs at the default SDK with no sdk override, where no popup is made.
    LaunchTest.launch().windowFocusChanged(true);
    assertNull(latestPopup());
  }
}
